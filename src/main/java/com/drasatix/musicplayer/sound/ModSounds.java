/*
 * Defines the radio sound event with variable range and registers it under its own location, so it
 * can be looked up by that id once register has run.
 */
package com.drasatix.musicplayer.sound;

import com.drasatix.musicplayer.MusicPlayer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

public class ModSounds {
    public static final SoundEvent RADIO = SoundEvent.createVariableRangeEvent(MusicPlayer.id("radio"));

    public static void register() {
        Registry.register(BuiltInRegistries.SOUND_EVENT, RADIO.location(), RADIO);
    }
}
