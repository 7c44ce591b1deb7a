// Stand-in for Minecraft's AttributeModifier: an amount applied to an attribute by one of three operations; equal by id.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID m_22209_() { return id; } // getId

    public double m_22218_() { return amount; } // getAmount

    public Operation m_22217_() { return operation; } // getOperation

    @Override public boolean equals(Object o) { return o instanceof AttributeModifier m && m.id.equals(id); }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return "AttributeModifier{" + name + ", " + operation + " " + amount + ", " + id + "}"; }

    /** ADDITION adds to the base, MULTIPLY_BASE adds base * amount, MULTIPLY_TOTAL multiplies the result by 1 + amount. */
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
