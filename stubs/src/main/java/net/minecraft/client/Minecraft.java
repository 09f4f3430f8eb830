// Stand-in for the Minecraft client: the main thread that runs queued tasks and ticks 20 times a second.
package net.minecraft.client;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    public static final Logger LOGGER = LoggerFactory.getLogger("Client");
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 300;
    private static Minecraft instance;

    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private volatile boolean paused;
    private volatile boolean running = true;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void connect(String host, int port, String name) throws IOException {
        connection = new ClientPacketListener(this, host, port, name);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void execute(Runnable task) {
        // This always queues the task, even when called on the client thread. Minecraft's event
        // loop runs such a call at once, unless that thread is already running a queued task.
        tasks.add(task);
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public boolean isPaused() {
        return paused;
    }

    /** Game pause, as the pause menu of a single-player game does it: the sound engine pauses too. */
    public void pauseGame(boolean pause) {
        // Minecraft's pauseGame flag chooses whether the pause menu is shown and always opens a
        // screen. Here the flag turns the pause on or off, and no screen opens.
        if (pause == paused) return;
        paused = pause;
        if (pause) soundManager.pause();
        else soundManager.resume();
    }

    public void run() {
        long next = System.nanoTime();
        while (running) {
            runTasks();
            soundManager.tick(paused);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
        runTasks();
        soundManager.stopAll();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error on the client thread", e);
            }
        }
    }

    /** Quits: leaves the server, runs what that queued, stops the sounds and ends run(). */
    public void stop() {
        running = false;
        if (connection != null) connection.disconnect();
    }
}
