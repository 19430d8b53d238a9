// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.inventory;

/** 41 slots as Paper has them: 0-35 storage, 36-39 armour (boots..helmet), 40 off-hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41);
    }

    public ItemStack[] getArmorContents() { return copy(36, 40); }
    public ItemStack[] getExtraContents() { return copy(40, 41); }

    public void setArmorContents(ItemStack[] items) {
        setRange(36, 4, items);
    }

    public void setExtraContents(ItemStack[] items) {
        setRange(40, 1, items);
    }

    private void setRange(int from, int size, ItemStack[] items) {
        // A null array throws here; Paper treats null as all empty.
        if (items.length > size) throw new IllegalArgumentException("Invalid size (" + items.length + "); expected " + size + " or less");
        for (int index = 0; index < size; index++) setItem(from + index, index < items.length ? items[index] : null);
    }

    @Override
    protected int storageSize() {
        return 36;
    }
}
