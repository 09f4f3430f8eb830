// Stand-in for Minecraft's SoundEngine: streams sounds into stand-in channels, pauses, resumes and ticks them.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sound");
    private static final AtomicInteger CHANNELS = new AtomicInteger();
    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new ConcurrentHashMap<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void play(SoundInstance instance) {
        Sound sound = instance.resolve(soundManager) == null ? null : instance.getSound();
        if (sound == null) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", instance.getIdentifier());
            return;
        }
        // Non-streamed sounds are dropped here, where Minecraft plays them from static buffers.
        if (!sound.shouldStream()) {
            LOGGER.warn("Static sounds are not stood in: {}", sound.getLocation());
            return;
        }
        // Delay, pitch and attenuation are ignored here. Minecraft schedules delayed sounds and
        // applies pitch and attenuation.
        ChannelAccess.ChannelHandle handle = new ChannelAccess.ChannelHandle(new Channel(instance.getIdentifier() + " #" + CHANNELS.incrementAndGet()));
        ChannelAccess.ChannelHandle old = instanceToChannel.put(instance, handle);
        if (old != null) old.execute(Channel::stop);
        update(instance, handle);
        instance.getAudioStream(soundBuffers, sound.getLocation(), instance.isLooping()).whenComplete((stream, error) -> {
            if (error != null) {
                LOGGER.warn("Failed to open the stream of {}", instance.getIdentifier(), error);
                handle.execute(Channel::stop);
            } else {
                handle.execute(channel -> {
                    channel.attachBufferStream(stream);
                    channel.play();
                });
            }
        });
    }

    private static void update(SoundInstance instance, ChannelAccess.ChannelHandle handle) {
        handle.execute(channel -> {
            channel.setSelfPosition(instance.getX(), instance.getY(), instance.getZ());
            channel.setVolume(instance.getVolume());
        });
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) handle.execute(Channel::stop);
    }

    public void pause() {
        instanceToChannel.values().forEach(handle -> handle.execute(Channel::pause));
    }

    public void resume() {
        instanceToChannel.values().forEach(handle -> handle.execute(Channel::unpause));
    }

    public void tick(boolean gamePaused) {
        if (gamePaused) return;
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : instanceToChannel.entrySet()) {
            SoundInstance instance = entry.getKey();
            if (entry.getValue().isStopped()) {
                instanceToChannel.remove(instance, entry.getValue());
            } else if (instance instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) stop(tickable);
                else update(tickable, entry.getValue());
            }
        }
    }

    public void stopAll() {
        instanceToChannel.keySet().forEach(this::stop);
    }
}
