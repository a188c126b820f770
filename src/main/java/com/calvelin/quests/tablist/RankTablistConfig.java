package com.calvelin.quests.tablist;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable rank-tablist settings loaded from the {@code tablist:} section
 * of the plugin configuration.
 *
 * @param enabled        whether the feature is active
 * @param tree           rank tree identifier to show ("active" = the player's active tree)
 * @param format         format template with {@code {prefix}}, {@code {suffix}}, {@code {rank}}, {@code {player}} placeholders
 * @param defaultFormat  fallback tab name for players without a rank row (blank = reset to the vanilla name)
 * @param sorting        whether to also set {@code playerListOrder} by rank order index
 */
public record RankTablistConfig(
        boolean enabled,
        @NotNull String tree,
        @NotNull String format,
        @NotNull String defaultFormat,
        boolean sorting
) {

    /** A disabled, no-op config. */
    public static final RankTablistConfig DISABLED = new RankTablistConfig(false, "active", "{prefix}{player}", "<gray>{player}</gray>", true);

    /**
     * Parses the {@code tablist:} section from the given configuration root.
     *
     * @param root plugin configuration root
     * @return parsed config (never null; falls back to {@link #DISABLED} when the section is absent)
     */
    public static @NotNull RankTablistConfig load(final @NotNull ConfigurationSection root) {
        // A missing section yields DISABLED, but a present section without an enabled key is also
        // disabled, since enabled defaults to false here.
        final ConfigurationSection section = root.getConfigurationSection("tablist");
        if (section == null) return DISABLED;

        final boolean enabled = section.getBoolean("enabled", false);
        // The literal "active" is matched case-insensitively by the service to mean the player's
        // own active tree; any other value is used as a fixed tree identifier.
        final String tree = section.getString("tree", "active");
        final String format = section.getString("format", "{prefix}{player}");
        // A blank value makes the service reset the player to the vanilla list name instead of
        // applying a default.
        final String defaultFormat = section.getString("default-format", "<gray>{player}</gray>");
        final boolean sorting = section.getBoolean("sorting", true);
        return new RankTablistConfig(enabled, tree, format, defaultFormat, sorting);
    }
}
