// Stand-in for Paper's org.bukkit.event.Cancellable.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {
    /** Whether cancelled. */
    boolean isCancelled();

    /** Cancels or restores the event. */
    void setCancelled(boolean cancel);
}
