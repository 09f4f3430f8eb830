// Stand-in for Minecraft's SoundSource (volume categories).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS
}
