// Stand-in for Forge's ModContainer: one loaded mod and its metadata.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    ModContainer(String version) { info = () -> version; }

    public IModInfo getModInfo() { return info; }
}
