package de.selrelin.evaluable.message;

import org.jetbrains.annotations.NotNull;

/**
 * Key of a translatable message.
 *
 * @param key the translation key, e.g. {@code bounty.created}
 */
public record MessageKey(@NotNull String key) {
}
