// Stand-in for Fabric API's PlayerLookup.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerLookup {
    public static Collection<ServerPlayer> all(MinecraftServer server) {
        return server.getPlayerList();
    }
}
