/*
 * Pairs a target UUID and a requester UUID in a custom packet payload under the sync_request
 * identifier.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncRequestPayload(UUID targetId, UUID requesterId) implements CustomPacketPayload {
    public static final Type<SyncRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "sync_request"));
    /**
     * The wire form is the two UUIDs back to back, 32 bytes, with the target first. The reader
     * relies on that order because the buffer carries no field tags.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRequestPayload> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.targetId()); buf.writeUUID(p.requesterId()); },
            buf -> new SyncRequestPayload(buf.readUUID(), buf.readUUID())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
