/*
 * Maps one row of rdq_player_rank, recording which rank identifier a player holds within one rank
 * tree. The unique constraint on player_uuid and tree_id allows at most one row per player per
 * tree, so a second row for the same pair is refused by the database. The constructor takes all
 * three values, and the held rank is the only one with a getter.
 */
package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** The rank a player holds in one {@link RankTree}. */
@Entity
@Table(name = "rdq_player_rank", uniqueConstraints = @UniqueConstraint(columnNames = {"player_uuid", "tree_id"}))
public class PlayerRank {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "player_uuid", nullable = false)
    private UUID playerUuid;

    // With LAZY fetching, the tree row is loaded on first access rather than together with this
    // row.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "tree_id", nullable = false)
    private RankTree tree;

    // Kept as a plain string of up to 64 characters, not as a link to a Rank row.
    @Column(name = "current_rank_identifier", nullable = false, length = 64)
    private String currentRankIdentifier;

    /** For JPA. */
    protected PlayerRank() {
    }

    /**
     * @param playerUuid            the player
     * @param tree                  the tree
     * @param currentRankIdentifier identifier of the rank held
     */
    public PlayerRank(final @NotNull UUID playerUuid, final @NotNull RankTree tree,
                      final @NotNull String currentRankIdentifier) {
        this.playerUuid = playerUuid;
        this.tree = tree;
        this.currentRankIdentifier = currentRankIdentifier;
    }

    /** @return identifier of the rank held */
    public @NotNull String getCurrentRankIdentifier() {
        return this.currentRankIdentifier;
    }
}
