// Stand-in for Fabric Loader's Knot launcher: a java agent that boots the real Mixin and applies the mods' mixin configs
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIP = {"java/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/",
        "net/fabricmc/loader/impl/", "org/junit/", "org/apache/maven/"};
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer mixins;

    private MixinAgent(IMixinTransformer mixins) {
        this.mixins = mixins;
    }

    // args: the side, CLIENT or SERVER
    public static void premain(String args, Instrumentation inst) {
        MixinServiceStandIn.side = "CLIENT".equalsIgnoreCase(args) ? "CLIENT" : "SERVER";
        MixinBootstrap.init();
        for (JsonObject mod : FabricLoaderImpl.mods()) {
            for (JsonElement e : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray()) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String config = o.has("config") ? o.get("config").getAsString() : e.getAsString();
                String env = o.has("environment") ? o.get("environment").getAsString() : "*";
                if (!env.equals("*") && !env.equalsIgnoreCase(MixinServiceStandIn.side)) {
                    continue;
                }
                Mixins.addConfiguration(config, new ContainerHandleVirtual(mod.get("id").getAsString()));
            }
        }
        MixinServiceStandIn service = (MixinServiceStandIn) MixinService.getService();
        service.phases.accept(Phase.INIT);
        service.phases.accept(Phase.DEFAULT);
        inst.addTransformer(new MixinAgent(service.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || name == null || busy.get()) {
            return null;
        }
        for (String prefix : SKIP) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        busy.set(true);
        try {
            String dotted = name.replace('/', '.');
            byte[] out = mixins.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            System.err.println("Mixin failed to transform " + name);
            t.printStackTrace();
            return new byte[4];
        } finally {
            busy.set(false);
        }
    }
}
