package com.calvelin.quests.machine;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** The item that stands for a machine of a type: its icon, named after the type and tagged with its identifier. */
public final class MachineItem {

    /** Persistent-data key (in the plug-in's namespace) holding the machine type identifier. */
    public static final String TYPE_KEY = "machine_type";

    private MachineItem() {
    }

    /**
     * Creates a fresh machine item of {@code type}.
     *
     * @param plugin the plug-in owning the tag's namespace
     * @param type   the machine type
     * @return the item
     */
    public static @NotNull ItemStack createFor(@NotNull final Plugin plugin, @NotNull final MachineType type) {
        final Material icon = Material.matchMaterial(type.iconMaterial());
        // An unknown icon name, or one naming air, falls back to a beacon. An air stack has no
        // item meta, so meta would be null.
        final ItemStack item = new ItemStack(icon == null || icon.isAir() ? Material.BEACON : icon);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(MiniMessage.miniMessage().deserialize(type.displayName()));
        // The tag lives in the plug-in's namespace, so reading it back needs the same plug-in and
        // TYPE_KEY.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, TYPE_KEY), PersistentDataType.STRING,
                type.identifier());
        // getItemMeta returns a copy, so the changes only reach the item through setItemMeta.
        item.setItemMeta(meta);
        return item;
    }
}
