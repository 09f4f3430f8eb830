/*
 * Adapts a LavaPlayer AudioPlayer into a Minecraft AudioStream that reports 16-bit little-endian
 * signed mono PCM. A daemon filler thread pulls frames from the player, downmixes two-channel
 * frames to mono and puts them into a queue bounded at 120 chunks. On the consuming side, read()
 * drains that queue into buffers of the requested size, carries leftover bytes between calls, and
 * pads with silence when data runs short while a track is playing. flush(), haltForRestart() and
 * close() coordinate with both threads through volatile flags, and close() either destroys the
 * player or runs the unexpected-close callback.
 */
package com.drasatix.musicplayer.client.audio;

import com.drasatix.musicplayer.MusicPlayer;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public class LavaPlayerAudioStream implements AudioStream {

    private final AudioPlayer player;
    private final AudioFormat format;
    private final int sourceChannels;
    /**
     * The capacity gives the filler thread backpressure, because put() blocks when the queue is
     * full; the no-argument waitForBuffer() derives its target from this capacity.
     */
    private final BlockingQueue<byte[]> bufferQueue = new LinkedBlockingQueue<>(120);
    private final Thread fillerThread;
    private volatile boolean running = true;
    private volatile boolean intentionalClose = false;
    /**
     * Set by flush() on any thread and consumed by read(), so only the reading side discards its
     * leftover chunk.
     */
    private volatile boolean flushPending = false;
    private Runnable onUnexpectedClose;
    private volatile boolean restarting = false;
    /* How long read() waits for each queued chunk before giving up and
    padding the rest of the request with silence. */
    private static final int MAX_QUEUE_POLL_MS = 5;
    private Runnable onFirstRead;
    private boolean firstReadDone = false;
    /**
     * Counts consecutive short reads while a track is playing; it resets on any full read or when
     * no track is playing.
     */
    private final AtomicInteger consecutiveUnderruns = new AtomicInteger(0);

    public LavaPlayerAudioStream(AudioPlayer player, Pcm16AudioDataFormat lavaFormat) {
        this.player = player;
        this.sourceChannels = lavaFormat.channelCount;

        // One channel is declared because the filler downmixes two-channel frames before queueing
        // them.
        this.format = new AudioFormat(lavaFormat.sampleRate, 16, 1, true, false);

        this.fillerThread = new Thread(() -> {
            while (running) {
                try {
                    // provide() waits up to 500 ms; a null frame means nothing is available, so
                    // the 20 ms sleep keeps the loop from spinning.
                    AudioFrame frame = player.provide(500, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        bufferQueue.put(downmixToMono(frame.getData()));
                    } else {
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure is logged and the loop keeps running.
                    MusicPlayer.LOGGER.error("Buffer filler error", e);
                }
            }
        });
        fillerThread.setDaemon(true);
        fillerThread.setName("musicplayer-buffer-filler");
        fillerThread.start();
    }

    /**
     * Reads interleaved left/right 16-bit samples, 4 bytes per pair, and averages each pair in int
     * arithmetic so the sum cannot overflow. For example, left 1000 and right -200 give 400, and
     * 32767 and 32767 give 32767. Trailing bytes that do not make a full pair are dropped.
     */
    private byte[] downmixToMono(byte[] stereoData) {
        if (sourceChannels != 2) return stereoData;
        ByteBuffer input = ByteBuffer.wrap(stereoData).order(ByteOrder.LITTLE_ENDIAN);
        int sampleCount = stereoData.length / 4;
        ByteBuffer output = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sampleCount; i++) {
            short left = input.getShort();
            short right = input.getShort();
            int downmixed = (left + right) / 2;
            output.putShort((short) downmixed);
        }
        return output.array();
    }

    public void setOnUnexpectedClose(Runnable callback) {
        this.onUnexpectedClose = callback;
    }

    public void markIntentionalClose() {
        this.intentionalClose = true;
    }

    public void setOnFirstRead(Runnable callback) {
        this.onFirstRead = callback;
    }

    /**
     * Stops the filler like close() does, but marks the stream as restarting so that close() later
     * skips the unexpected-close stack trace.
     */
    public void haltForRestart() {
        this.restarting = true;
        this.running = false;
        this.fillerThread.interrupt();
    }

    /**
     * Polls every 5 ms until the queue holds targetFrames chunks or maxWaitMs passes; an interrupt
     * returns at once without logging.
     */
    public void waitForBuffer(int targetFrames, long maxWaitMs) {
        long start = System.currentTimeMillis();
        long deadline = start + maxWaitMs;
        while (bufferQueue.size() < targetFrames && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        MusicPlayer.LOGGER.info("waitForBuffer finished after "
                + (System.currentTimeMillis() - start) + "ms, queue size="
                + bufferQueue.size() + "/" + targetFrames);
    }

    public void waitForBuffer() {
        // With the 120-slot queue, capacity is 120 and the target is 120 * 9 / 10 = 108 chunks.
        int capacity = bufferQueue.remainingCapacity() + bufferQueue.size();
        int target = capacity * 9 / 10;
        waitForBuffer(target, 3000);
    }

    /**
     * Holds the tail of a chunk that did not fit into the previous buffer; pendingOffset marks
     * where the unread bytes start.
     */
    private byte[] pending = null;
    private int pendingOffset = 0;

    @Override
    public ByteBuffer read(int expectedSize) throws IOException {
        if (!firstReadDone) {
            firstReadDone = true;
            if (onFirstRead != null) onFirstRead.run();
        }

        if (flushPending) {
            pending = null;
            pendingOffset = 0;
            flushPending = false;
        }

        ByteBuffer out = ByteBuffer.allocateDirect(expectedSize);

        while (out.position() < expectedSize) {
            // Leftover bytes are copied before polling again, so sample order is kept across
            // calls.
            if (pending != null) {
                int available = pending.length - pendingOffset;
                int toCopy = Math.min(available, out.remaining());
                out.put(pending, pendingOffset, toCopy);
                pendingOffset += toCopy;
                if (pendingOffset >= pending.length) {
                    pending = null;
                    pendingOffset = 0;
                }
                if (out.remaining() == 0) break;
                continue;
            }

            byte[] data;
            try {
                data = bufferQueue.poll(MAX_QUEUE_POLL_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // Nothing arrived within 5 ms, so filling stops and the shortfall is handled below.
            if (data == null) break;

            if (data.length <= out.remaining()) {
                out.put(data);
            } else {
                int toCopy = out.remaining();
                out.put(data, 0, toCopy);
                pending = data;
                pendingOffset = toCopy;
            }
        }

        // While a track is playing, the rest is zero-filled so the buffer is full size; otherwise
        // only the bytes actually read are returned, which can be none.
        if (out.position() < expectedSize) {
            boolean trackAlive = player.getPlayingTrack() != null;
            if (trackAlive) {
                int underrunCount = consecutiveUnderruns.incrementAndGet();
                // Logs only the first underrun and every 200th one after it.
                if (underrunCount == 1 || underrunCount % 200 == 0) {
                    MusicPlayer.LOGGER.info("Audio underrun (occurrence #" + underrunCount + "), padding with silence");
                }
                while (out.remaining() > 0) {
                    out.put((byte) 0);
                }
            } else {
                consecutiveUnderruns.set(0);
            }
        } else {
            consecutiveUnderruns.set(0);
        }

        // Flipping sets the limit to the bytes written, so the consumer reads from position zero.
        out.flip();
        return out;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /**
     * Queued chunks are dropped immediately, but the leftover chunk is cleared by the next read()
     * on the reading thread.
     */
    public void flush() {
        bufferQueue.clear();
        flushPending = true;
    }

    @Override
    public void close() throws IOException {
        this.running = false;
        this.fillerThread.interrupt();
        if (!intentionalClose && !restarting) {
            MusicPlayer.LOGGER.info("Unexpected close, stack trace:", new Throwable());
        }
        boolean wasIntentional = this.intentionalClose;
        boolean trackStillPlaying = player.getPlayingTrack() != null;
        // The player is destroyed when the close was intentional or nothing is playing; otherwise
        // the callback runs and the player stays usable.
        if (wasIntentional || !trackStillPlaying) {
            player.destroy();
        }
        if (!wasIntentional && trackStillPlaying && onUnexpectedClose != null) {
            onUnexpectedClose.run();
        }
    }
}
