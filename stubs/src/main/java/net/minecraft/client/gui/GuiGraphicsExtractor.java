// Stand-in for Minecraft's GuiGraphicsExtractor: paints fills, outlines, text and textures into an image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private static final Map<Identifier, Optional<BufferedImage>> RESOURCES = new ConcurrentHashMap<>();
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(scale, scale);
        fill(0, 0, guiWidth, guiHeight, 0xFF202028); // the dimmed world behind the screen
    }

    public BufferedImage getImage() {
        return image;
    }

    public List<String> getTexts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /**
     * Each call replaces the clip, and disableScissor clears it entirely. Minecraft keeps a stack
     * of scissor areas, so a nested area is intersected with the outer one and popping it restores
     * the outer one.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        g.setClip(null);
    }

    public void text(Font font, String text, int x, int y, int argb) {
        Shape clip = g.getClip();
        // Minecraft records nothing like this. Any string that lies at least partly inside the
        // current clip is added to the list that getTexts returns.
        if (clip == null || clip.intersects(x, y, font.width(text), font.lineHeight)) texts.add(text);
        g.setFont(font.awt);
        g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
        g.drawString(text, x + 1, y + 8);
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 7);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        String s = text.getString();
        text(font, s, centerX - font.width(s) / 2, y, argb);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int argb) {
        BufferedImage img = texture(texture);
        if (img == null) {
            // An unknown texture becomes a plain magenta rectangle, where Minecraft draws its
            // magenta and black checkered missing texture.
            fill(x, y, x + w, y + h, 0xFFFF00FF);
            return;
        }
        int iw = img.getWidth(), ih = img.getHeight();
        if (argb != -1) img = tint(img, argb);
        g.drawImage(img, x, y, x + w, y + h, (int) (u * iw / texW), (int) (v * ih / texH),
                (int) ((u + w) * iw / texW), (int) ((v + h) * ih / texH), null);
    }

    private static BufferedImage tint(BufferedImage src, int argb) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < src.getHeight(); py++) {
            for (int px = 0; px < src.getWidth(); px++) {
                int c = src.getRGB(px, py), r = 0;
                for (int s = 0; s < 32; s += 8) r |= ((c >>> s & 255) * (argb >>> s & 255) / 255) << s;
                out.setRGB(px, py, r);
            }
        }
        return out;
    }

    private static BufferedImage texture(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getTextureManager().getTexture(id) instanceof DynamicTexture t) return t.getPixels().image();
        return RESOURCES.computeIfAbsent(id, k -> {
            try (InputStream in = GuiGraphicsExtractor.class.getResourceAsStream("/assets/" + k.namespace() + "/" + k.path())) {
                if (in != null) return Optional.of(ImageIO.read(in));
            } catch (Exception e) {
                Minecraft.LOGGER.error("Can't read texture {}", k, e);
                return Optional.empty();
            }
            Minecraft.LOGGER.error("Missing texture {}", k);
            return Optional.empty();
        }).orElse(null);
    }
}
