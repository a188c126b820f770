package com.calvelin.quests.api;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable public view of a bounty.
 *
 * @param id       bounty row id
 * @param target   bountied player
 * @param issuer   player who placed it
 * @param currency currency identifier
 * @param amount   net payout amount
 * @param placedAt placement time
 */
public record BountySnapshot(
    long id,
    @NotNull UUID target,
    @NotNull UUID issuer,
    @NotNull String currency,
    @NotNull BigDecimal amount,
    @NotNull Instant placedAt
) {
}
