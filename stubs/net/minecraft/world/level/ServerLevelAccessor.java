// Stand-in for Minecraft's ServerLevelAccessor: a server-side level view that gives its ServerLevel.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel m_6018_(); // getLevel
}
