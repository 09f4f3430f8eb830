// Stand-in for Fabric API's ServerPlayConnectionEvents: only DISCONNECT.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(handlers -> (handler, server) -> handlers.forEach(h -> h.onPlayDisconnect(handler, server)));

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
