// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of slots; contents are handed out and taken in as copies. */
public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public int getSize() { return slots.length; }

    public ItemStack getItem(int index) {
        // A copy is handed out here, whereas Paper's getItem and getContents return mirrors, so
        // changes made to them show in the slot.
        return slots[index] == null ? null : slots[index].clone();
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return copy(0, slots.length);
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int index = 0; index < slots.length; index++) setItem(index, index < items.length ? items[index] : null);
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** Adds items into matching stacks, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                    ItemStack present = slots[slot];
                    if (pass == 0 ? present == null || !present.isSimilar(items[i]) : present != null) continue;
                    int had = present == null ? 0 : present.getAmount();
                    int moved = Math.min(amount, max - had);
                    if (moved <= 0) continue;
                    slots[slot] = new ItemStack(items[i].getType(), had + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) left.put(i, new ItemStack(items[i].getType(), amount));
        }
        return left;
    }

    protected int storageSize() {
        return slots.length;
    }

    protected ItemStack[] copy(int from, int to) {
        ItemStack[] copy = new ItemStack[to - from];
        for (int index = from; index < to; index++) copy[index - from] = getItem(index);
        return copy;
    }
}
