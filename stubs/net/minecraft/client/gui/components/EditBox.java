// Stand-in for Minecraft's EditBox: a text field with a value, a length limit, a hint and a responder told of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength));
    }

    /** setValue */
    public void m_94144_(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public String value() {
        return value;
    }

    /** Typing: the text is appended up to the length limit; a backspace character deletes the last one. */
    public void type(String text) {
        StringBuilder next = new StringBuilder(value);
        for (char c : text.toCharArray()) {
            if (c == '\b') { if (!next.isEmpty()) next.setLength(next.length() - 1); }
            else if (next.length() < maxLength) next.append(c);
        }
        change(next.toString());
    }

    private void change(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override
    public void onClick() {}

    @Override
    public String describe() {
        return "[edit] " + label() + ": \"" + value + "\"" + (value.isEmpty() && hint != null ? " hint: " + hint.getString() : "")
                + super.describe();
    }
}
