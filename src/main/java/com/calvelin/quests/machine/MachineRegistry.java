/*
 * Loads machine types from a YAML file with SnakeYAML and serves them by identifier. load parses
 * the file and walks each map-valued entry under the root's machines key; toType turns each entry
 * into a MachineType, using the str and num fallbacks for absent or mistyped values. The result is
 * frozen for get and all. A root or machines value that is not a map gives an empty registry.
 */
package com.calvelin.quests.machine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

/**
 * The machine types of {@code machines.yml}: every entry under {@code machines:} becomes a
 * {@link MachineType} keyed by its identifier; all its keys stay readable as properties.
 */
public final class MachineRegistry {

    private final Map<String, MachineType> types;

    private MachineRegistry(@NotNull final Map<String, MachineType> types) {
        // Map.copyOf makes the map unmodifiable, and its iteration order is unspecified, so all()
        // need not follow the file's order.
        this.types = Map.copyOf(types);
    }

    /**
     * Loads the registry from a {@code machines.yml} file.
     *
     * @param file the file
     * @return the loaded registry
     */
    public static @NotNull MachineRegistry load(@NotNull final Path file) {
        final Object root;
        try (InputStream in = Files.newInputStream(file)) {
            // Yaml.load returns null for an empty file; null fails the instanceof checks below and
            // yields an empty registry.
            root = new Yaml().load(in);
        } catch (final IOException exception) {
            // Read failures surface as an unchecked exception instead of an empty registry.
            throw new UncheckedIOException(exception);
        }
        final Map<String, MachineType> out = new LinkedHashMap<>();
        if (root instanceof Map<?, ?> rootMap && rootMap.get("machines") instanceof Map<?, ?> machines) {
            for (final Map.Entry<?, ?> e : machines.entrySet()) {
                if (e.getValue() instanceof Map<?, ?> section) {
                    // YAML keys need not be strings; a numeric key 10 becomes the identifier "10".
                    final String id = String.valueOf(e.getKey());
                    out.put(id, toType(id, section));
                }
            }
        }
        return new MachineRegistry(out);
    }

    /**
     * Looks a type up by identifier.
     *
     * @param identifier type identifier
     * @return the type, if configured
     */
    public @NotNull Optional<MachineType> get(@NotNull final String identifier) {
        return Optional.ofNullable(this.types.get(identifier));
    }

    /** @return every configured type */
    public @NotNull Collection<MachineType> all() {
        return this.types.values();
    }

    private static MachineType toType(final String id, final Map<?, ?> s) {
        final Map<String, Object> props = new LinkedHashMap<>();
        s.forEach((k, v) -> {
            // Only null values are dropped, so every other key, including required-blocks, stays
            // readable as a property.
            if (v != null) props.put(String.valueOf(k), v);
        });
        final List<MachineType.RequiredBlock> blocks = new ArrayList<>();
        if (s.get("required-blocks") instanceof List<?> list) {
            for (final Object raw : list) {
                if (!(raw instanceof Map<?, ?> b)) continue;
                final List<MachineType.RelativePosition> positions = new ArrayList<>();
                if (b.get("positions") instanceof List<?> ps) {
                    for (final Object p : ps) {
                        // Entries without exactly three elements are skipped; a non-numeric
                        // coordinate becomes 1 through num.
                        if (p instanceof List<?> xyz && xyz.size() == 3) {
                            positions.add(new MachineType.RelativePosition(num(xyz.get(0)), num(xyz.get(1)), num(xyz.get(2))));
                        }
                    }
                }
                // A block entry without material defaults to HOPPER, and one without role gets an
                // empty role.
                blocks.add(new MachineType.RequiredBlock(str(b, "material", "HOPPER"), str(b, "role", ""), positions));
            }
        }
        // Absent width, height or depth become 1, and so does a quoted value such as "5", since
        // num accepts only Number.
        return new MachineType(id, str(s, "display-name", id), "", "",
                str(s, "icon", "BEACON"), num(s.get("width")), num(s.get("height")), num(s.get("depth")),
                "", str(s, "structure-hint", ""), str(s, "core-block", ""),
                str(s, "runtime", MachineType.RUNTIME_FABRICATOR), blocks, props);
    }

    private static String str(final Map<?, ?> m, final String key, final String fallback) {
        return Objects.toString(m.get(key), fallback);
    }

    private static int num(final Object v) {
        // Fractions are truncated by intValue, so 2.7 gives 2.
        return v instanceof Number n ? n.intValue() : 1;
    }
}
