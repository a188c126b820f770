// Stand-in for the JExEconomy plug-in's static API entry point.
package de.selrelin.economy.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Holds the registered economy provider. */
public final class JExEconomyAPI {

    private static volatile EconomyProvider provider;

    private JExEconomyAPI() {
    }

    /**
     * Returns the registered provider.
     *
     * @return provider, or null while none is registered
     */
    public static @Nullable EconomyProvider get() {
        return provider;
    }

    /**
     * Registers (or replaces) the provider.
     *
     * @param economy provider to serve
     */
    public static void register(final @NotNull EconomyProvider economy) {
        provider = economy;
    }

    /** Removes the registered provider. */
    public static void unregister() {
        provider = null;
    }
}
