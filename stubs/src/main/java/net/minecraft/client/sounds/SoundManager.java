// Stand-in for Minecraft's SoundManager: sound events from the class path's sounds.json, played by the SoundEngine.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);
    private final Map<Identifier, WeighedSoundEvents> registry = new ConcurrentHashMap<>();
    private final Set<String> loaded = new HashSet<>();

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        load(id.namespace());
        return registry.get(id);
    }

    private synchronized void load(String namespace) {
        // Reads a namespace's sounds.json files from the class path on first lookup. Minecraft
        // loads them all on resource reload.
        if (!loaded.add(namespace)) return;
        try {
            Enumeration<URL> urls = SoundManager.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json");
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        List<Sound> sounds = new ArrayList<>();
                        for (JsonElement s : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            JsonObject o = s.isJsonObject() ? s.getAsJsonObject() : null;
                            String name = o != null ? o.get("name").getAsString() : s.getAsString();
                            // Only name and stream are read. Volume, pitch, weight and event
                            // references are ignored, unlike Minecraft.
                            sounds.add(new Sound(Identifier.parse(name), o != null && o.has("stream") && o.get("stream").getAsBoolean()));
                        }
                        registry.put(new Identifier(namespace, event.getKey()), new WeighedSoundEvents(sounds));
                    }
                }
            }
        } catch (Exception e) {
            Minecraft.LOGGER.error("Could not read sounds.json of {}", namespace, e);
        }
    }

    public void play(SoundInstance instance) {
        soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void pause() {
        soundEngine.pause();
    }

    public void resume() {
        soundEngine.resume();
    }

    public void tick(boolean gamePaused) {
        soundEngine.tick(gamePaused);
    }

    public void stopAll() {
        soundEngine.stopAll();
    }
}
