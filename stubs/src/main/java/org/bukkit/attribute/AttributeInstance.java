// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.attribute;

import java.util.function.DoubleConsumer;

/** A base value without modifiers; a change is reported to its holder. */
public final class AttributeInstance {
    private final DoubleConsumer onChange;
    private double base;

    public AttributeInstance(double base, DoubleConsumer onChange) {
        this.base = base;
        this.onChange = onChange;
    }

    public double getBaseValue() { return base; }
    public double getValue() { return base; }

    public void setBaseValue(double value) {
        base = value;
        onChange.accept(value);
    }
}
