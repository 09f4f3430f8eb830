/*
 * Sets up the server side of a shared music player. It registers the mod's items and sounds,
 * declares each custom payload type, and installs server receivers that relay what one client
 * sends on to other clients. Play, local-track, pause and seek messages go to every online player,
 * the sender included. Sync and file-request messages go only to the one online player whose UUID
 * the payload names. Payload types are registered before the receivers that use them, and a
 * disconnect hook tells the remaining players to stop the leaving player's music.
 */
package com.drasatix.musicplayer;

import com.drasatix.musicplayer.item.ModItems;
import com.drasatix.musicplayer.network.FileRequestPayload;
import com.drasatix.musicplayer.network.LocalTrackChunkPayload;
import com.drasatix.musicplayer.network.LocalTrackStartPayload;
import com.drasatix.musicplayer.network.PauseStatePayload;
import com.drasatix.musicplayer.network.PlayTrackPayload;
import com.drasatix.musicplayer.network.SeekPositionPayload;
import com.drasatix.musicplayer.network.StopTrackPayload;
import com.drasatix.musicplayer.network.SyncFileChunkPayload;
import com.drasatix.musicplayer.network.SyncFileStartPayload;
import com.drasatix.musicplayer.network.SyncReplyPayload;
import com.drasatix.musicplayer.network.SyncRequestPayload;
import com.drasatix.musicplayer.sound.ModSounds;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MusicPlayer implements ModInitializer {
    /**
     * Used as the namespace for every identifier built by id() and as the logger name.
     */
    public static final String MOD_ID = "musicplayer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Music Player mod initializing...");

        ModItems.register();
        ModSounds.register();

        // Most payloads are registered in both directions because the same record travels from a
        // client to the server and is then re-sent from the server to clients.
        PayloadTypeRegistry.serverboundPlay().register(PlayTrackPayload.TYPE, PlayTrackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayTrackPayload.TYPE, PlayTrackPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(LocalTrackStartPayload.TYPE, LocalTrackStartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LocalTrackStartPayload.TYPE, LocalTrackStartPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(LocalTrackChunkPayload.TYPE, LocalTrackChunkPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LocalTrackChunkPayload.TYPE, LocalTrackChunkPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(PauseStatePayload.TYPE, PauseStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PauseStatePayload.TYPE, PauseStatePayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(SeekPositionPayload.TYPE, SeekPositionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SeekPositionPayload.TYPE, SeekPositionPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(SyncRequestPayload.TYPE, SyncRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncRequestPayload.TYPE, SyncRequestPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(SyncReplyPayload.TYPE, SyncReplyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncReplyPayload.TYPE, SyncReplyPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(FileRequestPayload.TYPE, FileRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FileRequestPayload.TYPE, FileRequestPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(SyncFileStartPayload.TYPE, SyncFileStartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncFileStartPayload.TYPE, SyncFileStartPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(SyncFileChunkPayload.TYPE, SyncFileChunkPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncFileChunkPayload.TYPE, SyncFileChunkPayload.CODEC);

        // Only clientbound, because the server creates this message itself in the disconnect hook
        // below and never receives it.
        PayloadTypeRegistry.clientboundPlay().register(StopTrackPayload.TYPE, StopTrackPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(PlayTrackPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            // The server rebuilds the payload with the connection's UUID and ignores any player id
            // the client put in it, so listeners always see who really sent it. The loop includes
            // the sender, so the sender's own client starts playback through the same receiver as
            // everyone else.
            PlayTrackPayload realPayload = new PlayTrackPayload(payload.trackUrl(), sender.getUUID());
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                ServerPlayNetworking.send(player, realPayload);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(LocalTrackStartPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            // Only the player id is replaced; the transfer id, extension and total size pass
            // through as the client sent them.
            LocalTrackStartPayload realPayload = new LocalTrackStartPayload(
                    payload.transferId(), payload.extension(), payload.totalBytes(), sender.getUUID());
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                ServerPlayNetworking.send(player, realPayload);
            }
        });

        // Chunks are relayed exactly as received, with no sender UUID added. Clients tie each
        // chunk to its start message only through the transfer id and chunk index.
        ServerPlayNetworking.registerGlobalReceiver(LocalTrackChunkPayload.TYPE, (payload, context) -> {
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                ServerPlayNetworking.send(player, payload);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(PauseStatePayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            // Only the paused flag is taken from the client; the player id comes from the
            // connection.
            PauseStatePayload realPayload = new PauseStatePayload(sender.getUUID(), payload.paused());
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                ServerPlayNetworking.send(player, realPayload);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(SeekPositionPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            SeekPositionPayload realPayload = new SeekPositionPayload(sender.getUUID(), payload.positionMillis());
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                ServerPlayNetworking.send(player, realPayload);
            }
        });

        // Only forward the sync request to the one player it's actually about, not the whole server
        ServerPlayNetworking.registerGlobalReceiver(SyncRequestPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            // If the target is offline the loop finds no match, nothing is sent and the requester
            // gets no reply. The loop stops at the first match.
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                if (player.getUUID().equals(payload.targetId())) {
                    // The forwarded request carries the sender's UUID as the requester, so the
                    // target knows whom to reply to.
                    ServerPlayNetworking.send(player, new SyncRequestPayload(payload.targetId(), sender.getUUID()));
                    break;
                }
            }
        });

        // Forward the sync reply back to the one player waiting for it
        ServerPlayNetworking.registerGlobalReceiver(SyncReplyPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                if (player.getUUID().equals(payload.requesterId())) {
                    // The second field is replaced with the replying player's UUID. The track,
                    // position and pause fields are passed through unchanged.
                    ServerPlayNetworking.send(player, new SyncReplyPayload(
                            payload.requesterId(), sender.getUUID(), payload.trackUrl(),
                            payload.localTransferId(), payload.extension(),
                            payload.positionMillis(), payload.paused()));
                    break;
                }
            }
        });

        // Only forward the local file request to the one DJ it's actually about, so other clients never see it
        ServerPlayNetworking.registerGlobalReceiver(FileRequestPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                if (player.getUUID().equals(payload.targetId())) {
                    // The requester field is filled from the connection, so the target always
                    // sends the file back to the real asker.
                    ServerPlayNetworking.send(player, new FileRequestPayload(
                            payload.targetId(), sender.getUUID(), payload.transferId()));
                    break;
                }
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(SyncFileStartPayload.TYPE, (payload, context) -> {
            ServerPlayer sender = context.player();
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                if (player.getUUID().equals(payload.requesterId())) {
                    // The replying player's UUID fills the DJ field, which the requesting client
                    // reads as the source of the file.
                    ServerPlayNetworking.send(player, new SyncFileStartPayload(
                            payload.requesterId(), sender.getUUID(), payload.transferId(),
                            payload.extension(), payload.totalBytes()));
                    break;
                }
            }
        });

        // Chunks are routed only by the requester id they already carry and are forwarded
        // unchanged, without a sender UUID.
        ServerPlayNetworking.registerGlobalReceiver(SyncFileChunkPayload.TYPE, (payload, context) -> {
            for (ServerPlayer player : PlayerLookup.all(context.server())) {
                if (player.getUUID().equals(payload.requesterId())) {
                    ServerPlayNetworking.send(player, payload);
                    break;
                }
            }
        });

        // Tell everyone else to stop a player's music when they leave
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer leaving = handler.getPlayer();
            StopTrackPayload payload = new StopTrackPayload(leaving.getUUID());
            for (ServerPlayer player : PlayerLookup.all(server)) {
                // The leaving player may still be listed at this point, so it is skipped by
                // reference. Every other player gets the stop message keyed by the leaving
                // player's UUID.
                if (player == leaving) continue;
                ServerPlayNetworking.send(player, payload);
            }
        });

        // Adds the music player item to the end of the Tools and Utilities creative tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(output -> output.accept(ModItems.MUSIC_PLAYER_ITEM));
    }

    /**
     * Builds an identifier in this mod's namespace, for example id("play_track") gives
     * musicplayer:play_track.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
