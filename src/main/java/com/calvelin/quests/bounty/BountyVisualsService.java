/*
 * Tracks which players are bounty targets and shows it in two ways: a tab-list name prefix and a
 * dust particle trail. An async task periodically loads active bounties, replaces the tracked UUID
 * set, and schedules prefix changes only for players who entered or left the set, each on that
 * player's own scheduler context. A second repeating task reads the set every few ticks to draw
 * particles around online targets. start schedules both tasks once, and stop cancels them and
 * removes prefixes from tracked players who are online.
 */
package com.calvelin.quests.bounty;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.Bounty;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class BountyVisualsService {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * 600 ticks between refreshes, which is 30 seconds at 20 ticks per second.
     */
    private static final long REFRESH_INTERVAL_TICKS = 600L;

    private static final long PARTICLE_INTERVAL_TICKS = 5L;

    private final RDQ quests;
    private final JExLogger logger;
    private final PlatformScheduler scheduler;
    /**
     * A concurrent set, because the async refresh rewrites it while the particle task and other
     * callers read it.
     */
    private final Set<UUID> bountied = ConcurrentHashMap.newKeySet();

    private TaskHandle refreshTask;
    private TaskHandle particleTask;

    public BountyVisualsService(@NotNull RDQ quests) {
        this.quests = quests;
        this.logger = quests.logger();
        this.scheduler = quests.platform().scheduler();
    }

        public void start() {
        // Only refreshTask is checked, because both tasks are created together below.
        if (refreshTask != null) return;
        refreshTask = scheduler.runRepeatingAsync(this::refresh, 40L, REFRESH_INTERVAL_TICKS);
        // The first particle run is 60 ticks after start, and later runs are every 5 ticks.
        particleTask = scheduler.runRepeating(this::spawnParticles, 60L, PARTICLE_INTERVAL_TICKS);
        logger.info("Bounty visuals online — refresh every {}t", REFRESH_INTERVAL_TICKS);
    }

        public void stop() {
        if (refreshTask != null) { refreshTask.cancel(); refreshTask = null; }
        if (particleTask != null) { particleTask.cancel(); particleTask = null; }
                // Iterates over a copy, and the live set is cleared only after the loop.
                for (UUID uuid : new HashSet<>(bountied)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) clearTabPrefix(p);
        }
        bountied.clear();
    }

    public void applyToJoinedPlayer(@NotNull Player player) {
        // Only the prefix is reapplied on join; the set itself changes only through refresh or
        // seed.
        if (bountied.contains(player.getUniqueId())) {
            applyTabPrefix(player);
        }
    }

    public boolean isBountied(@NotNull UUID playerUuid) {
        return bountied.contains(playerUuid);
    }

    @NotNull
    public Set<UUID> snapshot() {
        // A copied, read-only set, so later refreshes do not change a snapshot already handed out.
        return Collections.unmodifiableSet(new HashSet<>(bountied));
    }

    private void refresh() {
        quests.bountyService().activeAsync().thenAccept(list -> {
            Set<UUID> incoming = new HashSet<>();
            // Several bounties on one target collapse into a single UUID in the set.
            for (Bounty b : list) incoming.add(b.getTargetUuid());
            applyDelta(incoming);
        }).exceptionally(ex -> {
            // Failures are logged and swallowed, and the set keeps its previous contents until the
            // next successful refresh.
            logger.warn("bounty visuals refresh failed: {}", ex.getMessage());
            return null;
        });
    }

    private void applyDelta(@NotNull Set<UUID> incoming) {
        // For example, if the tracked set is {A,B} and the incoming set is {B,C}, then added is
        // {C}, removed is {A}, and the set becomes {B,C}.
        Set<UUID> added = new HashSet<>(incoming);
        added.removeAll(bountied);
        Set<UUID> removed = new HashSet<>(bountied);
        removed.removeAll(incoming);
        bountied.clear();
        bountied.addAll(incoming);
        // When nothing changed, the set is still replaced but no player is touched.
        if (added.isEmpty() && removed.isEmpty()) return;
        for (UUID uuid : added) {
            Player p = Bukkit.getPlayer(uuid);
            // Name changes are scheduled on the player's entity context rather than made from the
            // async refresh. Offline players are skipped and receive the prefix when they join.
            if (p != null) scheduler.runAtEntity(p, () -> applyTabPrefix(p));
        }
        for (UUID uuid : removed) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) scheduler.runAtEntity(p, () -> clearTabPrefix(p));
        }
    }

        private void applyTabPrefix(@NotNull Player player) {
        BountyConfig cfg = quests.bountyService().config();
        String prefix = cfg.tabPrefix();
        // An empty configured prefix turns the tab decoration off.
        if (prefix.isEmpty()) return;
        try {
            Component decorated = MINI.deserialize(prefix)
                .append(Component.text(player.getName()));
            player.playerListName(decorated);
        } catch (RuntimeException ex) {
            logger.warn("failed to apply tab prefix for {}: {}", player.getName(), ex.getMessage());
        }
    }

    private void clearTabPrefix(@NotNull Player player) {
        try {
            // Passing null resets the tab-list name to the player's default name.
            player.playerListName(null);
        } catch (RuntimeException ex) {
            logger.warn("failed to clear tab prefix for {}: {}", player.getName(), ex.getMessage());
        }
    }

    private void spawnParticles() {
        BountyConfig cfg = quests.bountyService().config();
        if (!cfg.particleTrailEnabled()) return;
        if (bountied.isEmpty()) return;

        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(220, 38, 38), 1.4f);
        for (UUID uuid : bountied) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            Location loc = p.getLocation().add(0, 0.05, 0);
            // Only observers within 32 blocks see the trail
            for (Player observer : p.getWorld().getPlayers()) {
                // Squared distances are compared to avoid a square root; 1024 is 32 squared.
                // Observers come from the target's own world, so no distance is measured across
                // worlds.
                if (observer.getLocation().distanceSquared(loc) > 1024) continue;
                observer.spawnParticle(Particle.DUST, loc, 6, 0.4, 0.05, 0.4, 0, dust);
            }
        }
    }

        /**
         * Replaces the set outright without touching tab prefixes, and duplicate UUIDs in the list
         * collapse into one entry.
         */
        public void seed(@NotNull List<UUID> targets) {
        bountied.clear();
        bountied.addAll(targets);
    }
}
