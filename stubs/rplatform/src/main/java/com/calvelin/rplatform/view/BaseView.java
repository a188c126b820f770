// Stand-in for RPlatform's BaseView: a translated, layout-based framework view.
package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;

import de.selrelin.jextranslate.R18nManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * A view whose size comes from {@link #layout()} (one string of nine characters per row) and whose
 * texts come from the translations under {@link #translationKey()}: the title is
 * {@code <translationKey>.title} with {@link #titlePlaceholders}. Clicks are cancelled and go to the
 * handlers set with {@code layoutSlot(...).onClick}.
 */
public abstract class BaseView extends View {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /** The prefix of this view's translation keys. */
    protected abstract String translationKey();

    /** The layout rows. */
    protected abstract String[] layout();

    /** Draws the view for {@code player}. */
    protected abstract void onRender(@NotNull RenderContext render, @NotNull Player player);

    /** Placeholders of the title; none by default. */
    protected Map<String, Object> titlePlaceholders(@NotNull final OpenContext open) {
        return Map.of();
    }

    @Override
    public void onConfigure(@NotNull final OpenContext open) {
        open.layout(layout());
        open.title(i18n("title", open.getPlayer()).withPlaceholders(titlePlaceholders(open)).build().component());
    }

    @Override
    public void onFirstRender(@NotNull final RenderContext render) {
        onRender(render, render.getPlayer());
    }

    /** A text of this view: key {@code <translationKey>.<key>}. */
    protected @NotNull I18n i18n(@NotNull final String key, @NotNull final Player player) {
        return new I18n(translationKey() + "." + key);
    }

    /** An item of {@code material} with display name {@code name} and {@code lore}. */
    protected @NotNull ItemStack createItem(@NotNull final Material material, @NotNull final Component name,
                                            @NotNull final List<Component> lore) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name);
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A translated text with {@code {name}} placeholders. Values are inserted as MiniMessage, so they
     * may carry formatting.
     */
    public static final class I18n {

        private final String key;
        private final Map<String, Object> placeholders = new HashMap<>();

        private I18n(@NotNull final String key) {
            this.key = key;
        }

        /** Sets placeholder {@code {name}}. */
        public @NotNull I18n withPlaceholder(@NotNull final String name, @NotNull final Object value) {
            this.placeholders.put(name, value);
            return this;
        }

        /** Sets several placeholders. */
        public @NotNull I18n withPlaceholders(@NotNull final Map<String, ?> values) {
            this.placeholders.putAll(values);
            return this;
        }

        /** Renders the text; a missing key renders as the key. */
        public @NotNull Text build() {
            final R18nManager translations = R18nManager.getInstance();
            final List<String> lines = translations == null ? List.of(this.key) : translations.lines(this.key);
            final List<Component> rendered = lines.stream().map(line -> {
                String text = line;
                for (final var entry : this.placeholders.entrySet()) {
                    text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
                }
                return MINI.deserialize(text);
            }).toList();
            return new Text(Component.join(JoinConfiguration.newlines(), rendered), rendered);
        }
    }

    /**
     * A rendered text.
     *
     * @param component all lines as one component (for names and titles)
     * @param children  one component per line (for lore)
     */
    public record Text(@NotNull Component component, @NotNull List<Component> children) {
    }
}
