/*
 * Drives MusicPlayerAudioManager's static local-track transfer. beginLocalTrackTransfer declares
 * an id, an extension and a total size. receiveLocalTrackChunk then feeds pieces by index, each
 * LOCAL_TRACK_CHUNK_SIZE bytes except the shorter last one. The helper written finds any result in
 * the system temp directory by its musicplayer_ and id prefix, so each test can see whether a file
 * appeared and what it holds.
 */
package com.drasatix.musicplayer.client.audio;

import com.drasatix.musicplayer.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The chunk rule of a local-track transfer; the transfer is written out to a temp file once complete. */
class LocalTransferTest {
    private static final int CHUNK = MusicPlayerAudioManager.LOCAL_TRACK_CHUNK_SIZE;
    private static final Object CLIENT = Game.CLIENT;

    private static List<Path> written(UUID transferId) throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // The random transfer id in the prefix keeps files of other transfers out of the
            // count.
            return files.filter(f -> f.getFileName().toString().startsWith("musicplayer_" + transferId)).toList();
        }
    }

    @Test
    void aCompleteTransferIsWrittenOutWhole() throws IOException {
        UUID id = UUID.randomUUID();
        // One full chunk plus 100 bytes, so the transfer has exactly two chunks: index 0 full and
        // index 1 holding 100 bytes.
        byte[] file = new byte[CHUNK + 100];
        // i * 31 cut to a byte gives a varying pattern, so a chunk written at the wrong offset
        // would change the bytes compared below.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31);
        MusicPlayerAudioManager.beginLocalTrackTransfer(id, "wav", file.length, UUID.randomUUID());
        // chunks may arrive out of order
        MusicPlayerAudioManager.receiveLocalTrackChunk(id, 1, java.util.Arrays.copyOfRange(file, CHUNK, file.length));
        // With chunk 0 still missing the transfer is incomplete, so nothing may have been written
        // yet.
        assertTrue(written(id).isEmpty());
        MusicPlayerAudioManager.receiveLocalTrackChunk(id, 0, java.util.Arrays.copyOf(file, CHUNK));
        assertEquals(1, written(id).size());
        // The extension given to beginLocalTrackTransfer becomes the file's suffix.
        assertTrue(written(id).get(0).toString().endsWith(".wav"));
        assertArrayEquals(file, Files.readAllBytes(written(id).get(0)));
    }

    @Test
    void aChunkPastTheDeclaredSizeDropsTheTransfer() throws IOException {
        UUID id = UUID.randomUUID();
        // With a declared size of CHUNK + 10, chunk 1 may hold at most 10 bytes, so the 11 sent
        // next overrun it.
        MusicPlayerAudioManager.beginLocalTrackTransfer(id, "mp3", CHUNK + 10, UUID.randomUUID());
        MusicPlayerAudioManager.receiveLocalTrackChunk(id, 1, new byte[11]);
        // the transfer is gone: the rest completing it is ignored
        MusicPlayerAudioManager.receiveLocalTrackChunk(id, 0, new byte[CHUNK]);
        MusicPlayerAudioManager.receiveLocalTrackChunk(id, 1, new byte[10]);
        assertTrue(written(id).isEmpty());
    }
}
