/*
 * Registers a command in the server's command map, settles clashes on its name and aliases by an
 * AliasCollisionPolicy, and later removes it again. register fetches the map by reflection, checks
 * the primary name and each alias, and hands every clash to handleCollision, which may throw,
 * drop, prefix or evict the other command. It then registers under the lowercased plugin name and
 * returns a RegisteredCommand listing the bound names and the clashes. unregister uses that record
 * to delete entries from SimpleCommandMap's knownCommands field, read by reflection. Each helper
 * fetches the map from the server again on every call.
 */
package de.selrelin.evaluable.command;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classic {@link CommandMap}-based registration strategy.
 *
 * <p>Command registration is performed directly against the server's
 * {@link CommandMap}, obtained reflectively through the server's
 * {@code getCommandMap()} method. Handles alias collisions according to the
 * supplied {@link AliasCollisionPolicy}.
 */
public final class SpigotCommandRegistrar implements CommandRegistrar {

    private static final Logger LOG = LoggerFactory.getLogger(SpigotCommandRegistrar.class);

    /** {@inheritDoc} */
    @Override
    public @NotNull String id() {
        return "spigot";
    }

    /** {@inheritDoc} */
    @Override
    public @NotNull RegisteredCommand register(
        @NotNull final Plugin plugin,
        @NotNull final Command command,
        @NotNull final AliasCollisionPolicy onCollision
    ) {
        final CommandMap map = commandMap();
        final List<RegisteredCommand.AliasCollision> collisions = new ArrayList<>();
        final List<String> bound = new ArrayList<>();

        final Command existingPrimary = map.getCommand(command.getName());
        // Re-registering the same instance is no clash. A throwaway list is passed, so a prefixed
        // or overridden primary name adds nothing to the bound aliases; the clash is still
        // recorded, FAIL_FAST still throws and OVERRIDE still evicts the other command.
        if (existingPrimary != null && existingPrimary != command) {
            handleCollision(plugin, command.getName(), existingPrimary, onCollision,
                new ArrayList<>(), collisions);
        }

        // Aliases that are free are kept, and clashing ones follow the policy. For example,
        // aliases ["a","b"] with "b" taken and PREFIX on plugin "MyPlugin" resolve to
        // ["a","myplugin:b"].
        final List<String> aliases  = new ArrayList<>(command.getAliases());
        final List<String> resolved = new ArrayList<>();
        for (final String alias : aliases) {
            final Command existing = map.getCommand(alias);
            if (existing != null && existing != command) {
                handleCollision(plugin, alias, existing, onCollision, resolved, collisions);
            } else {
                resolved.add(alias);
            }
        }
        // The aliases are replaced before map.register, so the map binds only the resolved names.
        command.setAliases(resolved);

        // The fallback prefix is the lowercased plugin name, matching the prefix used in
        // unregister and in PREFIX handling.
        // register returns false when the primary name stays with its owner; the aliases are bound
        // either way, so the name and the resolved aliases are all recorded.
        map.register(plugin.getName().toLowerCase(), command);
        // unregister relies on this list, so names left out of it stay in the map.
        bound.add(command.getName());
        bound.addAll(resolved);

        return new RegisteredCommand(
            plugin,
            command,
            command.getName(),
            List.copyOf(bound),
            List.copyOf(collisions)
        );
    }

    /** {@inheritDoc} */
    @Override
    public void unregister(@NotNull final RegisteredCommand reg) {
        final Map<String, Command> known = knownCommands();
        // If the field cannot be read, the method returns before command.unregister, so nothing is
        // detached.
        if (known == null) {
            return;
        }
        // Each bound alias is removed both plain and in its plugin-prefixed form, e.g. "foo" and
        // "myplugin:foo", only where it still maps to this command.
        final String prefix = reg.plugin().getName().toLowerCase() + ":";
        for (final String alias : reg.boundAliases()) {
            // The two-argument remove deletes a key only while it still points at this command, so
            // names another plugin has since taken are left alone.
            known.remove(alias.toLowerCase(Locale.ROOT), reg.command());
            known.remove(prefix + alias.toLowerCase(Locale.ROOT), reg.command());
        }
        reg.command().unregister(commandMap());
    }

