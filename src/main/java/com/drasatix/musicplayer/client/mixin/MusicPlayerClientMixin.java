/*
 * Injects a handler at the start of Minecraft.run; its body is empty, so the run loop behaves as
 * before.
 */
package com.drasatix.musicplayer.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MusicPlayerClientMixin {

    @Inject(at = @At("HEAD"), method = "run")
    private void init(CallbackInfo info) {
    }
}
