package com.calvelin.quests.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable public view of a rank promotion.
 *
 * @param playerUuid promoted player
 */
public record RankPromotionSnapshot(@NotNull UUID playerUuid) {
}
