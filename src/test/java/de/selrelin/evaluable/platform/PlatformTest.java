/*
 * Tests platform detection and the Bukkit and Folia schedulers on one stub server shared by the
 * whole class. Each task completes a future with where(), which reports whether the task ran on
 * the primary thread. await reads that future with a five-second timeout, so a task that never
 * runs fails the test instead of hanging it. Entity tasks take both a task and a retired callback,
 * and the tests check which one runs and on which thread.
 */
package de.selrelin.evaluable.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubhost.StubPlayer;
import stubhost.StubServer;

class PlatformTest {
    private static StubServer server;
    private static JavaPlugin plugin;

    @BeforeAll
    static void start() {
        server = StubServer.start();
        plugin = server.loadPlugin(new JavaPlugin() { }, "Demo", new File("target/evaluable-test"));
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    private static String where() {
        return Bukkit.isPrimaryThread() ? "main" : "async";
    }

    private static String await(final CompletableFuture<String> f) throws Exception {
        // A TimeoutException after five seconds fails the calling test.
        return f.get(5, TimeUnit.SECONDS);
    }

    @Test
    void e2DetectsTheHostAndRunsItsScheduler() throws Exception {
        final ServerPlatform platform = ServerPlatform.current();
        assertEquals("Paper", platform.name());
        assertEquals(new ServerVersion(1, 21, 4), platform.version());
        // The set must match exactly, so the stub host must report exactly these four capabilities
        // for Paper 1.21.4.
        assertEquals(java.util.Set.of(PlatformCapability.LIFECYCLE_COMMANDS, PlatformCapability.BRIGADIER_SYNC,
            PlatformCapability.ASYNC_CHAT_EVENT, PlatformCapability.PLAYER_PROFILE_API), platform.capabilities());
        final CompletableFuture<String> ran = new CompletableFuture<>();
        platform.scheduler().runSync(plugin, () -> ran.complete(where()));
        assertEquals("main", await(ran));
    }

    @Test
    void bothSchedulersRunSyncAsyncAndEntityTasks() throws Exception {
        final StubPlayer player = server.addPlayer("Sam");
        // Both schedulers are run against the same stub server and must give the same results; the
        // class name labels any failing assertion.
        for (final PlatformScheduler scheduler : new PlatformScheduler[] {PlatformScheduler.forBukkit(), PlatformScheduler.forFolia()}) {
            final CompletableFuture<String> sync = new CompletableFuture<>();
            final CompletableFuture<String> async = new CompletableFuture<>();
            final CompletableFuture<String> entity = new CompletableFuture<>();
            scheduler.runSync(plugin, () -> sync.complete(where()));
            scheduler.runAsync(plugin, () -> async.complete(where()));
            // The player is still online, so the task runs on the main thread and the retired
            // callback must not run.
            scheduler.runEntityTask(plugin, player, () -> entity.complete("task " + where()), () -> entity.complete("retired"));
            assertEquals("main", await(sync), scheduler.getClass().getSimpleName());
            assertEquals("async", await(async));
            assertEquals("task main", await(entity));
        }
        // The server is shared by the class, so the player is removed before other tests see it.
        server.removePlayer(player);
    }

    @Test
    void entityTaskRunsRetiredWhenTheEntityLeftBeforeItRan() throws Exception {
        for (final PlatformScheduler scheduler : new PlatformScheduler[] {PlatformScheduler.forBukkit(), PlatformScheduler.forFolia()}) {
            // A new player for each scheduler, because each pass removes it.
            final StubPlayer player = server.addPlayer("Gone");
            final CompletableFuture<String> entity = new CompletableFuture<>();
            // Scheduling and removal happen in one callSync, so the player is gone before the task
            // can run, and the retired callback runs instead, on the main thread.
            server.callSync(() -> {
                scheduler.runEntityTask(plugin, player, () -> entity.complete("task"), () -> entity.complete("retired " + where()));
                server.removePlayer(player);
                return null;
            });
            assertEquals("retired main", await(entity), scheduler.getClass().getSimpleName());
            // A player who quit before the task was scheduled.
            final CompletableFuture<String> quit = new CompletableFuture<>();
            // This time the player was removed before scheduling, and the retired callback must
            // still run on the main thread.
            scheduler.runEntityTask(plugin, player, () -> quit.complete("task"), () -> quit.complete("retired " + where()));
            assertEquals("retired main", await(quit), scheduler.getClass().getSimpleName());
        }
    }
}
