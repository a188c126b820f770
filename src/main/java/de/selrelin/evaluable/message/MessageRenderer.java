package de.selrelin.evaluable.message;

import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns message keys with placeholders into components. */
public interface MessageRenderer {

    /** Stable identifier of the renderer. */
    @NotNull String id();

    /**
     * Renders the message.
     *
     * @param key          the message key
     * @param placeholders values by placeholder name
     * @param audience     who will receive it, if known
     * @return the rendered component
     */
    @NotNull Component render(
        @NotNull MessageKey key,
        @NotNull Map<String, Object> placeholders,
        @Nullable CommandSender audience
    );
}
