// Stand-in for Fabric Loader's FabricLoaderImpl: reads every fabric.mod.json on the class path and calls the entrypoints
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    static final ClassLoader LOADER = FabricLoaderImpl.class.getClassLoader();

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(LOADER.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    public void invokeEntrypoints(boolean client) {
        List<JsonObject> mods = mods();
        for (String kind : client ? List.of("main", "client") : List.of("main")) {
            for (JsonObject mod : mods) {
                JsonObject points = mod.getAsJsonObject("entrypoints");
                if (points == null || !points.has(kind)) {
                    continue;
                }
                for (JsonElement e : points.getAsJsonArray(kind)) {
                    // Object entries keep only their value and ignore any adapter key, and each
                    // name must be a class with a no-argument constructor. Fabric Loader also
                    // accepts Class::member references and other language adapters.
                    String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    Object o;
                    try {
                        o = Class.forName(name, true, LOADER).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException("Cannot create entrypoint " + name, ex);
                    }
                    if (kind.equals("main")) {
                        ((ModInitializer) o).onInitialize();
                    } else {
                        ((ClientModInitializer) o).onInitializeClient();
                    }
                }
            }
        }
    }
}
