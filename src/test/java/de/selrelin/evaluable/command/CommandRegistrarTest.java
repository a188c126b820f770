/*
 * Tests the command registrars against a stub server. Each test builds plugin commands whose
 * executor counts its runs and registers them through a registrar under an alias collision policy.
 * It then checks the server's command map, the bound aliases, the reported collisions, dispatch
 * results and what is left after unregister. JUnit calls start before each test and stop after it,
 * so every test gets a fresh server with the plugins "Demo" and "Other", and registrations never
 * carry over.
 */
package de.selrelin.evaluable.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubhost.StubServer;

class CommandRegistrarTest {
    private StubServer server;
    private JavaPlugin demo;
    private JavaPlugin other;
    private CommandMap map;
    /**
     * Shared by every executor that command() builds; JUnit makes a new test instance per method,
     * so the count starts at zero in each test.
     */
    private final AtomicInteger runs = new AtomicInteger();

    @BeforeEach
    void start() {
        server = StubServer.start();
        demo = server.loadPlugin(new JavaPlugin() { }, "Demo", new File("target/evaluable-test"));
        other = server.loadPlugin(new JavaPlugin() { }, "Other", new File("target/evaluable-test"));
        map = server.getCommandMap();
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    /**
     * Subclasses PluginCommand anonymously so a command can be made for any owner plugin, with the
     * given aliases and a counting executor.
     */
    private PluginCommand command(final Plugin owner, final String name, final String... aliases) {
        final PluginCommand cmd = new PluginCommand(name, owner) { };
        cmd.setAliases(List.of(aliases));
        // The counter starts at zero, so incrementAndGet() > 0 is true; a dispatch that returns
        // true therefore also shows the executor ran.
        cmd.setExecutor((CommandSender s, org.bukkit.command.Command c, String l, String[] a) -> runs.incrementAndGet() > 0);
        return cmd;
    }

    @Test
    void e1RegistersRunsAndUnregistersOnEveryRegistrar() {
        // All three registrars run the same cycle of register, dispatch and unregister on a fresh
        // command each time.
        final List<CommandRegistrar> registrars = List.of(new SpigotCommandRegistrar(), new BrigadierSyncRegistrar(),
            new LifecycleCommandRegistrar(demo));
        for (final CommandRegistrar registrar : registrars) {
            // Read before registering so the sync count after unregister shows how many tree
            // rebuilds this registrar caused.
            final int syncs = server.syncCount();
            final PluginCommand cmd = command(demo, "bounty", "b");
            final RegisteredCommand reg = registrar.register(demo, cmd, AliasCollisionPolicy.FAIL_FAST);
            assertEquals(List.of("bounty", "b"), reg.boundAliases());
            // The alias is also reachable under the owner's lowercase name as prefix, "demo:b".
            assertSame(cmd, map.getCommand("demo:b"));
            // Dispatch goes through callSync and uses the alias plus an argument; true means the
            // command was found and its executor ran.
            assertEquals(true, server.callSync(() -> server.dispatchCommand(server.getConsoleSender(), "b x")));
            registrar.unregister(reg);
            // Both the plain and the prefixed forms must be gone, for the primary name and the
            // alias.
            for (final String name : List.of("bounty", "b", "demo:bounty", "demo:b")) assertNull(map.getCommand(name), name);
            assertFalse(cmd.isRegistered());
            // The Brigadier path rebuilds the tree after register and after unregister.
            assertEquals(registrar instanceof SpigotCommandRegistrar ? syncs : syncs + 2, server.syncCount(), registrar.id());
        }
        // One dispatch per registrar, so three registrars give 3 runs.
        assertEquals(3, runs.get());
    }

    @Test
    void namesWithCapitalsAreGoneAfterUnregister() {
        final SpigotCommandRegistrar registrar = new SpigotCommandRegistrar();
        // The primary name has a capital letter, so the lookups below use the lowercase forms.
        final RegisteredCommand reg = registrar.register(demo, command(demo, "Rank", "rk"), AliasCollisionPolicy.FAIL_FAST);
        registrar.unregister(reg);
        for (final String name : List.of("rank", "rk", "demo:rank", "demo:rk")) assertNull(map.getCommand(name), name);
        // False means no command matched "rank" any more.
        assertEquals(false, server.callSync(() -> server.dispatchCommand(server.getConsoleSender(), "rank up")));
    }

    @Test
    void collisionPolicies() {
        // "Other" owns the alias "t" before any Demo command tries it, and each policy below is
        // tested against that.
        final PluginCommand theirs = command(other, "theirs", "t");
        map.register("other", theirs);
        final SpigotCommandRegistrar registrar = new SpigotCommandRegistrar();

        // FAIL_FAST throws and binds nothing, not even the free primary name "mine".
        assertThrows(IllegalStateException.class,
            () -> registrar.register(demo, command(demo, "mine", "t"), AliasCollisionPolicy.FAIL_FAST));
        assertNull(map.getCommand("mine"));

        // DROP binds only the primary name and records the collision with the owning plugin's
        // name, "Other"; "t" stays with its owner.
        final RegisteredCommand dropped = registrar.register(demo, command(demo, "one", "t"), AliasCollisionPolicy.DROP);
        assertEquals(List.of("one"), dropped.boundAliases());
        assertEquals(List.of(new RegisteredCommand.AliasCollision("t", "Other", AliasCollisionPolicy.DROP)), dropped.collisions());
        assertSame(theirs, map.getCommand("t"));

        final PluginCommand two = command(demo, "two", "t");
        // PREFIX binds "demo:t" in place of "t" and lists that prefixed form among the bound
        // aliases.
        final RegisteredCommand prefixed = registrar.register(demo, two, AliasCollisionPolicy.PREFIX);
        assertEquals(List.of("two", "demo:t"), prefixed.boundAliases());
        assertSame(two, map.getCommand("demo:t"));
        assertSame(theirs, map.getCommand("t"));
        // Removed so that only "Other" holds "t" when OVERRIDE is tried.
        registrar.unregister(prefixed);
        assertNull(map.getCommand("demo:t"));

        final PluginCommand three = command(demo, "three", "t");
        // OVERRIDE takes "t" for this command and removes the old owner completely: "other:t" is
        // gone and theirs is no longer registered.
        final RegisteredCommand overridden = registrar.register(demo, three, AliasCollisionPolicy.OVERRIDE);
        assertEquals(List.of("three", "t"), overridden.boundAliases());
        assertSame(three, map.getCommand("t"));
        assertNull(map.getCommand("other:t"));
        assertFalse(theirs.isRegistered());
    }

    @Test
    void takenPrimaryNameIsReportedAndKeepsItsOwner() {
        final PluginCommand theirs = command(other, "shared");
        map.register("other", theirs);
        final SpigotCommandRegistrar registrar = new SpigotCommandRegistrar();
        // Under DROP a taken primary name is still listed as bound, although the map keeps the
        // other plugin's command for it.
        final RegisteredCommand reg = registrar.register(demo, command(demo, "shared", "s"), AliasCollisionPolicy.DROP);
        assertEquals(List.of("shared", "s"), reg.boundAliases());
        assertEquals("shared", reg.collisions().get(0).alias());
        assertSame(theirs, map.getCommand("shared"));
        // Unregistering removes only what this registration bound: the owner keeps the name, "s" goes.
        registrar.unregister(reg);
        assertSame(theirs, map.getCommand("shared"));
        assertNull(map.getCommand("s"));
    }
}
