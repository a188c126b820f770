// Stand-in for Bukkit's org.bukkit.profile.PlayerProfile (a marker here; platform detection looks it up).
package org.bukkit.profile;

/** A player's game profile. */
public interface PlayerProfile {
}
