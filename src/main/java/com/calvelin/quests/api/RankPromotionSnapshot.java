package com.calvelin.quests.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable public view of a rank promotion.
 *
 * @param playerUuid promoted player
 * @param tree       rank tree identifier
 * @param rank       identifier of the rank reached
 */
public record RankPromotionSnapshot(
    @NotNull UUID playerUuid,
    @NotNull String tree,
    @NotNull String rank
) {
}
