/*
 * Mixin that adds a callback to MinecraftServer, injected into its loadLevel method.
 */
package com.drasatix.musicplayer.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class MusicPlayerMixin {


    /**
     * HEAD places the call before the first instruction of loadLevel, so it runs ahead of any of
     * the server's own level loading.
     */
    @Inject(
            at = @At("HEAD"),
            method = "loadLevel"
    )
    private void init(CallbackInfo info) {

    }

}
