package de.selrelin.evaluable.platform;

/** Features a host may offer. */
public enum PlatformCapability {
    /** Paper's lifecycle command registration. */
    LIFECYCLE_COMMANDS,
    /** The server can rebuild its Brigadier tree ({@code syncCommands}). */
    BRIGADIER_SYNC,
    /** Folia's region-aware schedulers. */
    REGION_SCHEDULER,
    /** Paper's asynchronous chat event. */
    ASYNC_CHAT_EVENT,
    /** Bukkit's player profile API. */
    PLAYER_PROFILE_API
}
