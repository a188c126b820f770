package com.calvelin.quests.service;

import com.calvelin.quests.api.event.MachineTickEvent;
import com.calvelin.quests.database.entity.Machine;
import com.calvelin.quests.database.repository.MachineRepository;
import com.calvelin.quests.machine.MachineRegistry;
import com.calvelin.quests.machine.MachineType;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Machine rows and their runtime: GUI locks, fresh-row writes and the ticker that fires a
 * {@link MachineTickEvent} for each machine whenever its type's {@code tick-interval-ticks} passes.
 */
public final class MachineService {

    private final MachineRepository repository;
    private final MachineRegistry registry;
    private final PlatformScheduler scheduler;
    private final JExLogger logger;
    /**
     * Ids of machines held by a GUI. Set.add returning false lets lockForGui test and take the
     * lock in one step.
     */
    private final Set<Long> guiLocks = ConcurrentHashMap.newKeySet();
    /**
     * Millis of saves made through applyAsync. Kept in memory only.
     */
    private final Map<Long, Long> lastWrites = new ConcurrentHashMap<>();
    private volatile @Nullable TaskHandle ticker;
    /**
     * Counts server ticks since the first start(). Only tick() reads or writes it, and stop() does
     * not reset it, so a restart keeps the old phase.
     */
    private long ticks;

    /**
     * @param repository machine rows
     * @param registry   machine types
     * @param scheduler  plug-in scheduler
     * @param logger     logger
     */
    public MachineService(@NotNull final MachineRepository repository, @NotNull final MachineRegistry registry,
                          @NotNull final PlatformScheduler scheduler, @NotNull final JExLogger logger) {
        this.repository = repository;
        this.registry = registry;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /** Starts the ticker (every server tick, firing the machines whose interval is due). */
    public void start() {
        this.ticker = this.scheduler.runRepeating(this::tick, 1L, 1L);
    }

    /** Stops the ticker. */
    public void stop() {
        final TaskHandle handle = this.ticker;
        // Cleared before cancelling so that pending load callbacks and a fire() loop already
        // running see null and stop.
        this.ticker = null;
        if (handle != null) handle.cancel();
    }

    private void tick() {
        // A type whose interval is 20 is due on ticks 20, 40, 60 and so on. Math.max(1, …) makes a
        // zero or negative interval due every tick instead of dividing by zero.
        final long now = ++this.ticks;
        final Set<String> due = this.registry.all().stream()
                .filter(type -> now % Math.max(1, type.fabricator().tickIntervalTicks()) == 0)
                .map(MachineType::identifier)
                .collect(Collectors.toSet());
        // Ticks where no type is due never touch the repository.
        if (due.isEmpty()) return;
        // Machine rows are loaded only on ticks where something is due. Events are fired through
        // runSync, not inside the future's callback.
        this.repository.findAllAsync().thenAccept(machines -> {
                    // Stopped meanwhile (the plug-in is disabled then, and may schedule nothing).
                    if (this.ticker != null) this.scheduler.runSync(() -> fire(machines, due));
                })
                .exceptionally(failure -> {
                    // Only the message is logged. The next due tick loads the rows again.
                    this.logger.error("machine tick failed: {}", failure.getMessage());
                    return null;
                });
    }

    private void fire(final List<Machine> machines, final Set<String> due) {
        for (final Machine machine : machines) {
            // Checked for each machine, so a stop() during the loop stops the remaining events.
            if (this.ticker == null) return;
            // Rows without an id are skipped. Only types from the registry are in due, so a row
            // with an unknown type never fires.
            if (machine.getId() != null && due.contains(machine.getMachineType())) {
                Bukkit.getPluginManager().callEvent(new MachineTickEvent(new MachineTickEvent.Snapshot(machine.getId())));
            }
        }
    }

    /**
     * @param id machine id
     * @return whether a GUI holds the machine (its tick routine is skipped meanwhile)
     */
    public boolean isGuiLocked(final long id) {
        return this.guiLocks.contains(id);
    }

    /**
     * Locks the machine for a GUI.
     *
     * @param id machine id
     * @return {@code true} when this call took the lock, {@code false} when it was already held
     */
    public boolean lockForGui(final long id) {
        return this.guiLocks.add(id);
    }

    /** @param id machine id whose GUI lock is released (idempotent) */
    public void unlockForGui(final long id) {
        this.guiLocks.remove(id);
    }

    /**
     * Stores a new machine.
     *
     * @param machine unsaved machine
     * @return the saved machine
     */
    public @NotNull CompletableFuture<Machine> createAsync(@NotNull final Machine machine) {
        return this.repository.createAsync(machine);
    }

    /**
     * @param id machine id
     * @return the stored row, if any
     */
    public @NotNull CompletableFuture<Optional<Machine>> findByIdAsync(final long id) {
        return this.repository.findByIdAsync(id);
    }

    /**
     * Loads the fresh row, applies {@code mutation} and saves it.
     *
     * @param id machine id
     * @param mutation change applied to the fresh row
     * @return {@code true} when saved, {@code false} when no such machine exists
     */
    public @NotNull CompletableFuture<Boolean> applyAsync(final long id, @NotNull final Consumer<Machine> mutation) {
        // Non-positive ids never reach the repository and report not saved.
        if (id <= 0L) return CompletableFuture.completedFuture(false);
        return this.repository.applyAsync(id, mutation).thenApply(saved -> {
            // Only a successful save records a time.
            if (saved) this.lastWrites.put(id, System.currentTimeMillis());
            return saved;
        });
    }

    /**
     * @param id machine id
     * @param machine snapshot of the row, or {@code null}
     * @return epoch millis of the machine's last write known to this service or stored on the row, 0 if none
     */
    public long lastWriteMillis(final long id, @Nullable final Machine machine) {
        // Whichever time is newer wins. For example, a recorded 1000 and an updatedAt of 1500 give
        // 1500.
        return Math.max(this.lastWrites.getOrDefault(id, 0L), machine != null ? machine.getUpdatedAt() : 0L);
    }

    /**
     * Deletes the machine's row and forgets its lock and write time.
     *
     * @param machine the machine
     * @return the row as it was when this call deleted it, empty when no row was deleted
     */
    public @NotNull CompletableFuture<Optional<Machine>> dismantleAsync(@NotNull final Machine machine) {
        final Long id = machine.getId();
        // A machine that was never saved has no row to delete.
        if (id == null) return CompletableFuture.completedFuture(Optional.empty());
        return this.repository.deleteAsync(id).thenApply(deleted -> {
            // The lock and the write time are dropped whether or not a row was deleted.
            this.guiLocks.remove(id);
            this.lastWrites.remove(id);
            return deleted;
        });
    }
}
