// Stand-in for Forge's IModInfo: a mod's metadata (its version).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    /** The version as written in the mod's metadata. */
    String getVersion();
}
