/*
 * Runs selection sessions on the coordinator that the loaded plugin exposes, through prepare,
 * snapshot, toggle, confirm, cancel and grant. A test prepares a session for one player and waits
 * until the prompt handler stores that player's session token. Every later call on the session
 * passes that token, and each answer is a future read with a five-second limit. The server, plugin
 * and coordinator are started once and shared by all tests, while the prompt map and granted list
 * belong to each test instance. Flag and Give are leaf types whose outcome a test sets or records.
 */
package com.calvelin.quests.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.RDQPlugin;
import com.calvelin.quests.selection.CompositeSelectionCoordinator.ActionSelection;
import com.calvelin.quests.selection.CompositeSelectionCoordinator.Domain;
import com.calvelin.quests.selection.CompositeSelectionCoordinator.SessionSnapshot;
import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;
import com.calvelin.rplatform.requirement.RequirementService;
import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.requirement.impl.CurrencyRequirement;
import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardService;
import com.calvelin.rplatform.reward.impl.ChoiceReward;
import com.calvelin.rplatform.reward.impl.CompositeReward;
import com.calvelin.rplatform.selection.SelectionPath;
import com.calvelin.rplatform.selection.SelectionPlan;
import com.calvelin.rplatform.selection.SelectionValidationException;

import de.selrelin.economy.api.InMemoryEconomyProvider;
import de.selrelin.economy.api.EconomyProvider;
import de.selrelin.economy.api.JExEconomyAPI;
import de.selrelin.economy.api.MoneyPolicy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubServer;

/** T2: selection sessions on the coordinator RDQ creates, on the host stand-in. */
class CompositeSelectionCoordinatorTest {

    /**
     * Paths into a requirement or reward tree: ROOT is the top node, and FIRST and SECOND are the
     * top node's children at index 0 and 1.
     */
    private static final SelectionPath ROOT = new SelectionPath(List.of());
    private static final SelectionPath FIRST = new SelectionPath(List.of(0));
    private static final SelectionPath SECOND = new SelectionPath(List.of(1));

    /**
     * Static, so JUnit makes one directory for the whole class; the plugin's data folder is
     * created inside it.
     */
    @TempDir
    static Path folder;

    private static StubServer server;
    private static RDQ rdq;
    private static CompositeSelectionCoordinator coordinator;

    /**
     * Player id to session token, filled by the prompt handler and polled by token(...); the
     * concurrent type lets the coordinator's callback write while the test thread reads.
     */
    private final Map<UUID, UUID> prompts = new ConcurrentHashMap<>();
    /**
     * Names added by Give.grant in call order, so a test can check both which rewards ran and
     * their order.
     */
    private final List<String> granted = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startPlugin() {
        server = StubServer.start();
        // The data folder is "rdq" under the temp directory; quests() gives the RDQ instance whose
        // coordinator every test shares.
        rdq = ((RDQPlugin) server.loadPlugin(new File(folder.toFile(), "rdq"))).quests();
        coordinator = rdq.selectionCoordinator();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
        // Economy registration is global and one test registers providers, so it is cleared when
        // the class finishes.
        JExEconomyAPI.unregister();
    }

    @BeforeEach
    void capturePrompts() {
        // The coordinator is shared across tests, so the handler is replaced each time to send
        // tokens to this instance's map.
        coordinator.setPromptHandler((player, token) -> this.prompts.put(player.getUniqueId(), token));
    }

