// Stand-in for Paper's org.bukkit.entity.Player (only the members the project calls).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    /** The player's name. */
    @Override @NotNull String getName();

    /** The name in the tab list. */
    @NotNull Component playerListName();

    /** Sets the name in the tab list; null resets it to the name. */
    void playerListName(@Nullable Component name);

    /** Sort order in the tab list. */
    int getPlayerListOrder();

    /** Sets the sort order in the tab list (0 or more). */
    void setPlayerListOrder(int order);

    /** Gives experience points. */
    void giveExp(int amount);

    /** Total experience points. */
    int getTotalExperience();

    /** Sets the total experience points. */
    void setTotalExperience(int exp);

    /** The player who killed this one last, or null. */
    @Nullable Player getKiller();

    /** Spawns particles visible to this player only. */
    <T> void spawnParticle(@NotNull Particle particle, @NotNull Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, @Nullable T data);
}
