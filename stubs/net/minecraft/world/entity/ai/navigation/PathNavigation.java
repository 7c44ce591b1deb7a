// Stand-in for Minecraft's PathNavigation: straight-line paths over passable blocks, walked a step each tick.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    private static final int MAX_LENGTH = 64;
    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A straight path to the target, or null when a block stands in the way or the target is too far. */
    public Path m_7864_(BlockPos target, int accuracy) { // createPath
        // The accuracy argument is ignored here; Minecraft lets the path end within that distance
        // of the target.
        BlockPos start = mob.m_20183_();
        double dx = target.m_123341_() - start.m_123341_(), dy = target.m_123342_() - start.m_123342_(),
                dz = target.m_123343_() - start.m_123343_();
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Minecraft bounds the search by follow range instead.
        if (length > MAX_LENGTH) return null;
        List<Node> nodes = new ArrayList<>();
        int steps = Math.max(1, (int) Math.ceil(length * 2));
        for (int i = 1; i <= steps; i++) {
            BlockPos at = new BlockPos((int) Math.floor(start.m_123341_() + 0.5 + dx * i / steps),
                    (int) Math.floor(start.m_123342_() + dy * i / steps), (int) Math.floor(start.m_123343_() + 0.5 + dz * i / steps));
            if (!passable(at)) return null;
            Node last = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
            if (last == null || !last.m_77288_().equals(at)) nodes.add(new Node(at.m_123341_(), at.m_123342_(), at.m_123343_()));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.m_123341_(), target.m_123342_(), target.m_123343_()));
        return new Path(nodes, true);
    }

    private boolean passable(BlockPos pos) {
        return level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7918_(0, 1, 0)).m_60795_();
    }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo(x, y, z, speed)
        return m_26536_(m_7864_(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), 1), speed);
    }

    public boolean m_26536_(Path path, double speed) { // moveTo(path, speed)
        this.path = path;
        this.speed = speed;
        return path != null;
    }

    public Path m_26570_() { return path; } // getPath

    public boolean m_26571_() { return path == null || path.m_77392_(); } // isDone

    public void m_26573_() { path = null; } // stop

    /** Walks the mob toward the next node by its movement speed times the requested speed; height is left to gravity, a higher node is stepped up to. */
    public void m_7638_() { // tick
        if (m_26571_()) return;
        double step = speed * mob.m_21133_(Attributes.f_22279_);
        while (step > 0 && !path.m_77392_()) {
            Node node = path.m_77401_();
            double y = node.f_77272_ > mob.m_20186_() + 0.6 ? node.f_77272_ : mob.m_20186_();
            double dx = node.f_77271_ + 0.5 - mob.m_20185_(), dz = node.f_77273_ + 0.5 - mob.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance <= step) {
                // Moves the mob directly, without collision; Minecraft steers it through the move
                // control.
                mob.m_6034_(node.f_77271_ + 0.5, y, node.f_77273_ + 0.5);
                path.m_77374_();
                step -= distance;
            } else {
                mob.m_6034_(mob.m_20185_() + dx * step / distance, y, mob.m_20189_() + dz * step / distance);
                step = 0;
            }
        }
    }
}
