// Stand-in for Minecraft's EditBox: a one-line text box; typed characters go to its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = isMouseOver(event.x(), event.y());
        if (over) setFocused(true);
        return over;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused()) return false;
        // Any code point is added at the end of the text. Minecraft's EditBox inserts at the
        // cursor, replaces a selection, drops characters not allowed in chat and ignores typing
        // when the box is not editable.
        if (value.length() < maxLength) setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int pad = bordered ? 4 : 0, x = getX() + pad, y = getY() + (bordered ? (height - 8) / 2 : 0);
        if (bordered) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
            graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        String shown = value;
        while (font.width(shown) > width - 2 * pad - 2) shown = shown.substring(1);
        if (value.isEmpty() && hint != null) graphics.text(font, hint.getString(), x, y, 0xFF808080);
        else graphics.text(font, shown, x, y, 0xFFE0E0E0);
        int cursor = x + font.width(shown);
        if (isFocused()) graphics.fill(cursor, y - 1, cursor + 1, y + 9, 0xFFD0D0D0);
    }
}
