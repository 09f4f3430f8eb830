// Stand-in for the Minecraft dedicated server: players join over a loopback TCP port, move and leave,
// and the mod's payload receivers run on the server thread.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ServerSocket socket;

    public MinecraftServer(int port) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Loads the level, then accepts players until the socket is closed. */
    public void runServer() {
        execute(this::loadLevel);
        LOGGER.info("Listening on " + socket.getLocalSocketAddress());
        try {
            while (true) {
                Socket client = socket.accept();
                new ServerGamePacketListenerImpl(this, new Connection(client)).start();
            }
        } catch (IOException e) {
            LOGGER.info("Server stopped");
        }
    }

    protected void loadLevel() {
        LOGGER.info("Level loaded");
    }

    public void execute(Runnable task) {
        serverThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error on the server thread", e);
            }
        });
    }

    /**
     * Minecraft's getPlayerList returns a PlayerList manager; this hands out the live player list
     * itself.
     */
    public List<ServerPlayer> getPlayerList() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        LOGGER.info(player.getScoreboardName() + " joined the game (" + player.getUUID() + ")");
        broadcastPlayers();
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        LOGGER.info(player.getScoreboardName() + " left the game");
        broadcastPlayers();
    }

    public void broadcastPlayers() {
        for (ServerPlayer p : players) {
            p.connection.sendPlayers();
        }
    }

    public void stop() throws IOException {
        socket.close();
    }
}
