// Stand-in for Minecraft's ClickEvent: what clicking a chat part does (run or pre-fill a command).
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action { RUN_COMMAND, SUGGEST_COMMAND }

    final Action action;
    final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }
}
