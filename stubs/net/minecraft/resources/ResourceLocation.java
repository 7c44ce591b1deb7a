// Stand-in for Minecraft's ResourceLocation: a checked "namespace:path" id, "minecraft" when no namespace is given.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace, path;

    public ResourceLocation(String namespace, String path) {
        // An invalid part throws IllegalArgumentException in this stub, where Minecraft throws its
        // own ResourceLocationException. tryParse below catches the stub's type.
        if (!valid(namespace, "[a-z0-9_.-]*") || !valid(path, "[a-z0-9_./-]*"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        this.namespace = namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
    }

    public ResourceLocation(String id) { this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1)); }

    private static boolean valid(String part, String pattern) { return part != null && part.matches(pattern); }

    /** tryParse: null when the text is not a valid id. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return id == null ? null : new ResourceLocation(id);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public String m_135827_() { return namespace; } // getNamespace

    public String m_135815_() { return path; } // getPath

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public String toString() { return namespace + ":" + path; }
}
