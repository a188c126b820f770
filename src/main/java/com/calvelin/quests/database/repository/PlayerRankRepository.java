package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.PlayerRank;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Reads {@link PlayerRank} rows on the given executor. */
public final class PlayerRankRepository {

    private final SessionFactory sessions;
    private final Executor executor;

    /**
     * @param sessions Hibernate session factory
     * @param executor executor for the blocking database work
     */
    public PlayerRankRepository(@NotNull final SessionFactory sessions, @NotNull final Executor executor) {
        this.sessions = sessions;
        this.executor = executor;
    }

    /**
     * @param playerUuid the player
     * @param tree       tree identifier
     * @return the player's rank row in that tree, if any
     */
    public @NotNull CompletableFuture<Optional<PlayerRank>> findAsync(@NotNull final UUID playerUuid,
                                                                      @NotNull final String tree) {
        // The query runs on the given executor rather than the caller's thread, in a session
        // opened for this call alone. No matching row gives an empty Optional. More than one
        // matching row fails the future instead of picking one.
        return CompletableFuture.supplyAsync(() -> this.sessions.fromSession(session -> session
                .createSelectionQuery(
                        "from PlayerRank where playerUuid = :player and tree.identifier = :tree", PlayerRank.class)
                .setParameter("player", playerUuid)
                .setParameter("tree", tree)
                .uniqueResultOptional()), this.executor);
    }
}
