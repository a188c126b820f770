package com.calvelin.quests.bounty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Damage dealt to each target by each hunter within a sliding time window; thread-safe.
 */
public final class BountyDamageTracker {

    private final long windowMs;
    /** Per target, per hunter (in first-hit order), the hits still inside the window. */
    private final Map<UUID, Map<UUID, Deque<Hit>>> hits = new HashMap<>();

    /**
     * Creates a tracker.
     *
     * @param windowMs how long a hit counts, in milliseconds
     */
    public BountyDamageTracker(final long windowMs) {
        this.windowMs = windowMs;
    }

    /**
     * Records damage; non-finite or non-positive amounts are ignored.
     *
     * @param target damaged player
     * @param hunter attacker
     * @param amount damage dealt
     */
    public synchronized void recordDamage(final @NotNull UUID target, final @NotNull UUID hunter, final double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return;
        }
        // LinkedHashMap keeps hunters in first-hit order, which the tie rule in topContributor
        // depends on. A hunter whose hits were all pruned re-enters at the end. Each deque stays
        // in time order so prune can drop from the front.
        this.hits.computeIfAbsent(target, ignored -> new LinkedHashMap<>())
            .computeIfAbsent(hunter, ignored -> new ArrayDeque<>())
            .addLast(new Hit(System.currentTimeMillis(), amount));
        // Only this target is pruned. Stale hits on other targets stay until those targets are
        // touched.
        this.prune(target);
    }

    /**
     * Returns each hunter's damage to {@code target} inside the window, in first-hit order.
     *
     * @param target damaged player
     * @return contributions with positive damage
     */
    public synchronized @NotNull List<Contribution> snapshot(final @NotNull UUID target) {
        this.prune(target);
        // Map.of() for an unknown target yields an empty list.
        final Map<UUID, Deque<Hit>> byHunter = this.hits.getOrDefault(target, Map.of());
        final List<Contribution> result = new ArrayList<>(byHunter.size());
        byHunter.forEach((hunter, list) ->
            result.add(new Contribution(hunter, list.stream().mapToDouble(Hit::amount).sum())));
        return List.copyOf(result);
    }

    /**
     * Returns the hunter with the most damage inside the window; ties go to the earliest hunter.
     *
     * @param target damaged player
     * @return top contributor, empty when none
     */
    public @NotNull Optional<Contribution> topContributor(final @NotNull UUID target) {
        // Not synchronized itself; it works on the copy that the synchronized snapshot returns.
        Contribution top = null;
        for (final Contribution contribution : this.snapshot(target)) {
            // Strict greater-than keeps the earlier hunter on equal damage.
            if (top == null || contribution.damage() > top.damage()) {
                top = contribution;
            }
        }
        return Optional.ofNullable(top);
    }

    /**
     * Forgets all damage to a target.
     *
     * @param target damaged player
     */
    public synchronized void clear(final @NotNull UUID target) {
        this.hits.remove(target);
    }

    /**
     * Forgets all damage dealt by a hunter.
     *
     * @param hunter attacker
     */
    public synchronized void forgetHunter(final @NotNull UUID hunter) {
        // Removes the hunter from every target, then drops targets left with no hunters.
        this.hits.values().forEach(byHunter -> byHunter.remove(hunter));
        this.hits.values().removeIf(Map::isEmpty);
    }

    private void prune(final UUID target) {
        final Map<UUID, Deque<Hit>> byHunter = this.hits.get(target);
        if (byHunter == null) {
            return;
        }
        // With a 30000 ms window at time 100000, hits before 70000 are dropped. A hit at exactly
        // 70000 stays.
        final long oldest = System.currentTimeMillis() - this.windowMs;
        byHunter.values().forEach(list -> {
            while (!list.isEmpty() && list.peekFirst().at() < oldest) {
                list.removeFirst();
            }
        });
        byHunter.values().removeIf(Deque::isEmpty);
        if (byHunter.isEmpty()) {
            this.hits.remove(target);
        }
    }

    private record Hit(long at, double amount) {
    }

    /**
     * One hunter's damage to a target.
     *
     * @param hunter attacker
     * @param damage total damage inside the window
     */
    public record Contribution(@NotNull UUID hunter, double damage) {
    }
}
