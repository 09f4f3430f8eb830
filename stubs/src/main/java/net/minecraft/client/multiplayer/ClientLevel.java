// Stand-in for Minecraft's ClientLevel: the players the server says are in the world.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel() {
        super(true);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }
}
