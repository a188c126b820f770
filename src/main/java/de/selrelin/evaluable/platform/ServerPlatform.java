package de.selrelin.evaluable.platform;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sealed model of the Minecraft server family JEConfig may run on.
 *
 * <p>JEConfig must work on Spigot, Paper, and Folia from a single jar. At
 * runtime {@link #current()} returns one of the concrete variants below.
 * Every variant exposes the same {@link
 * PlatformCapability capability-set} interface so callers can branch on
 * features (e.g. lifecycle commands, region schedulers, async chat) without
 * depending on a specific implementation.
 *
 * <p>Detection is intentionally cheap and dependency-free: it parses the
 * server's version string and checks for marker classes that only exist on
 * the matching family. Marker classes are looked up without being initialised.
 */
public sealed interface ServerPlatform
    permits ServerPlatform.Paper, ServerPlatform.Folia, ServerPlatform.Spigot {

    /** Process-wide cached instance. */
    Holder HOLDER = new Holder();

    /** Returns the detected platform for the current JVM. */
    static @NotNull ServerPlatform current() {
        // Detection runs once, when the interface's static HOLDER field is initialised. Later
        // calls return the same instance.
        return HOLDER.platform;
    }

    /** Family name: {@code "Paper"} / {@code "Spigot"} / {@code "Folia"}. */
    @NotNull String name();

    /**
     * Server version parsed from {@code Bukkit.getMinecraftVersion()}, or from
     * {@code Bukkit.getBukkitVersion()} if that fails.
     */
    @NotNull ServerVersion version();

    /** The capability set advertised by this platform. */
    @NotNull Set<PlatformCapability> capabilities();

    /** Convenience: {@code capabilities().contains(c)}. */
    default boolean supports(@NotNull final PlatformCapability capability) {
        return capabilities().contains(capability);
    }

    /** Recommended scheduler strategy for the host. */
    @NotNull PlatformScheduler scheduler();

    /** Spigot — Bukkit-only server. */
    record Spigot(
        @NotNull ServerVersion version,
        @NotNull Set<PlatformCapability> capabilities,
        @NotNull PlatformScheduler scheduler
    ) implements ServerPlatform {
        @Override public @NotNull String name() { return "Spigot"; }
    }

    /** Paper server. */
    record Paper(
        @NotNull ServerVersion version,
        @NotNull Set<PlatformCapability> capabilities,
        @NotNull PlatformScheduler scheduler
    ) implements ServerPlatform {
        @Override public @NotNull String name() { return "Paper"; }
    }

    /** Folia — region-threaded server using Folia's schedulers. */
    record Folia(
        @NotNull ServerVersion version,
        @NotNull Set<PlatformCapability> capabilities,
        @NotNull PlatformScheduler scheduler
    ) implements ServerPlatform {
        @Override public @NotNull String name() { return "Folia"; }
    }

    /** Holds the memoized platform instance for the JVM. */
    final class Holder {

        private static final Logger LOG = LoggerFactory.getLogger(ServerPlatform.class);

        private final ServerPlatform platform;

        Holder() {
            this.platform = detect();
            LOG.info("JEConfig detected platform: {} {} (capabilities: {})",
                this.platform.name(), this.platform.version(), this.platform.capabilities());
        }

        private static @NotNull ServerPlatform detect() {
            final ServerVersion version = parseVersion();
            // Only Folia's own server class marks Folia: Paper's API ships the region schedulers too.
            final boolean folia = hasClass("io.papermc.paper.threadedregions.RegionizedServer");
            final boolean paper = hasClass("com.destroystokyo.paper.PaperConfig")
                || hasClass("io.papermc.paper.configuration.PaperConfigurations")
                || hasClass("io.papermc.paper.plugin.configuration.PluginMeta");
            final boolean lifecycle = hasClass("io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager");
            final boolean playerProfile = hasClass("org.bukkit.profile.PlayerProfile");

            final EnumSet<PlatformCapability> caps = EnumSet.noneOf(PlatformCapability.class);
            if (lifecycle)      caps.add(PlatformCapability.LIFECYCLE_COMMANDS);
            // Added for every host at first, then removed again below for the Spigot branch.
            caps.add(PlatformCapability.BRIGADIER_SYNC);
            if (folia)          caps.add(PlatformCapability.REGION_SCHEDULER);
            // Folia counts as Paper-capable here even without Paper's own marker classes.
            if (paper || folia) caps.add(PlatformCapability.ASYNC_CHAT_EVENT);
            if (playerProfile)  caps.add(PlatformCapability.PLAYER_PROFILE_API);

            // Folia is checked first because a Folia host may also match the Paper markers.
            if (folia) {
                // The EnumSet is copied into an immutable set, so callers cannot change
                // capabilities.
                return new Folia(version, Set.copyOf(caps), PlatformScheduler.forFolia());
            }
            if (paper) {
                return new Paper(version, Set.copyOf(caps), PlatformScheduler.forBukkit());
            }
            // Only Spigot reaches here, so only Spigot lacks BRIGADIER_SYNC.
            caps.remove(PlatformCapability.BRIGADIER_SYNC);
            return new Spigot(version, Set.copyOf(caps), PlatformScheduler.forBukkit());
        }

        private static @NotNull ServerVersion parseVersion() {
            try {
                // Throwable is caught because getMinecraftVersion may be missing from the Bukkit
                // API, which raises NoSuchMethodError rather than an exception.
                return ServerVersion.parse(Bukkit.getMinecraftVersion());
            } catch (final Throwable ignored) {
                try {
                    return ServerVersion.parse(Bukkit.getBukkitVersion());
                } catch (final Throwable t) {
                    // If both sources fail, the version is UNKNOWN, so detection itself never
                    // fails on version parsing.
                    return ServerVersion.UNKNOWN;
                }
            }
        }

        private static boolean hasClass(@NotNull final String fqn) {
            try {
                // The false flag loads the class without running its static initialisers.
                Class.forName(fqn, false, ServerPlatform.class.getClassLoader());
                return true;
            } catch (final ClassNotFoundException ignored) {
                return false;
            }
        }
    }
}
