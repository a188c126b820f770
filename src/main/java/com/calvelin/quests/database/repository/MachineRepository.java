package com.calvelin.quests.database.repository;

import com.calvelin.quests.database.entity.Machine;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;

/** Stores {@link Machine} rows; every call runs in one transaction on the given executor. */
public final class MachineRepository {

    private final SessionFactory sessions;
    private final Executor executor;

    /**
     * @param sessions Hibernate session factory
     * @param executor executor for the blocking database work
     */
    public MachineRepository(@NotNull final SessionFactory sessions, @NotNull final Executor executor) {
        this.sessions = sessions;
        this.executor = executor;
    }

    /**
     * Inserts a new machine.
     *
     * @param machine unsaved machine
     * @return the saved machine with its id
     */
    public @NotNull CompletableFuture<Machine> createAsync(@NotNull final Machine machine) {
        // The id is assigned at persist or at the flush on commit, before the future completes.
        return CompletableFuture.supplyAsync(() -> this.sessions.fromTransaction(session -> {
            session.persist(machine);
            return machine;
        }), this.executor);
    }

    /**
     * @param id machine id
     * @return the machine, if stored
     */
    public @NotNull CompletableFuture<Optional<Machine>> findByIdAsync(final long id) {
        // Reads also run in a transaction on the executor, never on the caller's thread.
        return CompletableFuture.supplyAsync(() -> this.sessions.fromTransaction(session ->
                Optional.ofNullable(session.find(Machine.class, id))), this.executor);
    }

    /** @return every stored machine */
    public @NotNull CompletableFuture<List<Machine>> findAllAsync() {
        return CompletableFuture.supplyAsync(() -> this.sessions.fromTransaction(session ->
                session.createSelectionQuery("from Machine", Machine.class).getResultList()), this.executor);
    }

    /**
     * Loads the row locked for writing, applies {@code mutation} and saves it, in one transaction.
     *
     * @param id machine id
     * @param mutation change to apply
     * @return {@code true} when saved, {@code false} when no such row exists
     */
    public @NotNull CompletableFuture<Boolean> applyAsync(final long id, @NotNull final Consumer<Machine> mutation) {
        return CompletableFuture.supplyAsync(() -> this.sessions.fromTransaction(session -> {
            // The write lock is held until commit, so concurrent applyAsync or deleteAsync calls
            // on the same id run one after another.
            final Machine machine = session.find(Machine.class, id, LockModeType.PESSIMISTIC_WRITE);
            if (machine == null) return false;
            // The mutation runs on the executor thread while the lock is held. Its changes are
            // saved by dirty checking at commit, without an explicit merge.
            mutation.accept(machine);
            return true;
        }), this.executor);
    }

    /**
     * Deletes the row, read locked for writing in the same transaction.
     *
     * @param id machine id
     * @return the row as it was when deleted, empty when no such row exists
     */
    public @NotNull CompletableFuture<Optional<Machine>> deleteAsync(final long id) {
        return CompletableFuture.supplyAsync(() -> this.sessions.fromTransaction(session -> {
            // The write lock makes a concurrent apply either finish first or wait and then find no
            // row. The returned machine is no longer managed by a session.
            final Machine machine = session.find(Machine.class, id, LockModeType.PESSIMISTIC_WRITE);
            if (machine != null) session.remove(machine);
            return Optional.ofNullable(machine);
        }), this.executor);
    }
}
