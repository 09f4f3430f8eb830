/*
 * Pairs a player UUID with a paused flag under the musicplayer:pause_state id; the UUID is written
 * as two longs, followed by the flag as a single byte.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PauseStatePayload(UUID playerId, boolean paused) implements CustomPacketPayload {
    public static final Type<PauseStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("musicplayer", "pause_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, PauseStatePayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), PauseStatePayload::playerId,
            StreamCodec.of((buf, b) -> buf.writeBoolean(b), buf -> buf.readBoolean()), PauseStatePayload::paused,
            PauseStatePayload::new
    );

    /**
     * Returning the shared TYPE constant lets the networking layer match this payload to its
     * registered codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