    @Test
    void sessionFromPrepareThroughToggleAndConfirmToGrant() throws Exception {
        final UUID id = server.addPlayer("t2").getUniqueId();
        // All of a met flag and a single-pick choice over flags met, unmet, met; the reward is a
        // fixed "base" plus a choice where two of a, b, c must be picked.
        final AbstractRequirement requirement = new CompositeRequirement(
            List.of(new Flag(true), new ChoiceRequirement(List.of(new Flag(true), new Flag(false), new Flag(true)), 1, true)),
            CompositeRequirement.Mode.ALL, 0);
        final AbstractReward reward = new CompositeReward(List.of(new Give("base"),
            new ChoiceReward(List.of(new Give("a"), new Give("b"), new Give("c")), 2)));
        // The future stays open until the session is confirmed, cancelled or ended, so it is kept
        // and read at the end.
        final CompletableFuture<ActionSelection> result = coordinator.prepare(id, requirement, reward);
        final UUID token = token(id);

        final SessionSnapshot snapshot = get(coordinator.snapshot(id, token));
        // Options list the requirement choice first (true, false, true, matching the flags) and
        // then the three reward options, which are all eligible.
        assertEquals(List.of(true, false, true, true, true, true),
            snapshot.options().stream().map(CompositeSelectionCoordinator.SelectionOption::eligible).toList());
        // Nothing has been picked yet, so the session is not ready.
        assertFalse(snapshot.ready());
        get(coordinator.toggle(id, token, Domain.REQUIREMENT, SECOND, 2));
        get(coordinator.toggle(id, token, Domain.REWARD, SECOND, 0));
        // By now the requirement choice has its third flag and the reward choice has a, one of the
        // two picks it needs; picking c next makes the snapshot ready.
        assertFalse(get(coordinator.confirm(id, token)), "one reward still to choose");
        assertTrue(get(coordinator.toggle(id, token, Domain.REWARD, SECOND, 2)).ready());
        assertTrue(get(coordinator.confirm(id, token)));

        // Both plans are keyed by SECOND because each choice is the second child of its composite.
        final ActionSelection selection = get(result);
        assertTrue(selection.requirementMet());
        assertEquals(Map.of(SECOND, Set.of(2)), selection.requirementPlan().selections());
        assertEquals(Map.of(SECOND, Set.of(0, 2)), selection.rewardPlan().selections());
        // A successful confirm closes the session.
        assertFalse(coordinator.hasPendingSession(id));
        // The composite grants its fixed leaf and then only the chosen children, so b is skipped
        // and the order is base, a, c.
        assertTrue(get(coordinator.grant(id, reward, selection.rewardPlan())));
        assertEquals(List.of("base", "a", "c"), this.granted);
    }

    @Test
    void nothingToChooseCompletesAtOnceAndCurrencyIsCheckedOnFetchedBalances() throws Exception {
        // Currency "coins" with scale 2; the player is given a balance of 100 before any check.
        final InMemoryEconomyProvider economy = new InMemoryEconomyProvider();
        economy.createCurrency("coins", new MoneyPolicy(2, RoundingMode.HALF_EVEN));
        JExEconomyAPI.register(economy);
        final Player player = server.addPlayer("payer");
        economy.depositExact(player, "coins", new BigDecimal("100"), UUID.randomUUID(), null).join();
        final UUID id = player.getUniqueId();

        // With nothing to choose, prepare completes without a prompt: 50 against 100 is met, and
        // 500 is not; a null reward is accepted.
        assertTrue(get(coordinator.prepare(id, coins(50), new Give("x"))).requirementMet());
        assertFalse(get(coordinator.prepare(id, coins(500), null)).requirementMet());
        assertFalse(coordinator.hasPendingSession(id));

        // The balance of 100 meets 100 but not 500 under GE, so the eligibility list is false,
        // true.
        final CompletableFuture<ActionSelection> result =
            coordinator.prepare(id, new ChoiceRequirement(List.of(coins(500), coins(100)), 1, true), null);
        final UUID token = token(id);
        assertEquals(List.of(false, true), get(coordinator.snapshot(id, token)).options().stream()
            .map(CompositeSelectionCoordinator.SelectionOption::eligible).toList());
        // Cancelling an open session returns true and fails its future with CancellationException.
        assertTrue(coordinator.cancel(id, token, "done"));
        ended(result, CancellationException.class);

        // A balance read that completes with no value (no account in that currency) is an unmet leaf.
        JExEconomyAPI.register((EconomyProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {EconomyProvider.class}, (proxy, method, args) -> method.getName().equals("getBalance")
                ? CompletableFuture.completedFuture(null) : method.invoke(economy, args)));
        // Any balance would meet coins(0), so the false here comes only from the balance reply
        // that has no value.
        assertFalse(get(coordinator.prepare(id, coins(0), null)).requirementMet());
    }

