/*
 * Maps a rank tree row to its identifier; Rank and PlayerRank reference it through their tree_id
 * column.
 */
package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.jetbrains.annotations.NotNull;

/** A named ladder of ranks. */
@Entity
@Table(name = "rdq_rank_tree")
public class RankTree {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and non-null, so saving a second tree with the same identifier fails at the database.
     */
    @Column(name = "identifier", nullable = false, unique = true, length = 64)
    private String identifier;

    /** For JPA. */
    protected RankTree() {
    }

    /** @param identifier unique tree identifier */
    public RankTree(final @NotNull String identifier) {
        this.identifier = identifier;
    }
}
