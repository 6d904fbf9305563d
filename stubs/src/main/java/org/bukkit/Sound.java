// Stand-in for the Bukkit API: the sounds that the plug-in and its config.yml name.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, BLOCK_BEACON_ACTIVATE, BLOCK_BEACON_DEACTIVATE, BLOCK_NOTE_BLOCK_BASS,
    ENTITY_PLAYER_LEVELUP, ENTITY_ITEM_PICKUP, ENTITY_ENDERMAN_TELEPORT
}