    @Test
    void refusalsLeaveTheSessionOpen() throws Exception {
        final UUID id = server.addPlayer("refused").getUniqueId();
        // Four flags with the third unmet... the second argument, 2, is the pick limit, as the
        // refused third toggle below shows.
        final AbstractRequirement requirement =
            new ChoiceRequirement(List.of(new Flag(true), new Flag(false), new Flag(true), new Flag(true)), 2, true);
        final CompletableFuture<ActionSelection> result = coordinator.prepare(id, requirement, null);
        final UUID token = token(id);

        // A player can hold only one pending session, so a second prepare is refused.
        refused(coordinator.prepare(id, requirement, null));
        // Index 7 does not exist at the root, index 1 is the unmet flag, and index 3 would be a
        // third pick.
        refused(coordinator.toggle(id, token, Domain.REQUIREMENT, new SelectionPath(List.of(7)), 0));
        refused(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 1));
        get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 0));
        get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 2));
        refused(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 3));
        // Only the two accepted picks, 0 and 2, remain.
        assertEquals(List.of(true, false, true, false), selected(get(coordinator.snapshot(id, token))));
        // Refused calls do not end the session, so the result future is still open.
        assertFalse(result.isDone());
        // Cancelled so the shared coordinator keeps no pending session for this player.
        coordinator.cancel(id, token, "done");
    }

    @Test
    void singleChoiceSwapsAndDropsDeeperChoices() throws Exception {
        final UUID id = server.addPlayer("swapper").getUniqueId();
        // A single-pick choice at the root between a nested single-pick choice and a flag.
        final AbstractRequirement requirement = new ChoiceRequirement(List.of(
            new ChoiceRequirement(List.of(new Flag(true), new Flag(true)), 1, true), new Flag(true)), 1, true);
        coordinator.prepare(id, requirement, null);
        final UUID token = token(id);

        get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 0));
        // A snapshot lists the nested options only under a selected option: root 0 and 1 first,
        // then the nested pair, where index 1 is now chosen.
        assertEquals(List.of(true, false, false, true), selected(get(coordinator.toggle(id, token, Domain.REQUIREMENT, FIRST, 1))));
        // Picking root 1 swaps out root 0, and the nested entries vanish from the list.
        assertEquals(List.of(false, true), selected(get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 1))));
        // Back to the first option: its nested choice starts empty again.
        assertEquals(List.of(true, false, false, false), selected(get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 0))));
        coordinator.cancel(id, token, "done");
    }

    @Test
    void invalidatedRequirementPlanIsDroppedAndRecovered() throws Exception {
        final UUID id = server.addPlayer("recover").getUniqueId();
        final Flag first = new Flag(true);
        coordinator.prepare(id, new ChoiceRequirement(List.of(first, new Flag(true)), 1, true), null);
        final UUID token = token(id);
        get(coordinator.toggle(id, token, Domain.REQUIREMENT, ROOT, 0));
        // The first flag becomes unmet after it was picked; the field is volatile so the
        // coordinator reads the new value.
        first.met = false;

        // The snapshot drops the pick that is no longer met and marks that option ineligible.
        final SessionSnapshot snapshot = get(coordinator.snapshot(id, token));
        assertEquals(List.of(false, false), selected(snapshot));
        assertEquals(List.of(false, true), snapshot.options().stream()
            .map(CompositeSelectionCoordinator.SelectionOption::eligible).toList());
        assertFalse(get(coordinator.confirm(id, token)), "the choice must be made again");
        coordinator.cancel(id, token, "done");
    }

    @Test
    void viewCloseEndsTheSessionUnlessARefreshIsFlagged() throws Exception {
        final UUID id = server.addPlayer("viewer").getUniqueId();
        final CompletableFuture<ActionSelection> result = coordinator.prepare(id, choice(), null);
        final UUID token = token(id);
        // Only the close that follows beginViewRefresh keeps the session; the close after
        // viewOpened has no refresh flagged and cancels it.
        coordinator.beginViewRefresh(id, token);
        coordinator.viewClosed(id, token);
        assertTrue(coordinator.hasPendingSession(id));
        coordinator.viewOpened(id, token);
        coordinator.viewClosed(id, token);
        ended(result, CancellationException.class);
        assertFalse(coordinator.hasPendingSession(id));
    }

    @Test
    void quitTimeoutAndCloseEndSessions() throws Exception {
        final Player quitter = server.addPlayer("quitter");
        final CompletableFuture<ActionSelection> quit = coordinator.prepare(quitter.getUniqueId(), choice(), null);
        // Waits for the prompt so the session is really open before the player leaves.
        token(quitter.getUniqueId());
        // Removing the player cancels their session.
        server.removePlayer(quitter);
        ended(quit, CancellationException.class);

        final UUID id = server.addPlayer("waiter").getUniqueId();
        // A separate coordinator built with a trailing 5L; its session, with no prompt handler or
        // action, ends with TimeoutException.
        final CompositeSelectionCoordinator quick = new CompositeSelectionCoordinator(rdq.platform().scheduler(),
            new RequirementService(), new RewardService(), rdq.logger(), Bukkit::getPlayer, 5L);
        ended(quick.prepare(id, choice(), null), TimeoutException.class);

        final CompositeSelectionCoordinator other = new CompositeSelectionCoordinator(rdq.platform().scheduler(),
            new RequirementService(), new RewardService(), rdq.logger(), Bukkit::getPlayer);
        // Without its own handler this coordinator would give no token to wait for.
        other.setPromptHandler((player, token) -> this.prompts.put(player.getUniqueId(), token));
        final CompletableFuture<ActionSelection> closed = other.prepare(id, choice(), null);
        token(id);
        // Closing the coordinator cancels its open sessions.
        other.close();
        ended(closed, CancellationException.class);
    }

    /**
     * A single-pick choice between two met flags, so prepare always leads to a prompt.
     */
    private static ChoiceRequirement choice() {
        return new ChoiceRequirement(List.of(new Flag(true), new Flag(true)), 1, true);
    }

    private static CurrencyRequirement coins(final double amount) {
        // Met when the player's balance in "coins" compares GE against the amount.
        return new CurrencyRequirement(amount, "coins", Comparator.GE, false);
    }

    private UUID token(final UUID id) {
        // Polls for up to 100 ticks, then fails with "no prompt" if no token arrived.
        for (int tick = 0; tick < 100 && !this.prompts.containsKey(id); tick++) {
            server.awaitTicks(1);
        }
        assertTrue(this.prompts.containsKey(id), "no prompt");
        return this.prompts.get(id);
    }

    private static List<Boolean> selected(final SessionSnapshot snapshot) {
        return snapshot.options().stream().map(CompositeSelectionCoordinator.SelectionOption::selected).toList();
    }

    private static <T> T get(final Future<T> future) throws Exception {
        // The five-second limit turns a hung future into a test failure instead of a stall.
        return future.get(5, TimeUnit.SECONDS);
    }

    private static void refused(final Future<?> future) {
        ended(future, SelectionValidationException.class);
    }

    private static void ended(final Future<?> future, final Class<? extends Throwable> cause) {
        // Futures wrap their failure in ExecutionException, so the cause is checked for the
        // expected type.
        final ExecutionException failure = assertThrows(ExecutionException.class, () -> get(future));
        assertInstanceOf(cause, failure.getCause());
    }

    /** Leaf requirement met while its flag is set. */
    private static final class Flag extends AbstractRequirement {

        private volatile boolean met;

        private Flag(final boolean met) {
            this.met = met;
        }

        @Override
        public boolean isMet(final @NotNull Player player) {
            return this.met;
        }
    }

    /** Leaf reward that records its grant. */
    private final class Give extends AbstractReward {

        private final String name;

        private Give(final String name) {
            this.name = name;
        }

        @Override
        public @NotNull CompletableFuture<Boolean> grant(final @NotNull Player player) {
            // An inner class so it can reach the test instance's granted list; every grant
            // succeeds at once.
            CompositeSelectionCoordinatorTest.this.granted.add(this.name);
            return CompletableFuture.completedFuture(true);
        }
    }
}
