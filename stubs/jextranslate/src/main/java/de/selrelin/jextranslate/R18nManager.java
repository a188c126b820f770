// Stand-in for JExTranslate's R18nManager: translations from a YAML file, rendered with MiniMessage.
package de.selrelin.jextranslate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds the translations of one plug-in. Keys are the dotted paths of the YAML file; a value is a text
 * or a list of lines.
 */
public final class R18nManager {

    private static final String FILE = "translations/en_US.yml";
    private static volatile @Nullable R18nManager instance;

    private final Map<String, List<String>> texts;

    private R18nManager(@NotNull final Map<String, List<String>> texts) {
        this.texts = texts;
    }

    /** Loads {@code translations/en_US.yml} from the plug-in's classpath and makes it the instance. */
    public static void initialize(@NotNull final JavaPlugin plugin) {
        try (InputStream in = plugin.getClass().getClassLoader().getResourceAsStream(FILE)) {
            final Map<String, Object> tree = in == null ? null : new Yaml().load(in);
            initialize(tree == null ? Map.of() : tree);
        } catch (final IOException exception) {
            throw new IllegalStateException("Cannot read " + FILE, exception);
        }
    }

    /** Makes a manager over a nested key tree (as YAML loads it) the instance. */
    public static void initialize(@NotNull final Map<String, ?> tree) {
        final Map<String, List<String>> flat = new HashMap<>();
        flatten("", tree, flat);
        instance = new R18nManager(Map.copyOf(flat));
    }

    /** The current instance, or null before {@link #initialize} and after {@link #shutdown}. */
    public static @Nullable R18nManager getInstance() {
        return instance;
    }

    /** Drops the instance (plug-in disable). */
    public static void shutdown() {
        instance = null;
    }

    /** Starts a message for {@code key}. */
    public @NotNull MessageBuilder msg(@NotNull final String key) {
        return new MessageBuilder(this, key);
    }

    /** The raw MiniMessage lines of {@code key}; a missing key gives the key itself as its one line. */
    public @NotNull List<String> lines(@NotNull final String key) {
        return this.texts.getOrDefault(key, List.of(key));
    }

    /** The raw text of {@code key}, lines joined by newlines, or null when missing. */
    @Nullable String text(@NotNull final String key) {
        final List<String> lines = this.texts.get(key);
        return lines == null ? null : String.join("\n", lines);
    }

    private static void flatten(final String prefix, final Map<?, ?> tree, final Map<String, List<String>> out) {
        tree.forEach((k, value) -> {
            final String key = prefix + k;
            if (value instanceof Map<?, ?> child) {
                flatten(key + ".", child, out);
            } else if (value instanceof List<?> list) {
                final List<String> lines = new ArrayList<>();
                list.forEach(line -> lines.add(String.valueOf(line)));
                out.put(key, List.copyOf(lines));
            } else if (value != null) {
                out.put(key, List.of(String.valueOf(value).split("\n", -1)));
            }
        });
    }
}
