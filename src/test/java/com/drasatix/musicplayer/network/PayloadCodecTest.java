/*
 * Checks each network payload's StreamCodec by encoding into a fresh buffer and decoding from that
 * same buffer. Record payloads must come back equal. Chunk payloads are compared field by field. A
 * chunk whose length prefix claims more bytes than are present must be refused. roundTrip also
 * fails when decoding leaves bytes unread, which catches an encoder that writes more than its
 * decoder reads.
 */
package com.drasatix.musicplayer.network;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Every payload written and read back, with each field in its place; the relays rest on these. */
class PayloadCodecTest {
    /**
     * Three distinct fixed UUIDs, so a codec that swaps two UUID fields yields an unequal record
     * and fails.
     */
    private static final UUID A = new UUID(1, 2), B = new UUID(3, 4), C = new UUID(5, 6);

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        // Unpooled.buffer() grows as it is written, so no size has to be picked for the payload.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        T read = codec.decode(buf);
        // unwrap() reaches the Netty buffer. isReadable is true while the reader index trails the
        // writer index, that is, while bytes remain.
        assertFalse(buf.unwrap().isReadable(), "bytes left over");
        return read;
    }

    @Test
    void recordPayloadsComeBackEqual() {
        assertEquals(new PlayTrackPayload("https://soundcloud.com/a/b", A), roundTrip(PlayTrackPayload.CODEC, new PlayTrackPayload("https://soundcloud.com/a/b", A)));
        assertEquals(new LocalTrackStartPayload(A, "flac", 300_000, B), roundTrip(LocalTrackStartPayload.CODEC, new LocalTrackStartPayload(A, "flac", 300_000, B)));
        assertEquals(new PauseStatePayload(A, true), roundTrip(PauseStatePayload.CODEC, new PauseStatePayload(A, true)));
        // 1L << 40 does not fit in an int, so a codec that wrote the position as an int could not
        // return it intact.
        assertEquals(new SeekPositionPayload(A, 1L << 40), roundTrip(SeekPositionPayload.CODEC, new SeekPositionPayload(A, 1L << 40)));
        assertEquals(new StopTrackPayload(A), roundTrip(StopTrackPayload.CODEC, new StopTrackPayload(A)));
        assertEquals(new SyncRequestPayload(A, B), roundTrip(SyncRequestPayload.CODEC, new SyncRequestPayload(A, B)));
        assertEquals(new FileRequestPayload(A, B, C), roundTrip(FileRequestPayload.CODEC, new FileRequestPayload(A, B, C)));
        assertEquals(new SyncFileStartPayload(A, B, C, "ogg", 70_000), roundTrip(SyncFileStartPayload.CODEC, new SyncFileStartPayload(A, B, C, "ogg", 70_000)));
        SyncReplyPayload reply = new SyncReplyPayload(A, B, "https://soundcloud.com/x/y", C, "mp3", 61_500L, true);
        assertEquals(reply, roundTrip(SyncReplyPayload.CODEC, reply));
    }

    @Test
    void chunkPayloadsKeepTheirBytes() {
        // Record equality compares byte arrays by reference, so these payloads are checked field
        // by field with assertArrayEquals. 0xFF checks that a byte with its sign bit set survives.
        byte[] data = {0, 1, (byte) 0xFF, 42};
        LocalTrackChunkPayload chunk = roundTrip(LocalTrackChunkPayload.CODEC, new LocalTrackChunkPayload(A, 300, data));
        assertEquals(A, chunk.transferId());
        assertEquals(300, chunk.chunkIndex());
        assertArrayEquals(data, chunk.data());

        // An empty array covers the zero-length data case.
        SyncFileChunkPayload sync = roundTrip(SyncFileChunkPayload.CODEC, new SyncFileChunkPayload(A, B, 7, new byte[0]));
        assertEquals(A, sync.requesterId());
        assertEquals(B, sync.transferId());
        assertEquals(7, sync.chunkIndex());
        assertEquals(0, sync.data().length);
    }

    @Test
    void aChunkClaimingMoreBytesThanItHoldsIsRefused() {
        // Hand-built wire bytes in the chunk layout: transfer UUID, chunk index 0, a length prefix
        // of Integer.MAX_VALUE, then only 16 data bytes.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeUUID(A);
        buf.writeVarInt(0);
        buf.writeVarInt(Integer.MAX_VALUE);
        buf.writeBytes(new byte[16]);
        // assertThrows fails on a successful decode and on any exception that is not an
        // IllegalStateException, so the codec must refuse the overlong claim in exactly this way.
        assertThrows(IllegalStateException.class, () -> LocalTrackChunkPayload.CODEC.decode(buf));
    }
}
