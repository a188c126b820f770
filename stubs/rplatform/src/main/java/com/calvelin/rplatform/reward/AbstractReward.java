// Stand-in for the maker's platform library: base of every reward.
package com.calvelin.rplatform.reward;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Something granted to a player; leaves subclass this directly. */
public abstract class AbstractReward {

    /**
     * Grants this reward.
     *
     * @param player the receiver
     * @return future of whether the grant succeeded
     */
    public abstract @NotNull CompletableFuture<Boolean> grant(@NotNull Player player);
}
