/*
 * A looping, positional sound that plays a LavaPlayer AudioPlayer's PCM output through Minecraft's
 * sound engine and keeps its own playback clock. getAudioStream builds a LavaPlayerAudioStream off
 * the engine thread and wires two callbacks: the first read starts the clock, and an unexpected
 * close plays this same instance again on the client thread. User pause drives both the player and
 * the OpenAL channel, while game pause only stops the clock. The clock fields are guarded by
 * clockLock and stay parked from construction or seekTo until the next stream's first read.
 */
package com.drasatix.musicplayer.client.audio;

import com.drasatix.musicplayer.MusicPlayer;
import com.drasatix.musicplayer.client.mixin.SoundEngineAccessor;
import com.drasatix.musicplayer.client.mixin.SoundManagerAccessor;
import com.drasatix.musicplayer.sound.ModSounds;
import com.mojang.blaze3d.audio.Channel;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public class MusicPlayerSound implements SoundInstance, TickableSoundInstance {

    private final AudioPlayer player;
    private final Pcm16AudioDataFormat format;
    /**
     * Written on the async supplier thread and read from callers of markIntentionalStop and
     * seekTo, hence volatile.
     */
    private volatile LavaPlayerAudioStream currentStream;

    private double x, y, z;

    private volatile boolean pausedByGame = false;
    private volatile boolean pausedByUser = false;

    // time tracking — uses System.nanoTime()
    private final Object clockLock = new Object();
    /**
     * Position is clockBaseMs + clockAccumulatedMs + time since clockAnchorNanos, where an anchor
     * of -1 means the clock is stopped; e.g. seek target 30000, 5 s played, paused, 2 s played
     * gives 37000.
     */
    private boolean clockStarted = false;
    private long seekTargetMs = 0;
    private long clockBaseMs = 0;
    private long clockAccumulatedMs = 0;
    private long clockAnchorNanos = -1; // System.nanoTime() when playback last started

    /**
     * Taken once from the track playing at construction, or 0 if none, which then caps every
     * reported position at 0.
     */
    private final long durationMs;

    public MusicPlayerSound(AudioPlayer player, Pcm16AudioDataFormat format, double x, double y, double z, long startMs) {
        this.player = player;
        this.format = format;
        this.x = x;
        this.y = y;
        this.z = z;
        // The clock starts from here on the first read, and reports it until then.
        this.seekTargetMs = startMs;

        AudioTrack initialTrack = player.getPlayingTrack();
        this.durationMs = initialTrack != null ? initialTrack.getDuration() : 0;
    }

    public void updatePosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Does nothing before getAudioStream has published a stream.
     */
    public void markIntentionalStop() {
        LavaPlayerAudioStream s = currentStream;
        if (s != null) {
            s.markIntentionalClose();
        }
    }

    @Override
    public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary library, Identifier id, boolean repeatInstantly) {
        // The supplier runs in the common pool, so waitForBuffer blocks that thread rather than
        // the caller.
        return CompletableFuture.supplyAsync(() -> {
            LavaPlayerAudioStream stream = new LavaPlayerAudioStream(player, format);
            currentStream = stream;
            stream.setOnFirstRead(this::onAudioStarted);
            // The level is checked again inside execute because it may be gone by the time the
            // task runs; clockStarted stays true here, so the clock keeps running across the
            // replay.
            stream.setOnUnexpectedClose(() -> {
                Minecraft client = Minecraft.getInstance();
                if (client.level != null && client.player != null) {
                    final long closedAt = System.currentTimeMillis();
                    client.execute(() -> {
                        if (client.level != null) {
                            MusicPlayer.LOGGER.info("Restart initiated, " + (System.currentTimeMillis() - closedAt) + "ms since close");
                            client.getSoundManager().play(this);
                        }
                    });
                }
            });
            stream.waitForBuffer();
            return stream;
        });
    }

    @Override
    public Identifier getIdentifier() {
        return ModSounds.RADIO.location();
    }

    @Nullable
    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        return soundManager.getSoundEvent(ModSounds.RADIO.location());
    }

    @Nullable
    @Override
    public Sound getSound() {
        // Picks a variant of the RADIO event with a fresh random source on each call.
        WeighedSoundEvents events = resolve(Minecraft.getInstance().getSoundManager());
        if (events == null) return null;
        return events.getSound(RandomSource.create());
    }

    @Override
    public SoundSource getSource() {
        return SoundSource.RECORDS;
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    @Override
    public boolean isRelative() {
        return false;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public float getVolume() {
        // The result is never below 0.0001: 0% gives 0.0001, 50% gives 0.5.
        return Math.max(0.0001f, MusicPlayerAudioManager.getLocalVolumePercent() / 100f);
    }

    // game-pause path: only the position clock stops; the player follows the user pause state
    public void setGamePaused(boolean paused) {
        if (paused == this.pausedByGame) return;
        this.pausedByGame = paused;
        applyPauseState();
        syncClock();
    }

    // user-pause/resume path: we flip the flag, set the player, and pause via OpenAL
    public void setUserPaused(boolean paused) {
        MusicPlayer.LOGGER.info("setUserPaused called with: " + paused
            + " (current pausedByUser=" + this.pausedByUser + ")");
        if (paused == this.pausedByUser) return;
        this.pausedByUser = paused;
        applyPauseState();
        syncClock();
    }

    public boolean usesPlayer(AudioPlayer audioPlayer) {
        return player == audioPlayer;
    }

    public boolean isUserPaused() {
        return pausedByUser;
    }

    /**
     * Acts only while user-paused, pausing the player and channel again; it never resumes
     * anything.
     */
    public void reassertPauseIfNeeded() {
        if (this.pausedByUser) {
            applyPauseState();
        }
    }

    /**
     * When the engine has no channel for this instance, only the player's paused state changes.
     */
    private void applyPauseState() {
        boolean shouldBePaused = pausedByUser;
        Minecraft client = Minecraft.getInstance();

        // always set the player paused state (keeps it in sync)
        player.setPaused(shouldBePaused);

        // use the @Mixin accessor chain to get the Channel's ChannelHandle,
        // then call .execute(Channel::pause/unpause) for OpenAL-level pause
        SoundManager soundManager = client.getSoundManager();
        SoundEngine soundEngine = ((SoundManagerAccessor) soundManager).getSoundEngine();
        Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel =
            ((SoundEngineAccessor) soundEngine).getInstanceToChannel();
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(this);
        if (handle != null) {
            if (shouldBePaused) {
                handle.execute(Channel::pause);
            } else {
                handle.execute(Channel::unpause);
            }
        }
        MusicPlayer.LOGGER.info((shouldBePaused ? "Paused" : "Resumed") + " via OpenAL, handle=" + (handle != null));
    }

    /**
     * Starting sets the anchor to now; stopping folds the elapsed span into clockAccumulatedMs,
     * e.g. 2.5 s since anchor adds 2500, then clears the anchor. Each span is truncated to whole
     * milliseconds.
     */
    private void syncClock() {
        synchronized (clockLock) {
            long now = System.nanoTime();
            boolean shouldRun = clockStarted && !pausedByUser && !pausedByGame;
            if (shouldRun && clockAnchorNanos < 0) {
                clockAnchorNanos = now;
            } else if (!shouldRun && clockAnchorNanos >= 0) {
                clockAccumulatedMs += (now - clockAnchorNanos) / 1_000_000;
                clockAnchorNanos = -1;
            }
        }
    }

    /**
     * syncClock afterwards starts the anchor only if neither pause flag is set, so audio that
     * starts while paused leaves the clock stopped.
     */
    private void onAudioStarted() {
        synchronized (clockLock) {
            // The first start and a seek's restart find the clock parked: it restarts from the seek
            // target, or the start position. A restart after an unexpected close keeps it running.
            if (!clockStarted) {
                clockBaseMs = seekTargetMs;
                clockAccumulatedMs = 0;
                clockAnchorNanos = -1;
                clockStarted = true;
            }
        }
        // start the clock (anchor begins counting from now)
        syncClock();
    }

    /**
     * While parked it returns seekTargetMs uncapped; otherwise the clock is capped by durationMs
     * and the player's own position, e.g. clock 37000, track at 36500, duration 200000 gives
     * 36500.
     */
    public long getPositionMillis() {
        AudioTrack track = player.getPlayingTrack();

        long audible;
        synchronized (clockLock) {
            if (!clockStarted) return seekTargetMs;
            long running = clockAnchorNanos >= 0 ? (System.nanoTime() - clockAnchorNanos) / 1_000_000 : 0;
            audible = clockBaseMs + clockAccumulatedMs + running;
        }

        long limit = durationMs;
        if (track != null) {
            limit = Math.min(limit, track.getPosition());
        }

        return Math.min(audible, limit);
    }

    public long getDurationMillis() {
        return durationMs;
    }

    /**
     * Returns without effect when there is no track, no stream, or the clock is already parked
     * (audio not yet started or a seek still pending).
     */
    public void seekTo(long positionMillis) {
        AudioTrack track = player.getPlayingTrack();
        LavaPlayerAudioStream old = currentStream;
        if (track == null || old == null) return;

        // park the clock until the new stream starts
        synchronized (clockLock) {
            if (!this.clockStarted) return;
            this.seekTargetMs = positionMillis;
            this.clockStarted = false;
            this.clockAnchorNanos = -1;
            this.clockAccumulatedMs = 0;
        }

        // halt the current stream
        old.haltForRestart();

        track.setPosition(positionMillis);

        // stop this sound instance
        Minecraft.getInstance().getSoundManager().stop(this);
    }

    public boolean isPausedForPlayback() {
        return pausedByUser;
    }

    @Override
    public float getPitch() {
        return 1.0f;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public Attenuation getAttenuation() {
        return Attenuation.LINEAR;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public void tick() {
    }
}
