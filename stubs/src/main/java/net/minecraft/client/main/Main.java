// Stand-in for the Minecraft client's launcher and window: standard input is the window, one command a line.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;

public class Main {
    private static double mouseX, mouseY;

    /** Arguments: --username NAME --server HOST:PORT [--gameDir DIR]. */
    public static void main(String[] args) throws Exception {
        // Only --username, --server and --gameDir are read, each from its first occurrence, with a
        // fallback when missing. Minecraft's own launcher parses many more options.
        String name = option(args, "--username", "Player");
        String[] server = option(args, "--server", "127.0.0.1:25565").split(":");
        Minecraft minecraft = start(name, server[0], Integer.parseInt(server[1]), option(args, "--gameDir", null));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) System.out.println(command(minecraft, line.trim()));
                }
            } catch (Exception e) {
                Minecraft.LOGGER.error("Console failed", e);
            }
            command(minecraft, "quit");
        }, "Console");
        console.setDaemon(true);
        console.start();
        minecraft.run();
        System.exit(0);
    }

    public static Minecraft start(String name, String host, int port, String gameDir) throws Exception {
        if (gameDir != null) System.setProperty("fabric.gameDir", gameDir);
        Minecraft minecraft = new Minecraft();
        FabricLoaderImpl.INSTANCE.invokeEntrypoints(true);
        minecraft.connect(host, port, name);
        return minecraft;
    }

    private static String option(String[] args, String key, String fallback) {
        int i = Arrays.asList(args).indexOf(key);
        return i >= 0 && i + 1 < args.length ? args[i + 1] : fallback;
    }

    /** Runs one console command on the client thread and returns what happened. */
    public static String command(Minecraft minecraft, String line) {
        String[] w = line.split(" ");
        try {
            if (w[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                return "waited " + w[1] + " s";
            }
            CompletableFuture<String> result = new CompletableFuture<>();
            minecraft.execute(() -> {
                try {
                    result.complete(run(minecraft, w, line));
                } catch (Exception e) {
                    result.complete("error: " + e);
                }
            });
            return result.get();
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private static String run(Minecraft minecraft, String[] w, String line) throws Exception {
        var screen = minecraft.screen;
        switch (w[0]) {
            case "tab": {
                FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput();
                CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.parse(w[1]))).invoker().modifyOutput(output);
                return output.getDisplayItems().stream().map(item -> {
                    Identifier id = BuiltInRegistries.ITEM.getKey(item);
                    return id + " \"" + translate(id.namespace(), "item." + id.namespace() + "." + id.path()) + "\" (stacks to " + item.getDefaultMaxStackSize() + ")";
                }).collect(Collectors.joining("\n", "tab " + w[1] + ":\n", ""));
            }
            case "use": {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(w[1]));
                if (item == null || minecraft.player == null) return "nothing to use";
                var result = item.use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);
                return "used " + w[1] + ": " + result + ", screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString());
            }
            case "click":
            case "drag":
            case "release": {
                if (screen == null) return "no screen open";
                double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
                MouseButtonEvent event = new MouseButtonEvent(x, y);
                boolean handled = w[0].equals("click") ? screen.mouseClicked(event, false)
                        : w[0].equals("drag") ? screen.mouseDragged(event, x - mouseX, y - mouseY) : screen.mouseReleased(event);
                mouseX = x;
                mouseY = y;
                return w[0] + " " + w[1] + " " + w[2] + (handled ? ": handled" : ": not handled");
            }
            case "type": {
                if (screen == null) return "no screen open";
                String text = line.substring(line.indexOf(' ') + 1);
                text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
                return "typed \"" + text + "\"";
            }
            case "backspace": {
                if (!(screen != null && screen.getFocused() instanceof EditBox box)) return "no text box focused";
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                // Erases from the end of the text and bypasses key events. Backspace in
                // Minecraft's EditBox deletes at the cursor.
                box.setValue(box.getValue().substring(0, Math.max(0, box.getValue().length() - n)));
                return "erased " + n + ", box holds \"" + box.getValue() + "\"";
            }
            case "key": {
                KeyMapping mapping = KeyMapping.ALL.get(w[1]);
                if (mapping == null) return "no key mapping " + w[1] + "; known: " + KeyMapping.ALL.keySet();
                mapping.click();
                return "pressed " + w[1];
            }
            case "move":
                minecraft.getConnection().sendMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                return "moving to " + w[1] + " " + w[2] + " " + w[3];
            case "players":
                if (minecraft.level == null) return "not in a world";
                return minecraft.level.players().stream()
                        .map(p -> String.format("%s %.1f %.1f %.1f", p.getScoreboardName(), p.getX(), p.getY(), p.getZ()))
                        .collect(Collectors.joining("\n"));
            case "pause":
            case "resume":
                minecraft.pauseGame(w[0].equals("pause"));
                return "game " + (minecraft.isPaused() ? "paused" : "running");
            case "text":
                return screen == null ? "no screen open" : String.join(" | ", paint(minecraft).getTexts());
            case "screenshot":
                if (screen == null) return "no screen open";
                ImageIO.write(paint(minecraft).getImage(), "png", new File(w[1]));
                return "saved " + new File(w[1]).getAbsolutePath();
            case "resize":
                if (screen == null) return "no screen open";
                screen.resize(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                return "resized to " + w[1] + "x" + w[2];
            case "close":
                minecraft.setScreenAndShow(null);
                return "screen closed";
            case "quit":
                minecraft.stop();
                return "bye";
            default:
                return "commands: tab ID, use ITEM, click|drag|release X Y, type TEXT, backspace [N], key NAME, move X Y Z, players, pause, resume, text, screenshot FILE, resize W H, close, wait S, quit";
        }
    }

    private static GuiGraphicsExtractor paint(Minecraft minecraft) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.screen.width, minecraft.screen.height, 2);
        // The pointer given here is the last point sent by click, drag or release, not a live
        // mouse, and the partial tick is always 0.
        minecraft.screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0f);
        return graphics;
    }

    /**
     * Looks only in the namespace's en_us.json on the class path and falls back to the key.
     * Minecraft's Language follows the chosen language and resource packs.
     */
    private static String translate(String namespace, String key) {
        var in = Main.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json");
        if (in == null) return key;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject lang = JsonParser.parseReader(reader).getAsJsonObject();
            return lang.has(key) ? lang.get(key).getAsString() : key;
        } catch (Exception e) {
            return key;
        }
    }
}
