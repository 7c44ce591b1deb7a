// Stand-in for Mixin's CallbackInfo: passed to an injected handler, which may cancel the rest of the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() { return cancelled; }

    /** Only an injection declared cancellable may cancel. */
    public void cancel() {
        // Mixin throws its own CancellationException here, not IllegalStateException.
        if (!cancellable) throw new IllegalStateException("The injection in " + name + " is not cancellable");
        cancelled = true;
    }
}
