// Stand-in for Minecraft's HoverEvent: what hovering over a chat part shows.
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>();

        private Action() {}
    }

    final Action<?> action;
    final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }
}
