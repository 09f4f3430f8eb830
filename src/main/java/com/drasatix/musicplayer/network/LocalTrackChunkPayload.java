/*
 * Carries one numbered block of bytes that belongs to a transfer identified by a UUID, registered
 * under the musicplayer:local_track_chunk id. The codec writes the transfer UUID, then the chunk
 * index as a VarInt, then the byte array, and reads them back in the same order to rebuild the
 * record.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LocalTrackChunkPayload(UUID transferId, int chunkIndex, byte[] data) implements CustomPacketPayload {
    public static final Type<LocalTrackChunkPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("musicplayer", "local_track_chunk")
    );

    /**
     * Field codecs run in the listed order on both write and read, so reordering them changes the
     * wire format for both sides at once.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LocalTrackChunkPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), LocalTrackChunkPayload::transferId,
            StreamCodec.of((buf, i) -> buf.writeVarInt(i), buf -> buf.readVarInt()), LocalTrackChunkPayload::chunkIndex,
            StreamCodec.of((buf, bytes) -> {
                // The length prefix tells the decoder how big an array to make; a 3-byte chunk
                // goes out as VarInt 3 followed by those 3 bytes.
                buf.writeVarInt(bytes.length);
                buf.writeBytes(bytes);
            }, buf -> {
                int len = buf.readVarInt();
                // The length comes from the sender: never more than the bytes that are there.
                if (len < 0 || len > buf.readableBytes()) throw new IllegalStateException("Chunk of " + len + " bytes is bigger than its packet");
                byte[] b = new byte[len];
                buf.readBytes(b);
                return b;
            }), LocalTrackChunkPayload::data,
            LocalTrackChunkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
