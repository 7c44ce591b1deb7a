// Stand-in for Minecraft's Path: the nodes of a straight walk, the next node index and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public boolean m_77403_() { return reached; } // canReach

    public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); } // getEndNode

    public boolean m_77392_() { return next >= nodes.size(); } // isDone

    public Node m_77401_() { return nodes.get(next); } // getNextNode

    public void m_77374_() { next++; } // advance
}
