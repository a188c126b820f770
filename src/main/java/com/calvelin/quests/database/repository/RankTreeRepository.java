package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.RankTree;

import java.util.Optional;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Reads {@link RankTree} rows; blocking, so callers run it off the main thread. */
public final class RankTreeRepository {

    private final SessionFactory sessions;

    /** @param sessions Hibernate session factory */
    public RankTreeRepository(@NotNull final SessionFactory sessions) {
        this.sessions = sessions;
    }

    /**
     * @param identifier tree identifier
     * @return the tree, if stored
     */
    public @NotNull Optional<RankTree> findByIdentifier(@NotNull final String identifier) {
        // This blocks the calling thread. An unknown identifier gives an empty Optional. A
        // duplicated identifier throws rather than returning either row.
        return this.sessions.fromSession(session -> session
                .createSelectionQuery("from RankTree where identifier = :identifier", RankTree.class)
                .setParameter("identifier", identifier)
                .uniqueResultOptional());
    }
}
