/*
 * Exposes SoundManager's private soundEngine field, which MusicPlayerSound uses to find its OpenAL
 * channel.
 */
package com.drasatix.musicplayer.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    @Accessor("soundEngine")
    SoundEngine getSoundEngine();
}
