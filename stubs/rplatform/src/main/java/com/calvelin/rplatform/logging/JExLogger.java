// Stand-in for RPlatform's JExLogger: a plug-in logger with {} placeholders, backed by slf4j.
package com.calvelin.rplatform.logging;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger whose messages take {@code {}} placeholders; a Throwable as the last argument is logged with
 * its stack trace.
 */
public final class JExLogger {

    private final Logger delegate;

    private JExLogger(@NotNull final Logger delegate) {
        this.delegate = delegate;
    }

    /** A logger named {@code name} (e.g. the plug-in's name). */
    public static @NotNull JExLogger of(@NotNull final String name) {
        return new JExLogger(LoggerFactory.getLogger(name));
    }

    /** A logger named after {@code plugin}. */
    public static @NotNull JExLogger of(@NotNull final Plugin plugin) {
        return of(plugin.getName());
    }

    /** Logs at INFO. */
    public void info(@NotNull final String message, @NotNull final Object... args) {
        this.delegate.info(message, args);
    }

    /** Logs at WARN. */
    public void warn(@NotNull final String message, @NotNull final Object... args) {
        this.delegate.warn(message, args);
    }

    /** Logs at ERROR. */
    public void error(@NotNull final String message, @NotNull final Object... args) {
        this.delegate.error(message, args);
    }
}
