/*
 * Describes a transfer with requester, DJ and transfer ids, a file extension string and a total
 * byte count, as a custom packet payload.
 */
package com.drasatix.musicplayer.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncFileStartPayload(UUID requesterId, UUID djId, UUID transferId, String extension, int totalBytes) implements CustomPacketPayload {
    public static final Type<SyncFileStartPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("musicplayer", "sync_file_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncFileStartPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // The three UUIDs come first in component order. The reader takes them
                // positionally, so requester, DJ and transfer must stay in this sequence.
                buf.writeUUID(p.requesterId()); buf.writeUUID(p.djId());
                // writeUtf stores the extension as a length-prefixed UTF-8 string, and readUtf
                // without an argument accepts at most 32767 characters. totalBytes is a signed
                // 32-bit int, capping it at 2147483647.
                buf.writeUUID(p.transferId()); buf.writeUtf(p.extension()); buf.writeInt(p.totalBytes());
            },
            buf -> new SyncFileStartPayload(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readUtf(), buf.readInt())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
