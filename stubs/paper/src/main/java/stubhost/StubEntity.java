// Stand-in for Paper's entity implementation: location, removal, persistent data and Paper's entity scheduler.
package stubhost;

import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An entity of a stub world. */
public abstract class StubEntity implements Entity, EntityScheduler {
    /** The server the entity lives on. */
    protected final StubServer server;
    private final UUID id;
    private final StubDataContainer data = new StubDataContainer();
    private volatile Location location;
    private volatile boolean removed;

    /** An entity at the location (added to its world). */
    protected StubEntity(@NotNull final StubServer server, @NotNull final UUID id, @NotNull final Location location) {
        this.server = server;
        this.id = id;
        this.location = location.clone();
        ((StubWorld) location.getWorld()).entities.add(this);
    }

    @Override public @NotNull UUID getUniqueId() { return id; }

    @Override public @NotNull Location getLocation() { return location.clone(); }

    @Override public @NotNull World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(@NotNull final Location to) {
        if (removed) return false;
        ((StubWorld) location.getWorld()).entities.remove(this);
        location = to.clone();
        ((StubWorld) to.getWorld()).entities.add(this);
        return true;
    }

    @Override public boolean isValid() { return !removed; }

    @Override public boolean isDead() { return removed; }

    @Override public void remove() {
        removed = true;
        ((StubWorld) location.getWorld()).entities.remove(this);
    }

    /** Puts a removed entity back into its world (a player logging in again). */
    protected void restore() {
        removed = false;
        ((StubWorld) location.getWorld()).entities.addIfAbsent(this);
    }

    @Override public @NotNull PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public @NotNull EntityScheduler getScheduler() { return this; }

    @Override public @Nullable ScheduledTask run(@NotNull final Plugin plugin, @NotNull final Consumer<ScheduledTask> task, @Nullable final Runnable retired) {
        if (!isValid()) return null;
        return server.scheduler().schedule(plugin, t -> {
            if (isValid()) task.accept(t);
            else if (retired != null) retired.run();
        }, true, 1, -1);
    }
}
