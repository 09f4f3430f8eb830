/*
 * Wires the client side of the music player. It initialises the audio manager, gives the item a
 * way to open the player screen, and registers a receiver for each payload. Each receiver
 * schedules its work through the client's execute() and hands it to MusicPlayerAudioManager. A
 * disconnect from the server stops all audio. An end-of-tick hook feeds the game's pause state and
 * listener positions to the audio manager and turns presses of the play/pause key into toggle
 * requests.
 */
package com.drasatix.musicplayer.client;

import com.drasatix.musicplayer.MusicPlayer;
import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.client.screen.MusicPlayerScreen;
import com.drasatix.musicplayer.item.MusicPlayerItem;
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
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class MusicPlayerClient implements ClientModInitializer {

    /**
     * Instance state used only to measure the gap between client ticks for logging.
     */
    private long lastTickTime = System.currentTimeMillis();

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MusicPlayer.MOD_ID, "controls"));

    /**
     * Defaults to V in the mod's own controls category; players can rebind it in the controls
     * menu.
     */
    private static final KeyMapping PLAY_PAUSE_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.musicplayer.play_pause",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            CATEGORY
    ));

    @Override
    public void onInitializeClient() {
        MusicPlayerAudioManager.init();

        // The item only holds a callback; supplying it here means opening MusicPlayerScreen
        // happens in client code.
        MusicPlayerItem.setScreenOpener(() -> Minecraft.getInstance().setScreenAndShow(new MusicPlayerScreen()));

        ClientPlayNetworking.registerGlobalReceiver(PlayTrackPayload.TYPE, (payload, context) -> {
            MusicPlayer.LOGGER.info("Received PlayTrackPayload: url=" + payload.trackUrl() + " player=" + payload.playerId());
            // The track URL is resolved and played for the player id the server stamped in, so the
            // same audio manager handles both remote and local playback.
            context.client().execute(() -> MusicPlayerAudioManager.resolveAndPlay(payload.trackUrl(), payload.playerId()));
        });

        ClientPlayNetworking.registerGlobalReceiver(LocalTrackStartPayload.TYPE, (payload, context) -> {
            MusicPlayer.LOGGER.info("Local track transfer starting: " + payload.transferId() + " (" + payload.totalBytes() + " bytes) from " + payload.playerId());
            // A start message arrives before its chunks, and the chunk receiver below uses the
            // same transfer id to add data to this transfer.
            context.client().execute(() -> MusicPlayerAudioManager.beginLocalTrackTransfer(
                    payload.transferId(), payload.extension(), payload.totalBytes(), payload.playerId()));
        });

        ClientPlayNetworking.registerGlobalReceiver(LocalTrackChunkPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> MusicPlayerAudioManager.receiveLocalTrackChunk(
                    payload.transferId(), payload.chunkIndex(), payload.data()));
        });

        ClientPlayNetworking.registerGlobalReceiver(PauseStatePayload.TYPE, (payload, context) -> {
            context.client().execute(() -> MusicPlayerAudioManager.applyPauseState(payload.playerId(), payload.paused()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SeekPositionPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> MusicPlayerAudioManager.applySeekPosition(payload.playerId(), payload.positionMillis()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SyncRequestPayload.TYPE, (payload, context) -> {
            // This client is the player being asked; only the requester's id is passed so the
            // reply can be addressed to them.
            context.client().execute(() -> MusicPlayerAudioManager.handleSyncRequest(payload.requesterId()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SyncReplyPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> MusicPlayerAudioManager.handleSyncReply(payload));
        });

        ClientPlayNetworking.registerGlobalReceiver(FileRequestPayload.TYPE, (payload, context) -> {
            // Reached only on the player named as the target, who is asked to stream its local
            // file back to the requester under the given transfer id.
            context.client().execute(() -> MusicPlayerAudioManager.handleFileRequest(payload.requesterId(), payload.transferId()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SyncFileStartPayload.TYPE, (payload, context) -> {
            // The DJ id names the player whose file is being synced, and the chunks that follow
            // reuse the same transfer id.
            context.client().execute(() -> MusicPlayerAudioManager.beginSyncFileTransfer(
                    payload.transferId(), payload.extension(), payload.totalBytes(), payload.djId()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SyncFileChunkPayload.TYPE, (payload, context) -> {
            context.client().execute(() -> MusicPlayerAudioManager.receiveSyncFileChunk(
                    payload.transferId(), payload.chunkIndex(), payload.data()));
        });

        ClientPlayNetworking.registerGlobalReceiver(StopTrackPayload.TYPE, (payload, context) -> {
            // Sent by the server when another player disconnects, so that player's music stops
            // here.
            context.client().execute(() -> MusicPlayerAudioManager.handlePlayerLeft(payload.playerId()));
        });

        // When this client leaves the server, all playback is stopped.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(MusicPlayerAudioManager::stopAll));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            long now = System.currentTimeMillis();
            long delta = now - lastTickTime;
            // Client ticks normally come about 50 ms apart. For example, ticks at 1000 ms and 1150
            // ms give a delta of 150, which is logged as a gap.
            if (delta > 100) {
                MusicPlayer.LOGGER.info("TICK GAP: " + delta + "ms");
            }
            lastTickTime = now;
            // Pushed every tick, so the audio manager always has the current game pause state.
            MusicPlayerAudioManager.setGamePaused(client.isPaused());
            // Listener positions are updated only while a world is loaded.
            if (client.level != null) {
                MusicPlayerAudioManager.updateListenerPositions();
            }
            // The loop drains every queued press, so two presses within one tick send two toggle
            // requests.
            while (PLAY_PAUSE_KEY.consumeClick()) {
                MusicPlayerAudioManager.requestPauseToggle();
            }
        });
    }
}
