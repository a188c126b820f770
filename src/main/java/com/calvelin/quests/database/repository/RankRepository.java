package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.Rank;
import com.calvelin.quests.database.entity.RankTree;

import java.util.Optional;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Reads {@link Rank} rows; blocking, so callers run it off the main thread. */
public final class RankRepository {

    private final SessionFactory sessions;

    /** @param sessions Hibernate session factory */
    public RankRepository(@NotNull final SessionFactory sessions) {
        this.sessions = sessions;
    }

    /**
     * @param tree       owning tree
     * @param identifier rank identifier
     * @return the rank, if the tree has it
     */
    public @NotNull Optional<Rank> findByTreeAndIdentifier(@NotNull final RankTree tree,
                                                           @NotNull final String identifier) {
        // This blocks the calling thread for the query. The tree is bound as an entity parameter,
        // not by its identifier. More than one matching rank makes uniqueResultOptional throw
        // instead of choosing one.
        return this.sessions.fromSession(session -> session
                .createSelectionQuery("from Rank where tree = :tree and identifier = :identifier", Rank.class)
                .setParameter("tree", tree)
                .setParameter("identifier", identifier)
                .uniqueResultOptional());
    }
}
