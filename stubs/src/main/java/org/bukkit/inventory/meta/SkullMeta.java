// Stand-in for the Bukkit API: a player head's meta, which names whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    public Player getOwningPlayer() { return owningPlayer; }
    public void setOwningPlayer(Player owningPlayer) { this.owningPlayer = owningPlayer; }
}
