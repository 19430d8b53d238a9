// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class RespawnAnchor extends BlockData {
    private int charges;

    public RespawnAnchor(int charges) {
        super(Material.RESPAWN_ANCHOR);
        setCharges(charges);
    }

    public int getCharges() { return charges; }
    public int getMaximumCharges() { return 4; }

    public void setCharges(int charges) {
        if (charges < 0 || charges > getMaximumCharges()) throw new IllegalArgumentException("charges " + charges);
        this.charges = charges;
    }
}
