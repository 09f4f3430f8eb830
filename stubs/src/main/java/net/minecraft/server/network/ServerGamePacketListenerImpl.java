// Stand-in for Minecraft's ServerGamePacketListenerImpl: reads one client's messages and sends it payloads.
package net.minecraft.server.network;

import java.io.IOException;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * Minecraft's listener is fed by netty; this one reads its socket on its own daemon thread.
     */
    public void start() {
        Thread reader = new Thread(this::readLoop, "Server connection");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            if (connection.in.readByte() != Connection.JOIN) throw new IOException("expected a join");
            String name = connection.in.readUTF();
            player = new ServerPlayer(UUIDUtil.createOfflinePlayerUUID(name), name, this);
            server.execute(() -> server.addPlayer(player));
            while (true) {
                byte kind = connection.in.readByte();
                if (kind == Connection.MOVE) {
                    double x = connection.in.readDouble(), y = connection.in.readDouble(), z = connection.in.readDouble();
                    server.execute(() -> {
                        player.setPos(x, y, z);
                        server.broadcastPlayers();
                    });
                } else if (kind == Connection.PAYLOAD) {
                    Identifier id = Identifier.parse(connection.in.readUTF());
                    CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, connection.readPayloadBytes());
                    server.execute(() -> ServerPlayNetworking.receive(payload, new ServerPlayNetworking.Context(player, server)));
                } else {
                    throw new IOException("unknown message " + kind);
                }
            }
        } catch (IOException e) {
            connection.close();
            if (player != null) {
                server.execute(() -> {
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
                    server.removePlayer(player);
                });
            }
        }
    }

    /**
     * Minecraft's send takes a Packet; this takes a payload, encodes it with the clientbound
     * registry and writes it itself.
     */
    public void send(CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.clientboundPlay().encode(payload);
        MinecraftServer.LOGGER.info("-> " + player.getScoreboardName() + ": " + payload.type().id() + " (" + bytes.length + " bytes)");
        try {
            connection.sendPayload(payload.type().id(), bytes);
        } catch (IOException e) {
            connection.close();
        }
    }

    public void sendPlayers() {
        try {
            connection.sendPlayers(server.getPlayerList());
        } catch (IOException e) {
            connection.close();
        }
    }
}
