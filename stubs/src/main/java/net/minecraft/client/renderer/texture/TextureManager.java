// Stand-in for Minecraft's TextureManager: registered textures by identifier.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();

    /**
     * Unregistered ids give null; Minecraft loads a texture.
     */
    public void register(Identifier id, AbstractTexture texture) {
        byPath.put(id, texture);
    }

    public AbstractTexture getTexture(Identifier id) {
        return byPath.get(id);
    }
}
