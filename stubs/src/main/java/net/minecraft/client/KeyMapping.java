// Stand-in for Minecraft's KeyMapping: presses are counted and consumed one click at a time.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();
    private final String name;
    private final AtomicInteger clickCount = new AtomicInteger();

    /**
     * The input type, key code and category are ignored here, while Minecraft's KeyMapping keeps
     * them to bind the key and list it under its category.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
    }

    public String getName() { return name; }

    public void click() {
        clickCount.incrementAndGet();
    }

    public boolean consumeClick() {
        return clickCount.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
