// Stand-in for Minecraft's AbstractWidget: a focusable rectangle on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Only the bounds are tested here. Minecraft's widget also requires the widget to be
        // active and visible.
        return mouseX >= x && mouseY >= y && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
