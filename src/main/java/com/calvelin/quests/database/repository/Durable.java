package com.calvelin.quests.database.repository;

import jakarta.persistence.OptimisticLockException;

import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Runs one durable transition per transaction; a lost version race re-reads and decides again. */
final class Durable {

    private static final int ATTEMPTS = 3;
    private static final int REASON_LENGTH = 512;

    private Durable() {
    }

    static <T> T transition(final @NotNull SessionFactory factory, final @NotNull Function<Session, T> work) {
        // Three attempts in all, each a new transaction. The third version loss is rethrown to the
        // caller.
        for (int attempt = 1; ; attempt++) {
            try {
                return factory.fromTransaction(work);
            } catch (final OptimisticLockException lost) {
                // Another worker committed first; the next attempt sees its state.
                if (attempt == ATTEMPTS) {
                    throw lost;
                }
            }
        }
    }

    static @NotNull String reason(final @NotNull String reason) {
        // Cut by char count: a 600-char reason keeps its first 512 chars.
        return reason.length() <= REASON_LENGTH ? reason : reason.substring(0, REASON_LENGTH);
    }
}
