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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One rank of a {@link RankTree}, with its tab-list decoration (MiniMessage) and its place in the ladder. */
@Entity
@Table(name = "rdq_rank", uniqueConstraints = @UniqueConstraint(columnNames = {"tree_id", "identifier"}))
public class Rank {

    // Generated by the database on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Lazy, so reading the tree outside an open session may fail.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "tree_id", nullable = false)
    private RankTree tree;

    // Unique only within its tree. Two trees may reuse the same identifier.
    @Column(name = "identifier", nullable = false, length = 64)
    private String identifier;

    // Null means the identifier is shown instead.
    @Column(name = "display_name", length = 128)
    private String displayName;

    @Column(name = "prefix_key", length = 128)
    private String prefixKey;

    @Column(name = "suffix_key", length = 128)
    private String suffixKey;

    // Nothing here keeps order indexes unique or gapless within a tree.
    @Column(name = "order_index", nullable = false)
    private int orderIndex;

    /** For JPA. */
    protected Rank() {
    }

    /**
     * @param tree        owning tree
     * @param identifier  rank identifier, unique in the tree
     * @param displayName shown name, or {@code null} to show the identifier
     * @param prefixKey   text before the name, or {@code null}
     * @param suffixKey   text after the name, or {@code null}
     * @param orderIndex  place in the ladder (0 = first)
     */
    public Rank(final @NotNull RankTree tree, final @NotNull String identifier, final @Nullable String displayName,
                final @Nullable String prefixKey, final @Nullable String suffixKey, final int orderIndex) {
        this.tree = tree;
        this.identifier = identifier;
        this.displayName = displayName;
        this.prefixKey = prefixKey;
        this.suffixKey = suffixKey;
        this.orderIndex = orderIndex;
    }

    /** @return text before the name, or {@code null} */
    public @Nullable String getPrefixKey() {
        return this.prefixKey;
    }

    /** @return text after the name, or {@code null} */
    public @Nullable String getSuffixKey() {
        return this.suffixKey;
    }

    /** @return shown name, or {@code null} */
    public @Nullable String getDisplayName() {
        return this.displayName;
    }

    /** @return place in the ladder (0 = first) */
    public int getOrderIndex() {
        return this.orderIndex;
    }
}
