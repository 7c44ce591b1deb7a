package dev.mhc.server.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * Thread-local stack of gift selections.
 *
 * <p>A lookup returns the innermost selection when it belongs to the same
 * owner; any other lookup falls through to the native selection.
 */
public final class GiftSelectionScope<T> {
    private record Selection<T>(T owner, String gift) {}

    private final ThreadLocal<Deque<Selection<T>>> stack =
            ThreadLocal.withInitial(ArrayDeque::new);

    public void run(T owner, String gift, Runnable operation) {
        var selections = stack.get();
        selections.push(new Selection<>(owner, gift));
        try {
            operation.run();
        } finally {
            selections.pop();
            // Removes the thread-local once the outermost run ends, so pooled threads do not keep
            // an empty deque.
            if (selections.isEmpty()) stack.remove();
        }
    }

    /**
     * Returns the innermost selection if it belongs to this exact owner,
     * otherwise delegates to the native selection.
     */
    public String selected(T owner, Supplier<String> nativeSelection) {
        var selections = stack.get();
        if (selections.isEmpty()) {
            stack.remove();
            return nativeSelection.get();
        }
        var selection = selections.peek();
        // Owners are compared by identity, not equals, so an equal but distinct owner gets the
        // native selection.
        return selection.owner() == owner ? selection.gift() : nativeSelection.get();
    }
}
