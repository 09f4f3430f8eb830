// Stand-in for Minecraft's AbstractClientPlayer.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /**
     * Takes a UUID and a name, while Minecraft's is built from a ClientLevel and a GameProfile.
     */
    protected AbstractClientPlayer(UUID uuid, String name) {
        super(uuid, name);
    }
}
