// Stand-in for Minecraft's OpenAL Channel: a daemon thread pulls PCM at real-time pace and logs what was heard.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sound");
    private final String name;
    private AudioStream stream;
    private int frameSize;
    private double bytesPerSecond;
    private volatile boolean started, paused, stopped;
    private long bytesPulled, windowBytes;
    private int windowPeak;
    private volatile float peak;
    private double x, y, z;
    private float volume = 1;

    public Channel(String name) {
        this.name = name;
    }

    public synchronized void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        AudioFormat format = stream.getFormat();
        frameSize = format.getChannels() * 2;
        bytesPerSecond = format.getSampleRate() * frameSize;
        if (stopped) close();
    }

    public synchronized void play() {
        if (started || stopped || stream == null) return;
        started = true;
        log(paused ? "starts paused" : "starts");
        Thread thread = new Thread(this::pump, "Sound " + name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void pause() {
        if (paused || stopped) return;
        paused = true;
        log("pauses");
    }

    public synchronized void unpause() {
        if (!paused || stopped) return;
        paused = false;
        log("resumes");
    }

    public synchronized void stop() {
        end("stops");
    }

    /**
     * In this stub, position and volume are only stored and printed by status(). Minecraft's
     * Channel sets them on its OpenAL source, where they change what is heard.
     */
    public synchronized void setSelfPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    public boolean playing() {
        return started && !paused && !stopped;
    }

    public boolean stopped() {
        return stopped;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * This method, getPeak and status belong only to the stub, for reading back what the pump
     * pulled; Minecraft's Channel has none of them.
     */
    public synchronized double getSecondsPulled() {
        return bytesPerSecond > 0 ? bytesPulled / bytesPerSecond : 0;
    }

    public float getPeak() {
        return peak;
    }

    public synchronized String status() {
        return String.format(Locale.ROOT, "%s: %.1f s pulled, peak %.2f, at (%.1f, %.1f, %.1f), volume %.2f",
                name, getSecondsPulled(), peak, x, y, z, volume);
    }

    private void log(String what) {
        LOGGER.info("{} {}", what, status());
    }

    private void end(String what) {
        if (stopped) return;
        stopped = true;
        log(what);
        close();
    }

    private void close() {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close the stream of {}", name, e);
        }
    }

    private void pump() {
        long last = System.nanoTime();
        double owed = 0;
        while (!stopped) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            synchronized (this) {
                if (stopped || paused) {
                    last = now;
                    continue;
                }
                owed = Math.min(owed + (now - last) / 1e9 * bytesPerSecond, bytesPerSecond);
                last = now;
                int size = (int) owed / frameSize * frameSize;
                if (size == 0) continue;
                ByteBuffer data;
                try {
                    data = stream.read(size);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Failed to read the stream of {}", name, e);
                    data = null;
                }
                if (data == null || !data.hasRemaining()) {
                    end("ends");
                    return;
                }
                data.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = data.position(); i + 1 < data.limit(); i += 2) {
                    windowPeak = Math.max(windowPeak, Math.abs(data.getShort(i)));
                }
                owed -= data.remaining();
                bytesPulled += data.remaining();
                windowBytes += data.remaining();
                if (windowBytes >= bytesPerSecond || bytesPulled == windowBytes) peak = windowPeak / 32768f;
                if (windowBytes >= bytesPerSecond) {
                    windowBytes -= (long) bytesPerSecond;
                    windowPeak = 0;
                    log("plays");
                }
            }
        }
    }
}
