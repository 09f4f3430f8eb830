// Stand-in for Minecraft's ServerPlayer: a joined player and its connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(UUID uuid, String name, ServerGamePacketListenerImpl connection) {
        super(uuid, name);
        this.connection = connection;
    }
}
