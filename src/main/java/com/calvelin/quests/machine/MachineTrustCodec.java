package com.calvelin.quests.machine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless helpers for the trusted-UUIDs persistence column.
 *
 * <p>Storage format: comma-separated canonical UUIDs ("uuid-1,uuid-2,…").
 * Empty / null / no-parseable tokens decodes to an empty set.</p>
 */
public final class MachineTrustCodec {

    private MachineTrustCodec() {}

    @NotNull
    public static Set<UUID> decode(@Nullable String raw) {
        // Blank or null input yields a fresh mutable set, so callers may add to the result in
        // every case.
        if (raw == null || raw.isBlank()) return new LinkedHashSet<>();
        // A linked set keeps first-seen order and drops duplicate UUIDs, so "a,b,a" decodes to two
        // entries.
        Set<UUID> out = new LinkedHashSet<>();
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            try { out.add(UUID.fromString(trimmed)); }
            catch (IllegalArgumentException ignored) { /* skip non-uuid garbage */ }
        }
        return out;
    }

    @Nullable
    public static String encode(@NotNull Set<UUID> uuids) {
        // An empty set encodes to null rather than "", so the column is cleared instead of holding
        // an empty string.
        if (uuids.isEmpty()) return null;
        List<String> parts = new ArrayList<>(uuids.size());
        for (UUID u : uuids) parts.add(u.toString());
        return String.join(",", parts);
    }
}
