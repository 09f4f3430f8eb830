/*
 * Carries one numbered slice of raw bytes for a transfer, keyed by requester and transfer ids, as
 * a custom packet payload.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncFileChunkPayload(UUID requesterId, UUID transferId, int chunkIndex, byte[] data) implements CustomPacketPayload {
    public static final Type<SyncFileChunkPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "sync_file_chunk"));
    /**
     * On the wire the order is requester, transfer, the chunk index as a four-byte int, then the
     * data as a length-prefixed byte array. readByteArray recovers the length from that prefix, so
     * an empty array decodes as zero bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFileChunkPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.requesterId()); buf.writeUUID(p.transferId()); buf.writeInt(p.chunkIndex()); buf.writeByteArray(p.data()); },
            buf -> new SyncFileChunkPayload(buf.readUUID(), buf.readUUID(), buf.readInt(), buf.readByteArray())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
