// Stand-in for Minecraft's Player: a name, a UUID and a position.
package net.minecraft.world.entity.player;

import java.util.UUID;

public class Player {
    private final UUID uuid;
    private final String name;
    private volatile double x, y, z;

    public Player(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public String getScoreboardName() { return name; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /**
     * Only stores the coordinates, while Minecraft's setPos also moves the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
