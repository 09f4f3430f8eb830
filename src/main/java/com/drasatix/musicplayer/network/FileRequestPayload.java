/*
 * Carries three UUIDs (a target, a requester and a transfer id) as a custom packet payload under
 * the musicplayer file_request identifier.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FileRequestPayload(UUID targetId, UUID requesterId, UUID transferId) implements CustomPacketPayload {
    public static final Type<FileRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "file_request"));
    /**
     * The writer and reader must keep the same order: target, requester, then transfer. The buffer
     * holds the three UUIDs back to back with no tags, so swapping two would silently mix up the
     * ids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FileRequestPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.targetId()); buf.writeUUID(p.requesterId()); buf.writeUUID(p.transferId()); },
            buf -> new FileRequestPayload(buf.readUUID(), buf.readUUID(), buf.readUUID())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
