// Stand-in for Minecraft's Screen: holds the widgets, hands them clicks, drags and typing, and paints them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    public Component getTitle() {
        return title;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener child) {
        if (focused != null) focused.setFocused(false);
        focused = child;
        if (child != null) child.setFocused(true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Focuses the first child under the pointer even when that child ignores the click, and
        // tries no other child. Minecraft instead tries children until one handles the click.
        for (GuiEventListener child : children) {
            if (child.isMouseOver(event.x(), event.y())) {
                setFocused(child);
                return child.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener child : children) ((Renderable) child).extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
