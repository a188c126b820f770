package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player known to RDQ, with the rank tree the player currently follows. */
@Entity
@Table(name = "rdq_player")
public class QuestsPlayer {

    /**
     * Supplied by the caller, not generated, so each player has at most one row.
     */
    @Id
    @Column(name = "player_uuid", nullable = false)
    private UUID playerUuid;

    /**
     * The tree's identifier as text, not a foreign key. Its length matches RankTree's identifier
     * column.
     */
    @Column(name = "active_rank_tree", length = 64)
    private String activeRankTree;

    /** For JPA. */
    protected QuestsPlayer() {
    }

    /**
     * @param playerUuid     the player
     * @param activeRankTree identifier of the followed rank tree, or {@code null} for none
     */
    public QuestsPlayer(final @NotNull UUID playerUuid, final @Nullable String activeRankTree) {
        this.playerUuid = playerUuid;
        this.activeRankTree = activeRankTree;
    }

    /** @return identifier of the rank tree the player follows, or {@code null} for none */
    public @Nullable String getActiveRankTree() {
        return this.activeRankTree;
    }
}
