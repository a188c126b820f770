package com.calvelin.quests.machine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p><strong>MachineUpgradeCodec</strong> round-trips the per-machine upgrade
 * map (a JSON object such as {@code {"speed":2,"safety":1,"yield":3}}) used
 * by every runtime that exposes upgrades.</p>
 *
 * <p>The shape is the same regardless of which runtime persisted it. Stateless.</p>
 */
public final class MachineUpgradeCodec {

    /**
     * Sentinel key used inside the upgrade-JSON map to remember which recipe
     * identifier is currently active on the machine. The leading underscore
     * keeps it apart from operator-defined upgrade tracks.
     */
    public static final String ACTIVE_RECIPE_KEY = "_recipe";

    /**
     * Sentinel key that stores the grant identifier justifying
     * {@link #ACTIVE_RECIPE_KEY}. It is cleared whenever the selection
     * changes, so switching recipes always requires a fresh confirmation.
     */
    public static final String RECIPE_GRANT_KEY = "_recipe_grant";

    /**
     * Sentinel key for the fuel reserve. These underscore-prefixed keys remain
     * hidden from {@link #summary(Map)} while using the existing persisted state.
     */
    public static final String FUEL_BUFFER_KEY = "_fuel";

    /** Storage for custom recipe inputs. */
    public static final String CUSTOM_RECIPE_INPUTS_KEY = "_custom_inputs";

    /** Storage for the custom recipe output. */
    public static final String CUSTOM_RECIPE_OUTPUT_KEY = "_custom_output";

    /** Last known craft completion timestamp. */
    public static final String LAST_CRAFT_MILLIS_KEY = "_last_craft";

    /** Buffered experience for the XP absorber, stored separately from the
     * upgrade track levels. */
    public static final String XP_BUFFER_KEY = "_xp_buffer";

    /** Lifetime XP total absorbed by this machine. */
    public static final String LIFETIME_XP_KEY = "_xp_lifetime";

    /** Timestamp of the last XP absorption pass. */
    public static final String LAST_ABSORB_MILLIS_KEY = "_xp_last_absorb";

    /** Lifetime count of items the collector has pulled. */
    public static final String ITEMS_COLLECTED_KEY = "_items_collected";

    /** Cached collection radius (blocks). */
    public static final String COLLECTOR_RADIUS_KEY = "_collector_radius";

    /** Persisted player-editable blacklist of material names the collector ignores. */
    public static final String COLLECTOR_PLAYER_BLACKLIST_KEY = "_collector_blacklist";

    private MachineUpgradeCodec() {}

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() {};

    @NotNull
    public static Map<String, Object> decode(@Nullable String raw) {
        // Null, blank or malformed JSON all decode to an empty mutable map; parse errors are not
        // reported to the caller.
        if (raw == null || raw.isBlank()) return new LinkedHashMap<>();
        try {
            Map<String, Object> parsed = MAPPER.readValue(raw, MAP_TYPE);
            // The result is copied into a linked map, so it is mutable and keeps key order for the
            // next encode.
            return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
        } catch (JsonProcessingException ex) {
            return new LinkedHashMap<>();
        }
    }

    /** Returns the level of an upgrade track. Defaults to 0 when absent. */
    public static int levelOf(@NotNull Map<String, Object> state, @NotNull String trackIdentifier) {
        Object raw = state.get(trackIdentifier);
        // Negative stored levels read as 0; decimals are truncated toward zero.
        if (raw instanceof Number n) return Math.max(0, n.intValue());
        if (raw instanceof String s) {
            try { return Math.max(0, Integer.parseInt(s.trim())); }
            catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    public static void setLevel(@NotNull Map<String, Object> state, @NotNull String trackIdentifier, int level) {
        // Levels are stored as Integers that are never negative, so a request for -2 stores 0.
        state.put(trackIdentifier, Math.max(0, level));
    }

    /** Returns the persisted active recipe identifier, or {@code ""}. */
    @NotNull
    public static String activeRecipe(@NotNull Map<String, Object> state) {
        Object raw = state.get(ACTIVE_RECIPE_KEY);
        return raw == null ? "" : String.valueOf(raw);
    }

    /**
     * Persists the active recipe identifier as a bookkeeping key on the
     * upgrade map. A blank string clears the slot.
     *
     * @param state             the upgrade map (mutated)
     * @param recipeIdentifier  the recipe identifier, or {@code ""} to clear
     */
    public static void setActiveRecipe(@NotNull Map<String, Object> state,
                                       @NotNull String recipeIdentifier) {
        if (recipeIdentifier.isBlank()) {
            state.remove(ACTIVE_RECIPE_KEY);
            state.remove(RECIPE_GRANT_KEY);
        } else {
            // The grant is dropped only when the selection actually changes; re-selecting the same
            // recipe keeps its grant.
            if (!recipeIdentifier.equals(activeRecipe(state))) {
                state.remove(RECIPE_GRANT_KEY);
            }
            state.put(ACTIVE_RECIPE_KEY, recipeIdentifier);
        }
    }

    /** Records a valid grant for the currently selected recipe. */
    public static void grantRecipe(@NotNull Map<String, Object> state,
                                   @NotNull String recipeIdentifier) {
        // A grant is recorded only for the recipe that is currently active, so a grant can never
        // point at a recipe that is not selected.
        if (!recipeIdentifier.isBlank() && recipeIdentifier.equals(activeRecipe(state))) {
            state.put(RECIPE_GRANT_KEY, recipeIdentifier);
        }
    }

    /** Returns whether the selected recipe is currently authorized. */
    public static boolean hasRecipeGrant(@NotNull Map<String, Object> state,
                                         @NotNull String recipeIdentifier) {
        // A blank identifier matches only when the grant key holds "" itself, and setActiveRecipe
        // never writes that.
        return recipeIdentifier.equals(state.get(RECIPE_GRANT_KEY));
    }

    @Nullable
    public static String encode(@NotNull Map<String, Object> state) {
        // An empty map encodes to null, which matches decode turning null back into an empty map.
        if (state.isEmpty()) return null;
        try {
            return MAPPER.writeValueAsString(state);
        } catch (JsonProcessingException ex) {
            // A serialization failure also returns null, which a caller cannot tell apart from an
            // empty state.
            return null;
        }
    }

    @NotNull
    public static String summary(@NotNull Map<String, Object> state) {
        if (state.isEmpty()) return "none";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            // Underscore-prefixed bookkeeping keys are not upgrade tracks;
            // keep the summary scoped to the operator-defined tracks.
            if (entry.getKey().startsWith("_")) continue;
            if (sb.length() > 0) sb.append(", ");
            // The level is read through levelOf, so a non-numeric value shows as 0.
            sb.append(entry.getKey()).append(' ').append(levelOf(state, entry.getKey()));
        }
        // If every key is underscore-prefixed, this still reports "none".
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** Returns a defensive snapshot suitable for handing to immutable consumers. */
    @NotNull
    public static Map<String, Object> readOnly(@NotNull Map<String, Object> state) {
        // The state is copied first, so later changes to state do not show through the returned
        // view.
        return Collections.unmodifiableMap(new LinkedHashMap<>(state));
    }
}
