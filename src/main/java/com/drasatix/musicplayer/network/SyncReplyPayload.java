/*
 * Bundles requester and DJ ids, a track URL, a transfer id, an extension, a playback position in
 * milliseconds and a paused flag into one custom packet payload.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncReplyPayload(
        UUID requesterId,
        UUID djId,
        String trackUrl,
        UUID localTransferId,
        String extension,
        long positionMillis,
        boolean paused) implements CustomPacketPayload {

    public static final Type<SyncReplyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "sync_reply"));
    /**
     * Encoding writes the seven fields in declaration order, and decoding reads them back in that
     * order through the canonical constructor. Adding or reordering a component needs matching
     * edits in both lambdas.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncReplyPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.requesterId());
                buf.writeUUID(p.djId());
                buf.writeUtf(p.trackUrl());
                // localTransferId sits between the two strings, so the reader's third to fifth
                // arguments are string, UUID, string.
                buf.writeUUID(p.localTransferId());
                buf.writeUtf(p.extension());
                // positionMillis is a full eight-byte long, so positions past an int's millisecond
                // range (about 24.8 days) still fit.
                buf.writeLong(p.positionMillis());
                buf.writeBoolean(p.paused());
            },
            buf -> new SyncReplyPayload(
                    buf.readUUID(), buf.readUUID(),
                    buf.readUtf(), buf.readUUID(), buf.readUtf(),
                    buf.readLong(), buf.readBoolean())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
