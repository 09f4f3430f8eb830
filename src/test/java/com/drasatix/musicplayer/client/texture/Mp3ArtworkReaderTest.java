package com.drasatix.musicplayer.client.texture;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class Mp3ArtworkReaderTest {
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, (byte) 0xE0, 7};

    @TempDir
    Path dir;

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String s) out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
            else if (part instanceof byte[] b) out.writeBytes(b);
            else out.write((Integer) part);
        }
        return out.toByteArray();
    }

    private static byte[] size(int n, boolean syncsafe) {
        return syncsafe ? new byte[] {(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)}
                : new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private byte[] read(int version, int flags, byte[] body) throws Exception {
        Path file = dir.resolve("song" + version + flags + ".mp3");
        Files.write(file, bytes("ID3", version, 0, flags, size(body.length, true), body, "audio frames"));
        return Mp3ArtworkReader.readEmbeddedArtwork(file);
    }

    @Test
    void findsThePictureInEachTagVersion() throws Exception {
        byte[] pic = bytes(0, "PNG", 3, "cover", 0, IMAGE);
        assertArrayEquals(IMAGE, read(2, 0, bytes("PIC", 0, 0, pic.length, pic)));

        // v2.3: another frame first, an extended header (its size leaves itself out) and unsynchronisation
        byte[] apic = bytes(0, "image/png", 0, 3, "", 0, IMAGE);
        byte[] frames = bytes("TIT2", size(3, false), 0, 0, 0, "Hi", "APIC", size(apic.length, false), 0, 0, apic);
        byte[] unsynced = new String(frames, StandardCharsets.ISO_8859_1).replace("\u00FF", "\u00FF\u0000").getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals(IMAGE, read(3, 0xC0, bytes(size(6, false), 0, 0, 0, 0, 0, 0, unsynced)));

        // v2.4: a syncsafe extended header that counts itself, and a UTF-16 description
        byte[] utf16 = bytes(1, "image/png", 0, 3, 0xFF, 0xFE, "a", 0, 0, 0, IMAGE);
        assertArrayEquals(IMAGE, read(4, 0x40, bytes(size(6, true), 1, 0, "APIC", size(utf16.length, true), 0, 0, utf16)));
    }

    @Test
    void noTagOrABrokenOneGivesNull() throws Exception {
        Path plain = dir.resolve("plain.mp3");
        Files.write(plain, bytes(0xFF, 0xFB, 0x90, 0x64, "not a tag"));
        assertNull(Mp3ArtworkReader.readEmbeddedArtwork(plain));

        byte[] apic = bytes(0, "image/png", 0, 3, "", 0, IMAGE);
        byte[] frame = bytes("APIC", size(apic.length + 50, false), 0, 0, apic);
        assertNull(read(3, 0, frame));

        Path truncated = dir.resolve("truncated.mp3");
        Files.write(truncated, bytes("ID3", 3, 0, 0, size(4096, true), "APIC"));
        assertNull(Mp3ArtworkReader.readEmbeddedArtwork(truncated));
        assertNull(Mp3ArtworkReader.readEmbeddedArtwork(dir.resolve("missing.mp3")));
    }
}
