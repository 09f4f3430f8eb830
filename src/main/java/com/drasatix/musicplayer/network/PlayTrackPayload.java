/*
 * Pairs a track URL string with a player UUID under the musicplayer:play_track id.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PlayTrackPayload(String trackUrl, UUID playerId) implements CustomPacketPayload {
    public static final Type<PlayTrackPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("musicplayer", "play_track")
    );

    /**
     * The string goes first as a VarInt length followed by its UTF-8 bytes, and then the UUID, so
     * the reader must consume them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayTrackPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, str) -> buf.writeUtf(str), buf -> buf.readUtf()), PlayTrackPayload::trackUrl,
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), PlayTrackPayload::playerId,
            PlayTrackPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
