// Stand-in for Minecraft's Holder: a value with the registry key it was registered under, if any.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_(); // value

    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    static <T> Holder<T> m_205706_(ResourceKey<T> key, T value) { return new Reference<>(key, value); } // a registered value

    /** A registered value and its key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
    }
}
