package com.calvelin.quests.service;

import com.calvelin.quests.database.entity.QuestsPlayer;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Looks up RDQ's player rows on the given executor. */
public final class QuestsPlayerService {

    private final SessionFactory sessions;
    private final Executor executor;

    /**
     * @param sessions Hibernate session factory
     * @param executor executor for the blocking database work
     */
    public QuestsPlayerService(@NotNull final SessionFactory sessions, @NotNull final Executor executor) {
        this.sessions = sessions;
        this.executor = executor;
    }

    /**
     * @param playerUuid the player
     * @return the player's row, if stored
     */
    public @NotNull CompletableFuture<Optional<QuestsPlayer>> findAsync(@NotNull final UUID playerUuid) {
        // Runs on the given executor, never on the caller's thread. A missing row comes back from
        // find as null and becomes an empty Optional.
        return CompletableFuture.supplyAsync(() -> this.sessions.fromSession(session ->
                Optional.ofNullable(session.find(QuestsPlayer.class, playerUuid))), this.executor);
    }
}
