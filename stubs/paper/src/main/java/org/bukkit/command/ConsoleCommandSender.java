// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
