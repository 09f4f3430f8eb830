/*
 * Pairs a player UUID with a playback position in milliseconds under the musicplayer:seek_position
 * id.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SeekPositionPayload(UUID playerId, long positionMillis) implements CustomPacketPayload {
    public static final Type<SeekPositionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("musicplayer", "seek_position")
    );

    /**
     * The position is written as a fixed eight-byte long rather than a VarInt, so every long value
     * round-trips unchanged; for example, 90000 stands for 90 seconds.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeekPositionPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), SeekPositionPayload::playerId,
            StreamCodec.of((buf, v) -> buf.writeLong(v), buf -> buf.readLong()), SeekPositionPayload::positionMillis,
            SeekPositionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
