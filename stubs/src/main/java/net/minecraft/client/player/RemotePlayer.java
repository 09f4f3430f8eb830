// Stand-in for Minecraft's RemotePlayer: another player seen by this client.
package net.minecraft.client.player;

import java.util.UUID;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(UUID uuid, String name) {
        super(uuid, name);
    }
}
