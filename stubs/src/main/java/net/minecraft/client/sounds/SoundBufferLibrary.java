// Stand-in for Minecraft's SoundBufferLibrary: the stand-in has no sound files.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("No sound files in the stand-in: " + location));
    }
}
