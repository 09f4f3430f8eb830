/*
 * Pulls the first embedded cover image out of an MP3's ID3v2 tag and returns its raw bytes, or
 * null. readEmbeddedArtwork checks the 10-byte tag header and reads the whole tag body. It undoes
 * unsynchronisation when the header flag asks for it, skips any extended header, and walks the
 * frames until an APIC (v2.3/v2.4) or PIC (v2.2) frame yields bytes through parsePictureFrame.
 * syncsafe and readInt decode the two size encodings the versions use. A bad size, a truncated tag
 * or any thrown exception ends in null rather than an error.
 */
package com.drasatix.musicplayer.client.texture;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Mp3ArtworkReader
{
    /**
     * Upper limit of 32 MiB on the declared tag size, checked before the body is read into memory.
     */
    private static final int MAX_TAG_SIZE = 32 * 1024 * 1024;

    private Mp3ArtworkReader() {}

    public static byte[] readEmbeddedArtwork(final Path path)
    {
        try
        {
            final InputStream in = new BufferedInputStream(Files.newInputStream(path));

            try
            {
                final byte[] header = in.readNBytes(10);

                if (header.length < 10
                        || header[0] != 'I'
                        || header[1] != 'D'
                        || header[2] != '3')
                    return null;

                // Only major versions 2, 3 and 4 are accepted; header[4] is the revision byte and
                // is not read.
                final int version = header[3] & 0xFF;
                if (version < 2 || version > 4)
                    return null;

                final int flags = header[5] & 0xFF;
                // Tag sizes are syncsafe: the bytes 00 00 02 01 give (2 << 7) | 1 = 257 bytes
                // after the header.
                final int tagSize = syncsafe(header, 6);
                if (tagSize <= 0 || tagSize > MAX_TAG_SIZE)
                    return null;

                // readNBytes returns fewer bytes for a truncated file, so the later bounds checks
                // use tag.length, not tagSize.
                byte[] tag = in.readNBytes(tagSize);

                // Flag 0x80 marks tag-wide unsynchronisation, which is undone before any frame
                // offsets are computed.
                if ((flags & 0x80) != 0)
                    tag = removeUnsynchronisation(tag);

                int pos = 0;
                if ((flags & 0x40) != 0 && version >= 3)
                {
                    if (tag.length < 4)
                        return null;
                    // Extended header (flag 0x40): its v2.4 size is syncsafe and counts its own 4
                    // size bytes, while the v2.3 size leaves them out, hence the + 4.
                    pos = version == 4 ? syncsafe(tag, 0) : readInt(tag, 0) + 4;
                }

                final int idLen = version == 2 ? 3 : 4;
                final int headerLen = version == 2 ? 6 : 10;

                // A zero byte where a frame ID should start marks padding and ends the scan.
                while (pos + headerLen <= tag.length && tag[pos] != 0)
                {
                    String id = new String(tag, pos, idLen, StandardCharsets.ISO_8859_1);

                    final int size;
                    if (version == 2)
                        size = (((tag[pos + 3] & 0xFF) << 16)
                                | ((tag[pos + 4] & 0xFF) << 8)
                                |  (tag[pos + 5] & 0xFF));
                    else if (version == 3)
                        size = readInt(tag, pos + 4);
                    else
                        size = syncsafe(tag, pos + 4);

                    int dataStart = pos + headerLen;
                    // A zero-sized or overrunning frame stops the whole search rather than being
                    // skipped.
                    if (size <= 0 || dataStart + size > tag.length)
                        return null;

                    if (id.equals("APIC") || id.equals("PIC"))
                    {
                        int start = dataStart;
                        int end = dataStart + size;

                        // In v2.4, bit 0x01 of the second frame-flags byte means a 4-byte data
                        // length comes before the frame content, so those 4 bytes are skipped.
                        if (version == 4 && (tag[pos + 9] & 0x01) != 0)
                            start += 4;

                        byte[] image = parsePictureFrame(tag, start, end, version);
                        // An empty or unreadable picture frame does not stop the scan, so later
                        // picture frames are still tried.
                        if (image != null && image.length > 0)
                            return image;
                    }

                    pos = dataStart + size;
                }

                return null;
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Skips the picture-frame preamble: the text encoding byte, the image format (3 fixed bytes in
     * v2.2, a zero-terminated MIME string otherwise), the picture type byte and the
     * zero-terminated description. It then copies everything after that up to end.
     */
    private static byte[] parsePictureFrame(
            final byte[] tag,
            final int start,
            final int end,
            final int version)
    {
        int p = start;
        if (p >= end)
            return null;

        final int encoding = tag[p++] & 0xFF;

        if (version == 2)
        {
            p += 3; // image format: JPG/PNG
        }
        else
        {
            while (p < end && tag[p] != 0)
                p++;
            p++;
        }

        p++; // picture type

        // Encodings 0 and 3 use single bytes and end with one zero; 1 and 2 are UTF-16, so the
        // description ends at a pair of zero bytes, checked in 2-byte steps.
        if (encoding == 0 || encoding == 3)
        {
            while (p < end && tag[p] != 0)
                p++;
            p++;
        }
        else
        {
            while (p + 1 < end && tag[p] != 0 || p + 1 < end && tag[p + 1] != 0)
                p += 2;
            p += 2;
        }

        if (p >= end)
            return null;

        return Arrays.copyOfRange(tag, p, end);
    }

    /**
     * Each byte carries 7 bits, so the largest value is 268435455.
     */
    private static int syncsafe(final byte[] b, final int off)
    {
        return ((b[off] & 0x7F) << 21)
                | ((b[off + 1] & 0x7F) << 14)
                | ((b[off + 2] & 0x7F) << 7)
                | (b[off + 3] & 0x7F);
    }

    private static int readInt(final byte[] b, final int off)
    {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /**
     * Drops the 00 byte inserted after each FF: FF 00 E0 becomes FF E0, while FF E0 is copied
     * unchanged.
     */
    private static byte[] removeUnsynchronisation(final byte[] data)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);

        for (int i = 0; i < data.length; i++)
        {
            out.write(data[i]);
            if ((data[i] & 0xFF) == 0xFF
                    && i + 1 < data.length
                    && data[i + 1] == 0)
                i++; // skip inserted 00
        }

        return out.toByteArray();
    }
}
