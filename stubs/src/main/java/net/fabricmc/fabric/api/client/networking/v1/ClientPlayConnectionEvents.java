// Stand-in for Fabric API's ClientPlayConnectionEvents: only DISCONNECT.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(handlers -> (handler, client) -> handlers.forEach(h -> h.onPlayDisconnect(handler, client)));

    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
