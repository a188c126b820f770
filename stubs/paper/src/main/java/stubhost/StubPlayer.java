// Stand-in for Paper's player implementation, with test helpers (click, closeView, messages, particles).
package stubhost;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A player of the stub server. */
public final class StubPlayer extends StubEntity implements Player {
    /** A particle spawn this player received. */
    public record ParticleSpawn(@NotNull Particle particle) {
    }

    private final String name;
    private final StubInventory.PlayerInv inventory = new StubInventory.PlayerInv(this);
    private final StubView ownView = new StubView(this, new StubInventory(5, this, Component.text("Crafting")));
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<ParticleSpawn> particles = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile StubView openView;
    private volatile ItemStack cursor;
    private volatile Component listName;
    private volatile int listOrder;
    private volatile int totalExperience;
    private volatile Player killer;

    StubPlayer(@NotNull final StubServer server, @NotNull final String name, @NotNull final Location spawn) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), spawn);
        this.name = name;
    }

    /** Marks the player online or offline (the host's join and quit). */
    void setOnline(final boolean value) {
        online = value;
        if (value) restore();
        else remove();
    }

    /* ----- test helpers ----- */

    /** Plain text of every message received, in order. */
    public @NotNull List<String> messages() { return messages; }

    /** Particles spawned for this player. */
    public @NotNull List<ParticleSpawn> particles() { return particles; }

    /** Grants a permission. */
    public void addPermission(@NotNull final String permission) { permissions.add(permission); }

    /** Sets who killed this player (before firing a death event). */
    public void setKiller(@Nullable final Player player) { killer = player; }

    /**
     * Clicks a raw slot of the open view on the main thread: fires InventoryClickEvent and, when not cancelled,
     * picks up, places, merges or swaps with the cursor.
     */
    public @NotNull InventoryClickEvent click(final int rawSlot) {
        // Only a plain left click is modelled: a cursor stack similar to the slot's stack merges
        // into it up to the max stack size, and otherwise the two swap. The server also has right,
        // shift, number-key and other clicks, each with its own moves.
        return server.callSync(() -> {
            final InventoryView view = getOpenInventory();
            final InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
            server.getPluginManager().callEvent(event);
            final Inventory inv = view.getInventory(rawSlot);
            if (event.isCancelled() || inv == null) return event;
            final int slot = view.convertSlot(rawSlot);
            final ItemStack current = inv.getItem(slot);
            final ItemStack held = getItemOnCursor();
            if (held.isEmpty() || current == null || !current.isSimilar(held)) {
                inv.setItem(slot, held);
                setItemOnCursor(current);
            } else {
                final int moved = Math.min(held.getAmount(), current.getMaxStackSize() - current.getAmount());
                current.setAmount(current.getAmount() + moved);
                held.setAmount(held.getAmount() - moved);
                setItemOnCursor(held);
            }
            return event;
        });
    }

    /** Closes the open view on the main thread (fires InventoryCloseEvent). */
    public void closeView() {
        server.callSync(() -> {
            closeInventory();
            return null;
        });
    }

    /* ----- Player ----- */

    @Override public @NotNull String getName() { return name; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean isValid() { return online && super.isValid(); }

    @Override public void sendMessage(@NotNull final Component message) {
        server.deliver(this, messages, PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * An op passes every check and other players pass only what was granted. Bukkit refuses an op
     * a permission whose default is false, and gives everyone a permission whose default is true.
     */
    @Override public boolean hasPermission(@NotNull final String permission) { return op || permissions.contains(permission); }

    @Override public boolean isOp() { return op; }

    @Override public void setOp(final boolean value) { op = value; }

    @Override public @NotNull PlayerInventory getInventory() { return inventory; }

    @Override public @NotNull InventoryView getOpenInventory() {
        final StubView view = openView;
        return view != null ? view : ownView;
    }

    @Override public @Nullable InventoryView openInventory(@NotNull final Inventory top) {
        if (openView != null) closeInventory();
        // No InventoryOpenEvent is fired and the view always opens. On Paper a listener can cancel
        // that event, and openInventory then returns null.
        final StubView view = new StubView(this, (StubInventory) top);
        top.getViewers().add(this);
        openView = view;
        return view;
    }

    @Override public void closeInventory() {
        final StubView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
        openView = null;
        final ItemStack held = getItemOnCursor();
        setItemOnCursor(null);
        if (!held.isEmpty()) inventory.addItem(held).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
    }

    @Override public @NotNull ItemStack getItemOnCursor() {
        final ItemStack held = cursor;
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }

    /**
     * The caller's stack object itself is kept, so later changes to it show on the cursor. Paper
     * stores a copy.
     */
    @Override public void setItemOnCursor(@Nullable final ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    @Override public @NotNull Component playerListName() {
        final Component current = listName;
        return current != null ? current : Component.text(name);
    }

    @Override public void playerListName(@Nullable final Component value) { listName = value; }

    @Override public int getPlayerListOrder() { return listOrder; }

    @Override public void setPlayerListOrder(final int order) {
        if (order < 0) throw new IllegalArgumentException("order cannot be negative");
        listOrder = order;
    }

    /**
     * Only the total moves here, while the server's giveExp also updates the player's level and
     * level progress.
     */
    @Override public void giveExp(final int amount) { totalExperience = Math.max(0, totalExperience + amount); }

    @Override public int getTotalExperience() { return totalExperience; }

    @Override public void setTotalExperience(final int exp) { totalExperience = exp; }

    @Override public @Nullable Player getKiller() { return killer; }

    @Override public <T> void spawnParticle(@NotNull final Particle particle, @NotNull final Location location, final int count,
                                            final double offsetX, final double offsetY, final double offsetZ, final double extra,
                                            @Nullable final T data) {
        // Only DUST data is checked here, and only the particle kind is recorded. Location, count,
        // offsets and extra are dropped. Paper checks the data of every particle against its data
        // type.
        if (particle == Particle.DUST && !(data instanceof Particle.DustOptions)) throw new IllegalArgumentException("DUST needs DustOptions");
        particles.add(new ParticleSpawn(particle));
    }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }
}
