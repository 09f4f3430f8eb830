/*
 * Describes a transfer by its UUID, the same kind of key LocalTrackChunkPayload carries, together
 * with an extension string, a total byte count and a player UUID. The fields are encoded in that
 * order under the musicplayer:local_track_start id.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LocalTrackStartPayload(UUID transferId, String extension, int totalBytes, UUID playerId) implements CustomPacketPayload {
    public static final Type<LocalTrackStartPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("musicplayer", "local_track_start")
    );

    /**
     * totalBytes is a VarInt, which takes one to five bytes depending on size; for example, 300
     * encodes in two. readUtf with no argument applies the buffer's default maximum string length
     * to the extension.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LocalTrackStartPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), LocalTrackStartPayload::transferId,
            StreamCodec.of((buf, str) -> buf.writeUtf(str), buf -> buf.readUtf()), LocalTrackStartPayload::extension,
            StreamCodec.of((buf, i) -> buf.writeVarInt(i), buf -> buf.readVarInt()), LocalTrackStartPayload::totalBytes,
            StreamCodec.of((buf, id) -> buf.writeUUID(id), buf -> buf.readUUID()), LocalTrackStartPayload::playerId,
            LocalTrackStartPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