    private static void handleCollision(
        @NotNull final Plugin plugin,
        @NotNull final String alias,
        @NotNull final Command existing,
        @NotNull final AliasCollisionPolicy policy,
        @NotNull final List<String> resolvedAliases,
        @NotNull final List<RegisteredCommand.AliasCollision> collisions
    ) {
        final String owner = ownerOf(existing);
        collisions.add(new RegisteredCommand.AliasCollision(alias, owner, policy));
        // DROP and the empty default branch both leave the alias out of resolvedAliases, so the
        // command goes without it. FAIL_FAST aborts the whole register call.
        switch (policy) {
            case FAIL_FAST -> throw new IllegalStateException(
                "Alias '" + alias + "' is already registered by " + owner);
            case DROP -> LOG.warn("Dropping alias '{}' — already owned by {} (plugin {})",
                alias, owner, plugin.getName());
            case PREFIX -> {
                // For example, plugin "MyPlugin" and alias "tp" give "myplugin:tp".
                final String prefixed = plugin.getName().toLowerCase() + ":" + alias;
                LOG.warn("Aliasing '{}' as '{}' — already owned by {}", alias, prefixed, owner);
                resolvedAliases.add(prefixed);
            }
            case OVERRIDE -> {
                // The plain key and the key prefixed with the owner's lowercased string form are
                // removed. The old command is then unregistered, and the alias passes to the new
                // command.
                final Map<String, Command> known = knownCommands();
                if (known != null) {
                    known.remove(alias);
                    final String prefixedAlias = owner.toLowerCase() + ":" + alias;
                    known.remove(prefixedAlias);
                }
                existing.unregister(commandMap());
                resolvedAliases.add(alias);
                LOG.info("Overriding '{}' — was owned by {}", alias, owner);
            }
            default -> { }
        }
    }

    private static @NotNull String ownerOf(@NotNull final Command cmd) {
        try {
            // Uses the public getPlugin method, which plugin-owned commands expose. A command
            // without it, or one that returns null, is reported as "<unknown>".
            final Method m = cmd.getClass().getMethod("getPlugin");
            final Object owner = m.invoke(cmd);
            return owner == null ? "<unknown>" : String.valueOf(owner);
        } catch (final ReflectiveOperationException ignored) {
            return "<unknown>";
        }
    }

    private static @NotNull CommandMap commandMap() {
        try {
            // If the server has no getCommandMap method, this throws IllegalStateException, and
            // any register or unregister call fails with it.
            final Method getter = Bukkit.getServer().getClass().getMethod("getCommandMap");
            return (CommandMap) getter.invoke(Bukkit.getServer());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Server does not expose getCommandMap()", e);
        }
    }

    private static Map<String, Command> knownCommands() {
        return extractKnownCommandsMap();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> extractKnownCommandsMap() {
        final java.lang.reflect.Field f = getKnownCommandsField();
        if (f == null) {
            return null;
        }
        try {
            final CommandMap map = commandMap();
            // If reflective access is denied, this returns null, which callers treat the same as a
            // missing field.
            if (!f.canAccess(map) && !f.trySetAccessible()) {
                return null;
            }
            return (Map<String, Command>) f.get(map);
        } catch (final ReflectiveOperationException e) {
            LOG.warn("Could not access knownCommands map for unregister", e);
            return null;
        }
    }

    private static java.lang.reflect.Field getKnownCommandsField() {
        try {
            // The field is looked up on SimpleCommandMap itself, so this works only when the
            // server's map extends that class. If the field is missing, this returns null.
            return org.bukkit.command.SimpleCommandMap.class.getDeclaredField("knownCommands");
        } catch (final NoSuchFieldException ignored) {
            return null;
        }
    }
}
