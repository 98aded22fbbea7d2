// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit;

/** Only the item types the companion uses. */
public enum Material {
    ARROW, BARRIER, BOOK, COMPARATOR, CYAN_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_DYE, PLAYER_HEAD,
    RED_DYE, SKELETON_SKULL
}
