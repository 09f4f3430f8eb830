// Stand-in for the dedicated server's launcher: `Main <port>` loads the mods, then runs the server on 127.0.0.1.
package net.minecraft.server;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public class Main {
    public static void main(String[] args) throws Exception {
        FabricLoaderImpl.INSTANCE.invokeEntrypoints(false);
        new MinecraftServer(args.length > 0 ? Integer.parseInt(args[0]) : 25565).runServer();
    }
}
