/*
 * Describes a machine blueprint as fixed fields plus a free-form property map, and reads values
 * out of that map leniently. The compact constructor stores copies of the property map and the
 * required-block list. The typed getters turn raw values into ints, doubles, booleans or nested
 * maps, using a fallback the caller supplies. FabricatorLens wraps one MachineType and re-reads
 * fabricator keys, fuel settings, recipes and upgrade tracks from the map on every call, building
 * the nested ItemRef, FuelEntry, Recipe and UpgradeTrack records. Missing keys fall back to
 * defaults, and non-map children of the recipe, fuel-type and upgrade sections are skipped.
 */
package com.calvelin.quests.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p><strong>MachineType</strong> is an immutable record describing a
 * machine configuration blueprint.</p>
 *
 * <p>Every property the configuration may contain is exposed two ways:</p>
 * <ul>
 *   <li>typed accessors ({@link #getInt(String, int)},
 *       {@link #getBoolean(String, boolean)}, {@link #getDouble(String, double)},
 *       {@link #getSection(String)}) for one-off keys &mdash; no fixed schema,
 *       so unknown keys are simply carried along;</li>
 *   <li>typed sub-views ({@link #fabricator()}) that read a known block of
 *       sibling keys and surface them as a structured record. Sub-views are
 *       <em>views on top of the raw map</em>; if a section is omitted the view
 *       returns sensible defaults.</li>
 * </ul>
 */
public record MachineType(
        @NotNull String identifier,
        @NotNull String displayName,
        @NotNull String description,
        @NotNull String category,
        @NotNull String iconMaterial,
        int width,
        int height,
        int depth,
        @NotNull String permission,
        @NotNull String structureHint,
        @NotNull String coreBlock,
        @NotNull String runtime,
        @NotNull List<RequiredBlock> requiredBlocks,
        @NotNull Map<String, Object> properties
) {

    /** Canonical runtime identifier for fabricators. */
    public static final String RUNTIME_FABRICATOR = "fabricator";

    /** Runtime identifier for the XP absorber. */
    public static final String RUNTIME_XP_ABSORBER = "xp_absorber";

    /** Runtime identifier for item collectors. */
    public static final String RUNTIME_ITEM_COLLECTOR = "item_collector";

    /**
     * Reassigning the parameters in the compact constructor means the record fields hold
     * unmodifiable shallow copies, so later edits to the caller's map or list do not show here;
     * Map.copyOf and List.copyOf throw NullPointerException on null keys, values or elements, and
     * Map.copyOf does not promise to keep insertion order.
     */
    public MachineType {
        properties = Map.copyOf(properties);
        requiredBlocks = List.copyOf(requiredBlocks);
    }

    /** Returns whether the type runs without recipes (any runtime other than the fabricator). */
    public boolean isRecipeless() {
        // The comparison ignores case, so "Fabricator" still counts as a fabricator; every other
        // runtime string, including an empty one or "xp_absorber", makes this return true.
        return !runtime.equalsIgnoreCase(RUNTIME_FABRICATOR);
    }

    // ------------------------------------------------------------------------
    // Generic accessors — any sibling property is reachable by key.
    // ------------------------------------------------------------------------

    /** @return int value at {@code key} or {@code fallback} if missing/non-numeric */
    public int getInt(@NotNull String key, int fallback) {
        // A Number is truncated by intValue, so 2.9 gives 2; a String is trimmed and parsed, so "
        // 40 " gives 40, while "4.5", a Boolean or a missing key gives the fallback.
        Object v = properties.get(key);
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return fallback;
    }

    /**
     * Same lenient rules as getInt, but Double.parseDouble also accepts forms such as "1e3", which
     * yields 1000.0.
     */
    public double getDouble(@NotNull String key, double fallback) {
        Object v = properties.get(key);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return fallback;
    }

    /**
     * Any String returns its parsed value, never the fallback: "yes" gives false even when the
     * fallback is true, and a Number value gives the fallback.
     */
    public boolean getBoolean(@NotNull String key, boolean fallback) {
        Object v = properties.get(key);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return Boolean.parseBoolean(s.trim());
        return fallback;
    }

    /** @return the nested map at {@code key}, or an empty map for missing or scalar values */
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSection(@NotNull String key) {
        // The cast is unchecked, so the key types are never verified, and the stored nested map
        // itself is returned rather than a copy; a missing key or a scalar value gives the
        // immutable empty Map.of().
        Object v = properties.get(key);
        if (v instanceof Map<?, ?> m) return (Map<String, Object>) m;
        return Map.of();
    }

    /** Returns the number of entries in {@code key} when it holds a map, otherwise 0. */
    public int sectionSize(@NotNull String key) {
        return getSection(key).size();
    }

    // ------------------------------------------------------------------------
    // Convenience helpers
    // ------------------------------------------------------------------------

    /** @return {@code WxHxD} dimension triple for HUD display */
    @NotNull
    public String volume() {
        // Joins the three dimensions with the multiplication sign, so width 3, height 4 and depth
        // 5 give "3×4×5".
        return width + "×" + height + "×" + depth;
    }

    /** @return a structured lens for the fabricator-specific keys */
    @NotNull
    public FabricatorLens fabricator() {
        // Each call makes a new lens that holds only this record, so it is cheap and never stale;
        // every lens getter reads the map again.
        return new FabricatorLens(this);
    }

    /**
     * Returns the properties as a fresh mutable ordered map.
     *
     * @return a fresh ordered copy
     */
    @NotNull
    public Map<String, Object> orderedProperties() {
        // Gives callers a map they can edit without touching the record; its order is whatever the
        // stored copy iterates in.
        return new LinkedHashMap<>(properties);
    }

    // ------------------------------------------------------------------------
    // Typed views
    // ------------------------------------------------------------------------

    /**
     * A fluent, side-effect-free view onto the &quot;fabricator-specific&quot;
     * keys in {@link MachineType#properties()}. Values are read on demand on
     * every call.
     */
    public static final class FabricatorLens {

        private final MachineType owner;

        /**
         * Private, so fabricator() is the only way to obtain a lens.
         */
        private FabricatorLens(@NotNull MachineType owner) {
            this.owner = owner;
        }

        /**
         * These top-level accessors go through getInt or getBoolean, so string values are parsed
         * and a missing key yields the default written here; for example, no tick-interval-ticks
         * key gives 40.
         */
        public int tickIntervalTicks() { return owner.getInt("tick-interval-ticks", 40); }

        public int baseCraftTicks() { return owner.getInt("base-craft-ticks", 100); }

        public int inputSlots() { return owner.getInt("input-slots", 9); }

        public int outputSlots() { return owner.getInt("output-slots", 9); }

        public int upgradeSlots() { return owner.getInt("upgrade-slots", 4); }

        public int trustSlots() { return owner.getInt("trust-slots", 8); }

        public boolean autoOutput() { return owner.getBoolean("auto-output", true); }

        public boolean allowTrustedInteract() { return owner.getBoolean("allow-trusted-interact", true); }

        public boolean breakDropsContents() { return owner.getBoolean("break-drops-contents", true); }

        public boolean emitRedstoneWhenIdle() { return owner.getBoolean("emit-redstone-when-idle", false); }

        /**
         * Only a real Boolean is honoured here, unlike getBoolean: the string "false" or a missing
         * fuel section both leave fuel enabled.
         */
        public boolean fuelEnabled() {
            Object v = owner.getSection("fuel").get("enabled");
            return v instanceof Boolean b ? b : true;
        }

        /**
         * Only Number values count, so a quoted "20" is ignored and the default of 10 applies; the
         * same holds for buffer-capacity below.
         */
        public int fuelBaseConsumption() {
            Object v = owner.getSection("fuel").get("base-consumption");
            return v instanceof Number n ? n.intValue() : 10;
        }

        public int fuelBufferCapacity() {
            Object v = owner.getSection("fuel").get("buffer-capacity");
            return v instanceof Number n ? n.intValue() : 10000;
        }

        @NotNull
        @SuppressWarnings("unchecked")
        public List<FuelEntry> fuelTypes() {
            // Each map child of fuel.fuel-types becomes one FuelEntry keyed by its map key, with
            // material COAL, energy 0 and the key as display when those are absent; list order
            // follows the nested map's iteration order.
            Object typesNode = owner.getSection("fuel").get("fuel-types");
            if (!(typesNode instanceof Map<?, ?> map)) return List.of();
            List<FuelEntry> out = new ArrayList<>(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getValue() instanceof Map<?, ?> entry)) continue;
                out.add(new FuelEntry(
                        String.valueOf(e.getKey()),
                        str((Map<String, Object>) entry, "material", "COAL"),
                        asInt((Map<String, Object>) entry, "energy-value", 0),
                        str((Map<String, Object>) entry, "display", String.valueOf(e.getKey()))
                ));
            }
            return Collections.unmodifiableList(out);
        }

        @NotNull
        @SuppressWarnings("unchecked")
        public List<Recipe> recipes() {
            // Reads recipes straight from the top-level properties; each map child becomes a
            // Recipe, and a missing or non-map output is replaced by a PAPER ItemRef of amount 1
            // so that Recipe.output is never null.
            Object node = owner.properties().get("recipes");
            if (!(node instanceof Map<?, ?> map)) return List.of();
            List<Recipe> out = new ArrayList<>(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getValue() instanceof Map<?, ?> entry)) continue;
                Map<String, Object> r = (Map<String, Object>) entry;
                List<ItemRef> inputs = readItemList(r.get("inputs"));
                ItemRef output = readItemRef(r.get("output"));
                out.add(new Recipe(
                        String.valueOf(e.getKey()),
                        str(r, "displayName", String.valueOf(e.getKey())),
                        str(r, "description", ""),
                        str(r, "icon", "PAPER"),
                        inputs,
                        output == null ? new ItemRef("PAPER", 1, "") : output,
                        asInt(r, "fuel-cost", 10),
                        asInt(r, "craft-ticks", 100),
                        str(r, "required-rank", ""),
                        str(r, "required-quest", "")
                ));
            }
            return Collections.unmodifiableList(out);
        }

        @NotNull
        public Optional<Recipe> recipe(@NotNull String identifier) {
            // Rebuilds the whole recipe list on every call, then matches the identifier exactly
            // and case-sensitively, returning the first hit.
            for (Recipe r : recipes()) {
                if (r.identifier().equals(identifier)) return Optional.of(r);
            }
            return Optional.empty();
        }

        @NotNull
        @SuppressWarnings("unchecked")
        public List<UpgradeTrack> upgrades() {
            // For each upgrade map child, the cost comes from cost-per-level: currency.amount and
            // currency.type when a currency map exists, otherwise 0.0 and "vault"; item costs come
            // from cost-per-level.items.
            Object node = owner.properties().get("upgrades");
            if (!(node instanceof Map<?, ?> map)) return List.of();
            List<UpgradeTrack> out = new ArrayList<>(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getValue() instanceof Map<?, ?> entry)) continue;
                Map<String, Object> u = (Map<String, Object>) entry;
                Map<String, Object> costSection = entry.get("cost-per-level") instanceof Map<?, ?> cs
                        ? (Map<String, Object>) cs : Map.of();
                double currencyAmount = 0.0;
                String currencyType = "vault";
                if (costSection.get("currency") instanceof Map<?, ?> cur) {
                    currencyAmount = asDouble((Map<String, Object>) cur, "amount", 0.0);
                    currencyType = str((Map<String, Object>) cur, "type", "vault");
                }
                out.add(new UpgradeTrack(
                        String.valueOf(e.getKey()),
                        str(u, "displayName", String.valueOf(e.getKey())),
                        str(u, "description", ""),
                        str(u, "icon", "PAPER"),
                        asInt(u, "max-level", 1),
                        asDouble(u, "effect-per-level", 0.0),
                        currencyType,
                        currencyAmount,
                        readItemList(costSection.get("items"))
                ));
            }
            return Collections.unmodifiableList(out);
        }

        @NotNull
        public Optional<UpgradeTrack> upgrade(@NotNull String identifier) {
            // Like recipe(String): rebuilds all tracks, then does a linear, case-sensitive
            // identifier match.
            for (UpgradeTrack u : upgrades()) {
                if (u.identifier().equals(identifier)) return Optional.of(u);
            }
            return Optional.empty();
        }

        @NotNull
        @SuppressWarnings("unchecked")
        private static List<ItemRef> readItemList(@Nullable Object node) {
            // Accepts only a List node; elements that are not maps are dropped, so a malformed
            // entry shortens the list instead of failing.
            if (!(node instanceof List<?> list)) return List.of();
            List<ItemRef> out = new ArrayList<>(list.size());
            for (Object raw : list) {
                if (!(raw instanceof Map<?, ?> map)) continue;
                ItemRef ref = readItemRef(map);
                if (ref != null) out.add(ref);
            }
            return Collections.unmodifiableList(out);
        }

        @Nullable
        @SuppressWarnings("unchecked")
        private static ItemRef readItemRef(@Nullable Object node) {
            // Upper-cases the material with Locale.ROOT, so "iron_ingot" becomes "IRON_INGOT"
            // whatever the default locale is; amount defaults to 1 and display name to an empty
            // string.
            if (!(node instanceof Map<?, ?> raw)) return null;
            Map<String, Object> m = (Map<String, Object>) raw;
            return new ItemRef(
                    str(m, "material", "PAPER").toUpperCase(Locale.ROOT),
                    asInt(m, "amount", 1),
                    str(m, "display-name", "")
            );
        }

        @NotNull
        private static String str(@NotNull Map<String, Object> m, @NotNull String key, @NotNull String fallback) {
            // Any non-null value is turned into text, so a number 5 gives "5"; only an absent or
            // null value gives the fallback.
            Object v = m.get(key);
            return v == null ? fallback : String.valueOf(v);
        }

        /**
         * Same parsing rules as getInt, but applied to any nested section map rather than the
         * record's own properties.
         */
        private static int asInt(@NotNull Map<String, Object> m, @NotNull String key, int fallback) {
            Object v = m.get(key);
            if (v instanceof Number n) return n.intValue();
            if (v instanceof String s) {
                try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
            }
            return fallback;
        }

        private static double asDouble(@NotNull Map<String, Object> m, @NotNull String key, double fallback) {
            Object v = m.get(key);
            if (v instanceof Number n) return n.doubleValue();
            if (v instanceof String s) {
                try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) {}
            }
            return fallback;
        }
    }

    // ------------------------------------------------------------------------
    // Sub-records for nested configuration structures
    // ------------------------------------------------------------------------

    /** Per-block build requirement of the machine structure. */
    public record RequiredBlock(
            @NotNull String material,
            @NotNull String role,
            @NotNull List<RelativePosition> positions
    ) {
        /**
         * Roles are compared ignoring case, so a role of "input" still makes isInput true.
         */
        public boolean isInput() { return role.equalsIgnoreCase("INPUT"); }
        public boolean isOutput() { return role.equalsIgnoreCase("OUTPUT"); }
        public boolean isFuel() { return role.equalsIgnoreCase("FUEL"); }
        public boolean isDrainPad() { return role.equalsIgnoreCase("DRAIN_PAD"); }
    }

    /** Local coordinates of a block, relative to the controller origin. */
    public record RelativePosition(int x, int y, int z) {
        @NotNull
        public static RelativePosition origin() { return new RelativePosition(0, 0, 0); }
    }

    /** Item descriptor used for recipe inputs/outputs and upgrade costs. */
    public record ItemRef(
            @NotNull String material,
            int amount,
            @NotNull String displayName
    ) {
        /**
         * A whitespace-only name counts as blank, so "  " reports no display name.
         */
        public boolean hasDisplayName() { return !displayName.isBlank(); }
    }

    /** Fuel entry as defined under {@code fuel.fuel-types}. */
    public record FuelEntry(
            @NotNull String identifier,
            @NotNull String material,
            int energyValue,
            @NotNull String display
    ) {}

    /** Recipe declared in {@code recipes}. */
    public record Recipe(
            @NotNull String identifier,
            @NotNull String displayName,
            @NotNull String description,
            @NotNull String icon,
            @NotNull List<ItemRef> inputs,
            @NotNull ItemRef output,
            int fuelCost,
            int craftTicks,
            @NotNull String requiredRank,
            @NotNull String requiredQuest
    ) {
        /**
         * Divides by 20.0 so the result is fractional; 100 craft ticks give 5.0 and 30 give 1.5.
         */
        public double baseSeconds() { return craftTicks / 20.0; }
        /**
         * True when either a rank or a quest is set; whitespace-only values count as unset.
         */
        public boolean hasRequirement() { return !requiredRank.isBlank() || !requiredQuest.isBlank(); }
    }

    /** Upgrade track declared in {@code upgrades}. */
    public record UpgradeTrack(
            @NotNull String identifier,
            @NotNull String displayName,
            @NotNull String description,
            @NotNull String icon,
            int maxLevel,
            double effectPerLevel,
            @NotNull String currencyType,
            double currencyAmount,
            @NotNull List<ItemRef> itemCosts
    ) {
        public int percentAtLevel(int level) {
            // The level is clamped to the range 0 to maxLevel before scaling; with effectPerLevel
            // 0.05 and maxLevel 5, level 7 is clamped to 5, and 0.05 × 5 × 100 rounds to 25, while
            // level -1 gives 0.
            return (int) Math.round(effectPerLevel * Math.max(0, Math.min(level, maxLevel)) * 100.0);
        }
    }
}
