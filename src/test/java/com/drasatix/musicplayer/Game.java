/*
 * Starts one server and one client, the DJ, once for the whole test JVM in the static initializer,
 * so every test shares the same world. Tests drive the client through command and find its audio
 * through channelOf, which reaches into the sound engine through the two accessor mixins. Other
 * players join as Bare connections, and their reader threads queue each decoded clientbound
 * payload for next and receivedNone. waitFor is the polling helper that nearly every step relies
 * on.
 */
package com.drasatix.musicplayer;

import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.client.audio.MusicPlayerSound;
import com.drasatix.musicplayer.client.mixin.SoundEngineAccessor;
import com.drasatix.musicplayer.client.mixin.SoundManagerAccessor;
import com.mojang.blaze3d.audio.Channel;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server and one client ("DJ") for the whole test JVM, as the README starts them; other
 * players are bare connections that send and read payloads through the mod's registered codecs.
 */
public final class Game {
    public static final MinecraftServer SERVER;
    public static final Minecraft CLIENT;

    static {
        try {
            // The server is created with port 0, and its actual port is read back with getPort for
            // the client and for every Bare.
            SERVER = new MinecraftServer(0);
            // The threads are daemons, so they do not keep the JVM alive after the tests end.
            daemon(SERVER::runServer, "Server");
            CLIENT = Main.start("DJ", "127.0.0.1", SERVER.getPort(), null);
            daemon(CLIENT::run, "Render thread");
            // Startup counts as done once the client has a player, within 5 s.
            waitFor(() -> CLIENT.player != null, 5);
        } catch (Exception e) {
            // Wrapping the error makes any later use of Game fail with the startup error instead
            // of meeting null fields.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {}

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the text the client reports for the command, which the tests then inspect.
     */
    public static String command(String line) {
        return Main.command(CLIENT, line);
    }

    public static UUID selfId() {
        return CLIENT.player.getUUID();
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static void waitFor(BooleanSupplier condition, double seconds) {
        // Polls every 20 ms until the condition holds and fails the test with "timed out" once the
        // deadline passes; for example, 5 s gives a deadline 5e9 ns ahead.
        long deadline = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The channel that plays a player's song on this client, once it has one. */
    public static Channel channelOf(UUID playerId) {
        // Waits up to 10 s for the song to get a channel, then reads the handle again.
        waitFor(() -> handleOf(playerId) != null, 10);
        return handleOf(playerId).channel();
    }

    private static ChannelAccess.ChannelHandle handleOf(UUID playerId) {
        MusicPlayerSound sound = MusicPlayerAudioManager.getSoundFor(playerId);
        // Returns null while the player has no sound or the engine has not yet given that sound a
        // channel; the map is keyed by the sound instance itself.
        return sound == null ? null : ((SoundEngineAccessor) ((SoundManagerAccessor) CLIENT.getSoundManager()).getSoundEngine()).getInstanceToChannel().get(sound);
    }

    /** A 16-bit mono WAV tone of the given length. */
    public static Path tone(Path file, double seconds, double hz) throws IOException {
        // 22050 Hz, 16-bit, mono, signed, little-endian.
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        // Each frame is one 2-byte sample; for example, 3 s gives 66150 frames and 132300 bytes.
        int frames = (int) (seconds * 22050);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // The amplitude is 12000 within the 16-bit range, and each sample is stored low byte
            // first to match the little-endian format.
            short s = (short) (Math.sin(2 * Math.PI * hz * i / 22050) * 12000);
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        // Creates the parent folders, which is how tone can also make the local songs folder.
        Files.createDirectories(file.getParent());
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /** Another player, joined over a bare connection to the stand-in server. */
    public static final class Bare implements AutoCloseable {
        public final UUID id;
        private final Connection connection;
        /**
         * Filled by the reader thread and drained by next; payloads that next skips are lost.
         */
        private final BlockingQueue<CustomPacketPayload> received = new LinkedBlockingQueue<>();

        public Bare(String name) throws IOException {
            // The id is the offline UUID for the name, which lets tests recognise this player in
            // relayed payloads.
            id = UUIDUtil.createOfflinePlayerUUID(name);
            connection = new Connection(new Socket("127.0.0.1", SERVER.getPort()));
            connection.sendJoin(name);
            daemon(this::read, "Bare " + name);
            // Waits until the DJ client sees this player in its level, so the server has completed
            // the join.
            waitFor(() -> CLIENT.level != null && CLIENT.level.players().stream().anyMatch(p -> p.getUUID().equals(id)), 5);
        }

        private void read() {
            // An IOException, such as the one raised when close shuts the connection, ends the
            // reader thread without a report.
            try {
                while (true) {
                    // Each message starts with a kind byte: either a player list, which is read
                    // and discarded, or a payload id followed by its bytes.
                    byte kind = connection.in.readByte();
                    if (kind == Connection.PLAYERS) {
                        int count = connection.in.readInt();
                        for (int i = 0; i < count; i++) connection.readPlayer((id, name, x, y, z) -> {});
                    } else {
                        Identifier type = Identifier.parse(connection.in.readUTF());
                        // Decodes with the clientbound codecs the mod registered, the same ones a
                        // real client uses.
                        received.add(PayloadTypeRegistry.clientboundPlay().decode(type, connection.readPayloadBytes()));
                    }
                }
            } catch (IOException ignored) {
            }
        }

        public void send(CustomPacketPayload payload) throws IOException {
            // Encodes with the serverbound codecs and sends the bytes under the payload type's id.
            connection.sendPayload(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
        }

        public void move(double x, double y, double z) throws IOException {
            connection.sendMove(x, y, z);
        }

        public <T extends CustomPacketPayload> T next(Class<T> type) throws InterruptedException {
            return next(type, payload -> true);
        }

        /** The next payload of this type, passing the filter, that arrives within a few seconds. */
        public <T extends CustomPacketPayload> T next(Class<T> type, Predicate<T> filter) throws InterruptedException {
            // A single 5 s deadline covers the whole search; each poll waits at most 100 ms, and
            // the null from an empty poll simply fails isInstance.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                CustomPacketPayload payload = received.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                // Payloads of another type, or ones that fail the filter, are dropped rather than
                // put back.
                if (type.isInstance(payload) && filter.test(type.cast(payload))) return type.cast(payload);
            }
            throw new AssertionError("no " + type.getSimpleName() + " arrived");
        }

        public boolean receivedNone(Class<? extends CustomPacketPayload> type) throws InterruptedException {
            // Gives in-flight payloads 300 ms to arrive, then checks the queue without removing
            // anything.
            Thread.sleep(300);
            return received.stream().noneMatch(type::isInstance);
        }

        @Override
        public void close() {
            connection.close();
        }
    }
}
