/*
 * Hooks the end of SoundEngine.resume so the music player can pause its user-paused sounds again
 * once the engine has resumed its channels.
 */
package com.drasatix.musicplayer.client.mixin;

import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public class SoundEngineResumeMixin {

    // after the engine resumes, re-apply the pauses the user asked for
    @Inject(method = "resume", at = @At("TAIL"))
    private void musicplayer$reassertUserPauses(CallbackInfo ci) {
        MusicPlayerAudioManager.reassertUserPauses();
    }
}
