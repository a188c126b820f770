// Stand-in for JExTranslate's MessageBuilder: one message with placeholders, rendered with MiniMessage.
package de.selrelin.jextranslate;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A message being built: {@code {name}} placeholders are replaced by their values as plain text.
 * The builder is mutable; {@link #with} and {@link #prefix} return it for chaining.
 */
public final class MessageBuilder {

    private final R18nManager manager;
    private final String key;
    private final Map<String, String> placeholders = new LinkedHashMap<>();
    private boolean prefixed;

    MessageBuilder(@NotNull final R18nManager manager, @NotNull final String key) {
        this.manager = manager;
        this.key = key;
    }

    /** Puts the {@code prefix} text in front of the message (when that key exists). */
    public @NotNull MessageBuilder prefix() {
        this.prefixed = true;
        return this;
    }

    /** Sets placeholder {@code {name}} to {@code value} (inserted as plain text). */
    public @NotNull MessageBuilder with(@NotNull final String name, @NotNull final Object value) {
        this.placeholders.put(name, String.valueOf(value));
        return this;
    }

    /** Renders the message; a missing key renders as the key. */
    public @NotNull Component asComponent() {
        final String body = this.manager.text(this.key);
        String text = body == null ? MiniMessage.miniMessage().escapeTags(this.key) : body;
        for (final var entry : this.placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", MiniMessage.miniMessage().escapeTags(entry.getValue()));
        }
        final String prefix = this.prefixed ? this.manager.text("prefix") : null;
        return MiniMessage.miniMessage().deserialize(prefix == null ? text : prefix + text);
    }

    /** Sends the rendered message to {@code player}. */
    public void send(@NotNull final Player player) {
        player.sendMessage(asComponent());
    }
}
