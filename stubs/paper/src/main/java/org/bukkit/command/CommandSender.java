// Stand-in for Paper's org.bukkit.command.CommandSender (an Adventure audience, as in Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

/** Something that sends commands and receives messages. */
public interface CommandSender extends Audience {
    /** Sends a component message. */
    @Override void sendMessage(@NotNull Component message);

    /** The sender's name. */
    @NotNull String getName();

    /** Whether the sender holds the permission (ops hold all). */
    boolean hasPermission(@NotNull String permission);

    /** Whether the sender is an operator. */
    boolean isOp();

    /** Sets the operator flag. */
    void setOp(boolean value);
}
