// Stand-in for Minecraft's ClientPacketListener: this client's connection to the stand-in server.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final UUID selfId;
    private boolean disconnected;

    public ClientPacketListener(Minecraft minecraft, String host, int port, String name) throws IOException {
        this.minecraft = minecraft;
        this.connection = new Connection(new Socket(host, port));
        this.selfId = UUIDUtil.createOfflinePlayerUUID(name);
        connection.sendJoin(name);
        Thread reader = new Thread(this::readLoop, "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            while (true) {
                byte kind = connection.in.readByte();
                if (kind == Connection.PLAYERS) {
                    Map<UUID, double[]> positions = new HashMap<>();
                    Map<UUID, String> names = new HashMap<>();
                    int count = connection.in.readInt();
                    for (int i = 0; i < count; i++) {
                        connection.readPlayer((id, name, x, y, z) -> {
                            positions.put(id, new double[] {x, y, z});
                            names.put(id, name);
                        });
                    }
                    minecraft.execute(() -> updatePlayers(positions, names));
                } else if (kind == Connection.PAYLOAD) {
                    Identifier id = Identifier.parse(connection.in.readUTF());
                    CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(id, connection.readPayloadBytes());
                    minecraft.execute(() -> ClientPlayNetworking.receive(payload, new ClientPlayNetworking.Context(minecraft)));
                } else {
                    throw new IOException("unknown message " + kind);
                }
            }
        } catch (IOException | RuntimeException e) {
            connection.close();
            minecraft.execute(this::onDisconnected);
        }
    }

    private void onDisconnected() {
        if (disconnected) return;
        disconnected = true;
        Minecraft.LOGGER.info("Disconnected from the server");
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
        minecraft.level = null;
        minecraft.player = null;
    }

    private void updatePlayers(Map<UUID, double[]> positions, Map<UUID, String> names) {
        // The level is made when the first player list arrives. Minecraft makes it from the login
        // packet.
        if (minecraft.level == null) minecraft.level = new ClientLevel();
        var players = minecraft.level.players();
        players.removeIf(p -> !positions.containsKey(p.getUUID()));
        for (UUID id : positions.keySet()) {
            AbstractClientPlayer player = players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
            if (player == null) {
                player = id.equals(selfId) ? new LocalPlayer(id, names.get(id)) : new RemotePlayer(id, names.get(id));
                if (player instanceof LocalPlayer local) minecraft.player = local;
                players.add(player);
            }
            double[] pos = positions.get(id);
            player.setPos(pos[0], pos[1], pos[2]);
        }
    }

    public void send(CustomPacketPayload payload) {
        try {
            connection.sendPayload(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
        } catch (IOException e) {
            connection.close();
        }
    }

    public void sendMove(double x, double y, double z) throws IOException {
        connection.sendMove(x, y, z);
    }

    /** Leaves the server; on the client thread. */
    public void disconnect() {
        connection.close();
        onDisconnected();
    }
}
