// Stand-in for Minecraft's ObjectSelectionList: a scrolling list of equal-height rows, one selectable.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The list scrolls only when its bar is dragged. It has no mouse-wheel scrolling or keyboard
 * navigation, both of which Minecraft's selection lists handle.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;
    private boolean scrolling;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height);
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public E getSelected() {
        return selected;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int scrollbarWidth() {
        return 6;
    }

    protected int scrollBarX() {
        return getRight() - scrollbarWidth();
    }

    protected int maxScrollAmount() {
        return Math.max(0, children.size() * itemHeight - height);
    }

    public double scrollAmount() {
        return Math.max(0, Math.min(scrollAmount, maxScrollAmount()));
    }

    public void setScrollAmount(double amount) {
        scrollAmount = amount;
        scrollAmount = scrollAmount();
    }

    protected boolean scrollable() {
        return maxScrollAmount() > 0;
    }

    protected int scrollerHeight() {
        int h = (int) ((float) height * height / (children.size() * itemHeight));
        return h < 32 ? 32 : Math.min(h, height - 8);
    }

    protected int scrollBarY() {
        int max = maxScrollAmount();
        return max == 0 ? getY() : Math.max(getY(), (int) scrollAmount() * (height - scrollerHeight()) / max + getY());
    }

    // Places every row and returns the one under the point, if any.
    private E layout(double mouseX, double mouseY) {
        E hit = null;
        int top = getY() - (int) scrollAmount();
        for (E e : children) {
            Entry<E> row = e;
            row.x = getRowLeft();
            row.y = top;
            row.width = getRowWidth();
            row.height = itemHeight;
            if (isMouseOver(mouseX, mouseY) && mouseX >= row.x && mouseX < row.x + row.width && mouseY >= top && mouseY < top + itemHeight) hit = e;
            top += itemHeight;
        }
        return hit;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = layout(mouseX, mouseY);
        extractListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (E e : children) {
            if (e.getY() + itemHeight <= getY() || e.getY() >= getBottom()) continue;
            if (e == selected) extractSelection(graphics, e, isFocused() ? 0xFFFFFFFF : 0xFF808080);
            e.extractContent(graphics, mouseX, mouseY, e == hovered, partialTick);
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
        extractScrollbar(graphics, mouseX, mouseY);
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0x80000000);
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY() - 1, getRight(), getY(), 0xFF000000);
        graphics.fill(getX(), getBottom(), getRight(), getBottom() + 1, 0xFF000000);
    }

    protected void extractSelection(GuiGraphicsExtractor graphics, E entry, int outlineColor) {
        graphics.outline(entry.getX(), entry.getY(), entry.getWidth(), entry.getHeight(), outlineColor);
    }

    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!scrollable()) return;
        int x = scrollBarX(), y = scrollBarY();
        graphics.fill(x, getY(), x + scrollbarWidth(), getBottom(), 0xFF000000);
        graphics.fill(x, y, x + scrollbarWidth(), y + scrollerHeight(), 0xFF808080);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        scrolling = scrollable() && isMouseOver(event.x(), event.y()) && event.x() >= scrollBarX();
        if (scrolling) return true;
        E entry = layout(event.x(), event.y());
        return entry != null && entry.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!scrolling) return false;
        setScrollAmount(scrollAmount() + dragY * Math.max(1.0, (double) maxScrollAmount() / (height - scrollerHeight())));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        scrolling = false;
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component getNarration();
    }
}
