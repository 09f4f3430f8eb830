// Stand-in for Minecraft's Connection: one loopback TCP socket carrying the stand-in's framed messages.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike Minecraft's Connection, which moves packets through a netty channel pipeline, this writes
 * its own tagged messages straight onto a blocking socket, one synchronized send at a time.
 */
public class Connection {
    public static final byte JOIN = 1, MOVE = 2, PAYLOAD = 3, PLAYERS = 4;
    private final Socket socket;
    public final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public synchronized void sendJoin(String name) throws IOException {
        out.writeByte(JOIN);
        out.writeUTF(name);
        out.flush();
    }

    public synchronized void sendMove(double x, double y, double z) throws IOException {
        out.writeByte(MOVE);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        out.flush();
    }

    public synchronized void sendPayload(Identifier id, byte[] bytes) throws IOException {
        out.writeByte(PAYLOAD);
        out.writeUTF(id.toString());
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    public synchronized void sendPlayers(Collection<? extends Player> players) throws IOException {
        out.writeByte(PLAYERS);
        out.writeInt(players.size());
        for (Player p : players) {
            out.writeLong(p.getUUID().getMostSignificantBits());
            out.writeLong(p.getUUID().getLeastSignificantBits());
            out.writeUTF(p.getScoreboardName());
            out.writeDouble(p.getX());
            out.writeDouble(p.getY());
            out.writeDouble(p.getZ());
        }
        out.flush();
    }

    public byte[] readPayloadBytes() throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /** Reads one player of a PLAYERS message into the given consumer. */
    public void readPlayer(PlayerReader reader) throws IOException {
        UUID id = new UUID(in.readLong(), in.readLong());
        reader.accept(id, in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    public interface PlayerReader {
        void accept(UUID id, String name, double x, double y, double z);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
