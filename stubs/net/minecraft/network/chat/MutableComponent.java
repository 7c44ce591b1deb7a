// Stand-in for Minecraft's MutableComponent: a text or translation key, its style, and the parts appended to it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text, key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131140_(format);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        render(out, null, false);
        return out.toString();
    }

    @Override
    public String consoleString() {
        StringBuilder out = new StringBuilder();
        render(out, null, true);
        return out.toString();
    }

    /** Appended parts inherit the click of their parent; the command is shown once, after the part that sets it. */
    private void render(StringBuilder out, ClickEvent inherited, boolean console) {
        ClickEvent click = style.click != null ? style.click : inherited;
        out.append(text != null ? text : Language.m_128107_().m_6834_(key));
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent part) part.render(out, click, console);
            else out.append(console ? sibling.consoleString() : sibling.getString());
        }
        // Minecraft components have no console form; this bracketed click command is only in this
        // stub's output.
        if (console && click != null && click != inherited) out.append(" [-> ").append(click.value).append(']');
    }
}
