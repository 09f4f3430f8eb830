/*
 * Wraps a single player UUID in a custom packet payload under the stop_track identifier.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StopTrackPayload(UUID playerId) implements CustomPacketPayload {
    public static final Type<StopTrackPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "stop_track"));
    /**
     * composite pairs a plain UUID codec with the playerId accessor for encoding and the record
     * constructor for decoding. The wire form is therefore just the sixteen-byte UUID.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopTrackPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), StopTrackPayload::playerId, StopTrackPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
