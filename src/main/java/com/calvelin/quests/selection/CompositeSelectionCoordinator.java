/*
 * Runs per-player interactive sessions in which a player picks branches of composite or choice
 * requirement and reward trees before an action runs. prepare inspects the requirement and reward
 * on the player's entity thread with empty plans. Only when the requirement is met and either tree
 * still needs a choice does it register a session under a random token, schedule its timeout and
 * prompt the player. The GUI then calls snapshot, toggle and confirm with that token, and each
 * call re-inspects the stored plans. The session's result future completes on a successful
 * confirm, or fails on cancel, menu close, disconnect, close or timeout. The sessions map holds at
 * most one session per player, and each session's plans and refresh flag are guarded by
 * synchronizing on that session.
 */
package com.calvelin.quests.selection;

import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.RequirementResolution;
import com.calvelin.rplatform.requirement.RequirementService;
import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardService;
import com.calvelin.rplatform.reward.impl.ChoiceReward;
import com.calvelin.rplatform.reward.impl.CompositeReward;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;
import com.calvelin.rplatform.selection.SelectionKind;
import com.calvelin.rplatform.selection.SelectionNode;
import com.calvelin.rplatform.selection.SelectionPath;
import com.calvelin.rplatform.selection.SelectionPlan;
import com.calvelin.rplatform.selection.SelectionSpec;
import com.calvelin.rplatform.selection.SelectionValidationException;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns concrete player-facing composite requirement and reward selection sessions.
 */
public final class CompositeSelectionCoordinator implements AutoCloseable {

    /**
     * Five minutes is 300 seconds, and at 20 ticks per second that gives 6000 ticks.
     */
    public static final long DEFAULT_TIMEOUT_TICKS = Duration.ofMinutes(5L).toSeconds() * 20L;

    private final PlatformScheduler scheduler;
    private final RequirementService requirements;
    private final RewardService rewards;
    private final JExLogger logger;
    /**
     * A null result is treated everywhere as the player being offline.
     */
    private final Function<UUID, Player> playerResolver;
    private final long timeoutTicks;
    /**
     * Removals always use remove(key, session), so a session already replaced or removed by
     * another path is never removed twice or mistaken for a newer one.
     */
    private final Map<UUID, PendingSession> sessions = new ConcurrentHashMap<>();
    /**
     * Defaults to a no-op and is volatile, so a handler set from any thread is seen by the thread
     * that opens a session; it receives the player and the new session token.
     */
    private volatile BiConsumer<Player, UUID> promptHandler = (player, token) -> { };

    public CompositeSelectionCoordinator(
        final @NotNull PlatformScheduler scheduler,
        final @NotNull RequirementService requirements,
        final @NotNull RewardService rewards,
        final @NotNull JExLogger logger,
        final @NotNull Function<UUID, Player> playerResolver
    ) {
        this(scheduler, requirements, rewards, logger, playerResolver, DEFAULT_TIMEOUT_TICKS);
    }

    public CompositeSelectionCoordinator(
        final @NotNull PlatformScheduler scheduler,
        final @NotNull RequirementService requirements,
        final @NotNull RewardService rewards,
        final @NotNull JExLogger logger,
        final @NotNull Function<UUID, Player> playerResolver,
        final long timeoutTicks
    ) {
        // Zero or negative timeouts are rejected before any field is set.
        if (timeoutTicks < 1L) {
            throw new IllegalArgumentException("timeoutTicks must be positive");
        }
        this.scheduler = scheduler;
        this.requirements = requirements;
        this.rewards = rewards;
        this.logger = logger;
        this.playerResolver = playerResolver;
        this.timeoutTicks = timeoutTicks;
    }

    /**
     * Read once per session when it is opened, so sessions that were already prompted are not
     * prompted again.
     */
    public void setPromptHandler(final @NotNull BiConsumer<Player, UUID> promptHandler) {
        this.promptHandler = promptHandler;
    }

    /**
     * Resolves without opening a session when the requirement is unmet or nothing needs choosing;
     * otherwise the returned future completes only when the session ends.
     */
    public @NotNull CompletableFuture<ActionSelection> prepare(
        final @NotNull UUID playerId,
        final @Nullable AbstractRequirement requirement,
        final @Nullable AbstractReward reward
    ) {
        return inspect(playerId, requirement, reward, SelectionPlan.empty(), SelectionPlan.empty())
            .thenCompose(inspection -> {
                // An unmet requirement returns requirementMet false with the empty plans and no
                // session, as does a tree with nothing to choose.
                if (!inspection.requirementMet() || !inspection.requiresSelection()) {
                    return CompletableFuture.completedFuture(inspection.toActionSelection());
                }
                final PendingSession session = new PendingSession(UUID.randomUUID(), playerId, requirement, reward);
                // putIfAbsent is atomic, so a second prepare for the same player fails instead of
                // replacing the live session.
                final PendingSession existing = sessions.putIfAbsent(playerId, session);
                if (existing != null) {
                    return CompletableFuture.failedFuture(
                        new SelectionValidationException("Player already has a selection in progress"));
                }
                // The timeout is scheduled only after registration succeeds; expire checks the
                // token, so it cannot end a later session for the same player.
                session.timeout = scheduler.runDelayed(() -> expire(playerId, session.token), timeoutTicks);
                final Player player = playerResolver.apply(playerId);
                // If the player left during inspection, cancel fails the session result with a
                // CancellationException, which the caller receives.
                if (player == null) {
                    cancel(playerId, session.token, "Player went offline");
                } else {
                    promptHandler.accept(player, session.token);
                }
                // Returns the session's own future, which finish, cancel or expire completes
                // exactly once.
                return session.result;
            });
    }

    /**
     * requireSession throws synchronously for a stale token, not as a failed future; the plans are
     * copied under the lock so the asynchronous inspection runs without holding the monitor.
     */
    public @NotNull CompletableFuture<SessionSnapshot> snapshot(
        final @NotNull UUID playerId,
        final @NotNull UUID token
    ) {
        final PendingSession session = requireSession(playerId, token);
        final SelectionPlan requirementPlan;
        final SelectionPlan rewardPlan;
        synchronized (session) {
            requirementPlan = session.requirementPlan;
            rewardPlan = session.rewardPlan;
        }
        // If the stored requirement plan no longer validates, it is cleared and the snapshot
        // reflects the empty plan.
        return inspectRecoveringRequirementSelection(session, requirementPlan, rewardPlan)
            .thenApply(inspection -> toSnapshot(session, inspection));
    }

    public @NotNull CompletableFuture<SessionSnapshot> toggle(
        final @NotNull UUID playerId,
        final @NotNull UUID token,
        final @NotNull Domain domain,
        final @NotNull SelectionPath path,
        final int optionIndex
    ) {
        // Looked up before any async work so a stale token throws immediately.
        final PendingSession session = requireSession(playerId, token);
        return snapshot(playerId, token).thenCompose(before -> {
            final SelectionNode node = before.node(domain, path);
            if (node == null) {
                return CompletableFuture.failedFuture(
                    new SelectionValidationException("Unknown selection path " + path));
            }
            // Candidates come from the spec just computed, so an option that has become ineligible
            // since the GUI rendered is rejected.
            if (!node.candidates().contains(optionIndex)) {
                return CompletableFuture.failedFuture(
                    new SelectionValidationException("Option is not currently eligible"));
            }
            // The plan is re-read under the lock rather than taken from the snapshot, so the
            // toggle applies to the latest stored plan.
            synchronized (session) {
                final SelectionPlan current = domain == Domain.REQUIREMENT
                    ? session.requirementPlan
                    : session.rewardPlan;
                // May throw SelectionValidationException when a multi-select group is full; thrown
                // inside thenCompose, it becomes a failed returned future and leaves the plan
                // unchanged.
                final SelectionPlan changed = toggle(current, node, optionIndex);
                if (domain == Domain.REQUIREMENT) {
                    session.requirementPlan = changed;
                } else {
                    session.rewardPlan = changed;
                }
            }
            // The second snapshot shows the new plan and the candidates derived from it.
            return snapshot(playerId, token);
        });
    }

    /**
     * True means the session finished, including when the requirement is no longer met; false
     * means something still needs choosing and the session stays open.
     */
    public @NotNull CompletableFuture<Boolean> confirm(
        final @NotNull UUID playerId,
        final @NotNull UUID token
    ) {
        final PendingSession session = requireSession(playerId, token);
        final SelectionPlan requirementPlan;
        final SelectionPlan rewardPlan;
        synchronized (session) {
            requirementPlan = session.requirementPlan;
            rewardPlan = session.rewardPlan;
        }
        return inspectRecoveringRequirementSelection(session, requirementPlan, rewardPlan)
            .thenApply(inspection -> completeConfirmation(session, inspection));
    }

    /**
     * Returns false when there is no session, the token differs, or another path removed the
     * session first; only the caller whose remove succeeds fails the result.
     */
    public boolean cancel(
        final @NotNull UUID playerId,
        final @NotNull UUID token,
        final @NotNull String reason
    ) {
        final PendingSession session = sessions.get(playerId);
        if (session == null || !session.token.equals(token) || !sessions.remove(playerId, session)) {
            return false;
        }
        // Cancelling the timeout keeps expire from running later for this session.
        session.timeout.cancel();
        session.result.completeExceptionally(new CancellationException(reason));
        return true;
    }

    /**
     * Called before the GUI is reopened, so the close event of the old view is not taken as the
     * player closing the menu; viewOpened clears the flag afterwards.
     */
    public void beginViewRefresh(final @NotNull UUID playerId, final @NotNull UUID token) {
        final PendingSession session = requireSession(playerId, token);
        synchronized (session) {
            session.refreshingView = true;
        }
    }

    /**
     * Unlike beginViewRefresh, a stale token is ignored silently.
     */
    public void viewOpened(final @NotNull UUID playerId, final @NotNull UUID token) {
        final PendingSession session = sessions.get(playerId);
        if (session == null || !session.token.equals(token)) {
            return;
        }
        synchronized (session) {
            session.refreshingView = false;
        }
    }

    /**
     * Closing the menu cancels the session unless a refresh is in progress.
     */
    public void viewClosed(final @NotNull UUID playerId, final @NotNull UUID token) {
        final PendingSession session = sessions.get(playerId);
        if (session == null || !session.token.equals(token)) {
            return;
        }
        synchronized (session) {
            if (session.refreshingView) {
                return;
            }
        }
        cancel(playerId, token, "Selection menu closed");
    }

    /**
     * Uses the live session's own token, so any current session for the player is cancelled.
     */
    public void playerDisconnected(final @NotNull UUID playerId) {
        final PendingSession session = sessions.get(playerId);
        if (session != null) {
            cancel(playerId, session.token, "Player disconnected");
        }
    }

    /**
     * Runs the reward grant on the player's entity thread and flattens the future it returns; no
     * session is needed, and an offline player fails with SelectionValidationException.
     */
    public @NotNull CompletableFuture<Boolean> grant(
        final @NotNull UUID playerId,
        final @NotNull AbstractReward reward,
        final @NotNull SelectionPlan selection
    ) {
        return withPlayer(playerId, player -> rewards.grant(player, reward, selection)).thenCompose(Function.identity());
    }

    public boolean hasPendingSession(final @NotNull UUID playerId) {
        return sessions.containsKey(playerId);
    }

    @Override
    public void close() {
        // Iterates over a copy because cancel removes entries; each open session's result fails
        // with a CancellationException.
        for (final PendingSession session : List.copyOf(sessions.values())) {
            cancel(session.playerId, session.token, "Selection coordinator stopped");
        }
    }

    /**
     * When the requirement involves currencies, balances are fetched in one entity hop and passed
     * into a second hop that does the inspection.
     */
    private @NotNull CompletableFuture<Inspection> inspect(
        final @NotNull UUID playerId,
        final @Nullable AbstractRequirement requirement,
        final @Nullable AbstractReward reward,
        final @NotNull SelectionPlan requirementPlan,
        final @NotNull SelectionPlan rewardPlan
    ) {
        // A null requirement involves no currencies, so it goes straight to inspection.
        final Set<String> currencies = requirement == null ? Set.of()
            : CurrencyRequirementSnapshot.currencies(requirement);
        if (currencies.isEmpty()) {
            return inspectOnEntity(playerId, requirement, reward, requirementPlan, rewardPlan, null);
        }
        // fetch itself returns a future, so thenCompose(identity) flattens the nested future
        // before inspection.
        return withPlayer(playerId, player -> CurrencyRequirementSnapshot.fetch(player, currencies))
            .thenCompose(Function.identity())
            .thenCompose(balances -> inspectOnEntity(
                playerId, requirement, reward, requirementPlan, rewardPlan, balances));
    }

    /**
     * Runs on the player's entity thread; a null requirement counts as met with value 1.0 and
     * nothing to choose.
     */
    private @NotNull CompletableFuture<Inspection> inspectOnEntity(
        final @NotNull UUID playerId,
        final @Nullable AbstractRequirement requirement,
        final @Nullable AbstractReward reward,
        final @NotNull SelectionPlan requirementPlan,
        final @NotNull SelectionPlan rewardPlan,
        final @Nullable Map<String, Optional<BigDecimal>> balances
    ) {
        return withPlayer(playerId, player -> {
            final RequirementResolution resolution = requirement == null
                ? new RequirementResolution(true, 1.0D, SelectionSpec.empty())
                : balances == null
                    ? requirements.resolve(player, requirement, requirementPlan)
                    : requirements.resolve(
                        player,
                        requirement,
                        requirementPlan,
                        CurrencyRequirementSnapshot.evaluateWith(requirement, balances));
            // A null reward yields an empty spec, so it never forces a selection.
            final SelectionSpec rewardSpec = reward == null
                ? SelectionSpec.empty()
                : rewards.selectionSpec(reward, rewardPlan);
            // The plans used are kept with the result, so toActionSelection reports exactly what
            // was inspected.
            return new Inspection(resolution.met(), resolution.selectionSpec(), rewardSpec, requirementPlan, rewardPlan);
        });
    }

    /**
     * On a SelectionValidationException, the stored requirement plan is cleared and inspection
     * retried with an empty requirement plan, leaving the reward plan as it was; other failures
     * propagate unwrapped.
     */
    private @NotNull CompletableFuture<Inspection> inspectRecoveringRequirementSelection(
        final @NotNull PendingSession session,
        final @NotNull SelectionPlan requirementPlan,
        final @NotNull SelectionPlan rewardPlan
    ) {
        // handle returns a future in both branches, and the trailing thenCompose(identity)
        // flattens it.
        return inspect(session.playerId, session.requirement, session.reward, requirementPlan, rewardPlan)
            .handle((inspection, error) -> {
                if (error == null) {
                    return CompletableFuture.completedFuture(inspection);
                }
                // Errors reaching handle may arrive wrapped in CompletionException, so the cause
                // is unwrapped before the type check.
                final Throwable cause = unwrap(error);
                if (!(cause instanceof SelectionValidationException)) {
                    return CompletableFuture.<Inspection>failedFuture(cause);
                }
                // Clearing the stored plan makes later snapshot and confirm calls also start from
                // an empty requirement plan.
                synchronized (session) {
                    session.requirementPlan = SelectionPlan.empty();
                }
                // An offline player also raises SelectionValidationException, so this retry then
                // fails the same way.
                return inspect(
                    session.playerId, session.requirement, session.reward, SelectionPlan.empty(), rewardPlan);
            })
            .thenCompose(Function.identity());
    }

    /**
     * Returns true even when finish finds the session already removed, since the session is over
     * either way.
     */
    private boolean completeConfirmation(
        final @NotNull PendingSession session,
        final @NotNull Inspection inspection
    ) {
        if (!inspection.requirementMet()) {
            finish(session, inspection.toActionSelection());
            return true;
        }
        if (inspection.requiresSelection()) {
            return false;
        }
        finish(session, inspection.toActionSelection());
        return true;
    }

    /**
     * Peels nested CompletionException or ExecutionException layers and stops at a wrapper with no
     * cause.
     */
    private static @NotNull Throwable unwrap(final @NotNull Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
            && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Two hops: the global scheduler resolves the player, then the player's entity scheduler runs
     * the action; a RuntimeException from the action fails the future instead of being lost on the
     * scheduler.
     */
    private <T> @NotNull CompletableFuture<T> withPlayer(
        final @NotNull UUID playerId,
        final @NotNull Function<Player, T> action
    ) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        scheduler.runGlobal(() -> {
            final Player player = playerResolver.apply(playerId);
            if (player == null) {
                future.completeExceptionally(new SelectionValidationException("Player must be online"));
                return;
            }
            scheduler.runAtEntity(player, () -> {
                try {
                    future.complete(action.apply(player));
                } catch (final RuntimeException exception) {
                    future.completeExceptionally(exception);
                }
            });
        });
        return future;
    }

    /**
     * Requirement options are listed before reward options; ready uses the same condition confirm
     * uses to finish with the chosen plans.
     */
    private @NotNull SessionSnapshot toSnapshot(
        final @NotNull PendingSession session,
        final @NotNull Inspection inspection
    ) {
        final List<SelectionOption> options = new ArrayList<>();
        for (final SelectionNode node : inspection.requirementSpec().nodes()) {
            addRequirementOptions(options, session.requirement, node);
        }
        for (final SelectionNode node : inspection.rewardSpec().nodes()) {
            addRewardOptions(options, session.reward, node);
        }
        return new SessionSnapshot(
            session.token,
            inspection.requirementMet(),
            !inspection.requiresSelection() && inspection.requirementMet(),
            inspection.requirementSpec(),
            inspection.rewardSpec(),
            options);
    }

    /**
     * Adds one option per child of the branch at the node's path; eligibility comes from the
     * node's candidates. A path that does not lead to a composite or choice throws inside
     * thenApply, failing the snapshot.
     */
    private static void addRequirementOptions(
        final @NotNull List<SelectionOption> target,
        final @Nullable AbstractRequirement root,
        final @NotNull SelectionNode node
    ) {
        if (root == null) {
            return;
        }
        final AbstractRequirement branch = requirementAt(root, node.path());
        final List<AbstractRequirement> children = requirementChildren(branch);
        for (int index = 0; index < children.size(); index++) {
            target.add(new SelectionOption(
                Domain.REQUIREMENT,
                node.path(),
                node.kind(),
                node.requiredSelections(),
                index,
                node.candidates().contains(index),
                node.selected().contains(index),
                children.get(index),
                null));
        }
    }

    /**
     * Reward options are always marked eligible; toggle still checks the node's candidates.
     */
    private static void addRewardOptions(
        final @NotNull List<SelectionOption> target,
        final @Nullable AbstractReward root,
        final @NotNull SelectionNode node
    ) {
        if (root == null) {
            return;
        }
        final AbstractReward branch = rewardAt(root, node.path());
        final List<AbstractReward> children = rewardChildren(branch);
        for (int index = 0; index < children.size(); index++) {
            target.add(new SelectionOption(
                Domain.REWARD,
                node.path(),
                node.kind(),
                node.requiredSelections(),
                index,
                true,
                node.selected().contains(index),
                null,
                children.get(index)));
        }
    }

    /**
     * Each path segment is a child index from the root; for example, segments [1, 0] select the
     * second child's first child, and an empty path returns the root itself.
     */
    private static @NotNull AbstractRequirement requirementAt(
        final @NotNull AbstractRequirement root,
        final @NotNull SelectionPath path
    ) {
        AbstractRequirement current = root;
        for (final int index : path.segments()) {
            current = requirementChildren(current).get(index);
        }
        return current;
    }

    /**
     * Follows the same walk as requirementAt, but over reward children.
     */
    private static @NotNull AbstractReward rewardAt(
        final @NotNull AbstractReward root,
        final @NotNull SelectionPath path
    ) {
        AbstractReward current = root;
        for (final int index : path.segments()) {
            current = rewardChildren(current).get(index);
        }
        return current;
    }

    /**
     * Only composite and choice requirements have children; any other type at a path is a
     * validation failure.
     */
    private static @NotNull List<AbstractRequirement> requirementChildren(
        final @NotNull AbstractRequirement requirement
    ) {
        if (requirement instanceof CompositeRequirement composite) {
            return composite.children();
        }
        if (requirement instanceof ChoiceRequirement choice) {
            return choice.children();
        }
        throw new SelectionValidationException("Requirement at path is not selectable");
    }

    private static @NotNull List<AbstractReward> rewardChildren(final @NotNull AbstractReward reward) {
        if (reward instanceof CompositeReward composite) {
            return composite.children();
        }
        if (reward instanceof ChoiceReward choice) {
            return choice.children();
        }
        throw new SelectionValidationException("Reward at path is not selectable");
    }

    /**
     * Works on copies, so the passed plan is never changed. With one required selection, selected
     * {0} and option 2 gives {2}. With two required, {0, 1} and option 3 throws, while option 1
     * gives {0}.
     */
    private static @NotNull SelectionPlan toggle(
        final @NotNull SelectionPlan plan,
        final @NotNull SelectionNode node,
        final int optionIndex
    ) {
        final Map<SelectionPath, Set<Integer>> selections = new LinkedHashMap<>(plan.selections());
        final Set<Integer> selected = new LinkedHashSet<>(plan.selectedAt(node.path()));
        // A successful remove means the option was already chosen, so the toggle deselects it.
        if (!selected.remove(optionIndex)) {
            if (selected.size() >= node.requiredSelections()) {
                // Only single-choice groups swap the old choice for the new one; larger groups
                // must be deselected first.
                if (node.requiredSelections() != 1) {
                    throw new SelectionValidationException(
                        "Choose no more than " + node.requiredSelections() + " options");
                }
                selected.clear();
            }
            selected.add(optionIndex);
        }
        // An emptied set is still stored for the path.
        selections.put(node.path(), selected);
        // Choices nested below this node are dropped, because they belonged to the previous branch
        // choice; toggling at [0] drops [0, 1] but keeps [1].
        selections.keySet().removeIf(path -> isDescendant(path, node.path()));
        return new SelectionPlan(selections);
    }

    /**
     * Strictly longer and sharing the parent's prefix: [0, 2] is under [0], while [0] and [1, 0]
     * are not.
     */
    private static boolean isDescendant(
        final @NotNull SelectionPath candidate,
        final @NotNull SelectionPath parent
    ) {
        if (candidate.segments().size() <= parent.segments().size()) {
            return false;
        }
        return candidate.segments().subList(0, parent.segments().size()).equals(parent.segments());
    }

    /**
     * Throws rather than returning null, so public callers fail fast on an ended or replaced
     * session.
     */
    private @NotNull PendingSession requireSession(final @NotNull UUID playerId, final @NotNull UUID token) {
        final PendingSession session = sessions.get(playerId);
        if (session == null || !session.token.equals(token)) {
            throw new SelectionValidationException("Selection session is no longer active");
        }
        return session;
    }

    /**
     * If cancel or expire already removed the session, this does nothing, so the result is never
     * completed twice.
     */
    private void finish(final @NotNull PendingSession session, final @NotNull ActionSelection result) {
        if (!sessions.remove(session.playerId, session)) {
            return;
        }
        session.timeout.cancel();
        session.result.complete(result);
    }

    /**
     * The token check keeps a late timer from ending a newer session for the same player; the
     * message is logged only when this call removed the session.
     */
    private void expire(final @NotNull UUID playerId, final @NotNull UUID token) {
        final PendingSession session = sessions.get(playerId);
        if (session != null && session.token.equals(token) && sessions.remove(playerId, session)) {
            session.result.completeExceptionally(new TimeoutException("Selection timed out"));
            logger.info("Selection session {} for player {} timed out", token, playerId);
        }
    }

    /**
     * Identifies whether a selected node belongs to a requirement or a reward tree.
     */
    public enum Domain {
        REQUIREMENT,
        REWARD
    }

    /**
     * Represents selection data supplied to the existing action execution path.
     *
     * @param requirementMet whether every requirement predicate was satisfied
     * @param requirementPlan chosen requirement branches
     * @param rewardPlan chosen reward branches
     */
    public record ActionSelection(
        boolean requirementMet,
        @NotNull SelectionPlan requirementPlan,
        @NotNull SelectionPlan rewardPlan
    ) {
    }

    /**
     * Flat presentation option produced from derived selection metadata.
     *
     * @param domain source domain
     * @param path selection group path
     * @param kind requirement or reward selection kind
     * @param requiredSelections number of selections the group takes
     * @param optionIndex child option index within the group
     * @param eligible whether the child is currently eligible
     * @param selected whether the child is currently selected
     * @param requirement represented requirement option when applicable
     * @param reward represented reward option when applicable
     */
    public record SelectionOption(
        @NotNull Domain domain,
        @NotNull SelectionPath path,
        @NotNull SelectionKind kind,
        int requiredSelections,
        int optionIndex,
        boolean eligible,
        boolean selected,
        @Nullable AbstractRequirement requirement,
        @Nullable AbstractReward reward
    ) {
    }

    /**
     * Immutable view of an active session for GUI rendering.
     */
    public record SessionSnapshot(
        @NotNull UUID token,
        boolean requirementMet,
        boolean ready,
        @NotNull SelectionSpec requirementSpec,
        @NotNull SelectionSpec rewardSpec,
        @NotNull List<SelectionOption> options
    ) {

        /**
         * Copies the options into an unmodifiable list, so later changes to the caller's list do
         * not alter the snapshot.
         */
        public SessionSnapshot {
            options = List.copyOf(options);
        }

        /**
         * Returns the first node in the chosen domain's spec with an equal path, or null when none
         * matches.
         */
        private @Nullable SelectionNode node(final @NotNull Domain domain, final @NotNull SelectionPath path) {
            final SelectionSpec spec = domain == Domain.REQUIREMENT ? requirementSpec : rewardSpec;
            return spec.nodes().stream().filter(candidate -> candidate.path().equals(path)).findFirst().orElse(null);
        }
    }

    /**
     * Holds one inspection outcome together with the plans it was computed from.
     */
    private record Inspection(
        boolean requirementMet,
        @NotNull SelectionSpec requirementSpec,
        @NotNull SelectionSpec rewardSpec,
        @NotNull SelectionPlan requirementPlan,
        @NotNull SelectionPlan rewardPlan
    ) {

        /**
         * A selection is needed while either tree still has an unresolved group.
         */
        private boolean requiresSelection() {
            return requirementSpec.requiresSelection() || rewardSpec.requiresSelection();
        }

        private @NotNull ActionSelection toActionSelection() {
            return new ActionSelection(requirementMet, requirementPlan, rewardPlan);
        }
    }

    /**
     * The plan fields and refreshingView are read and written only inside synchronized blocks on
     * the session; the token and result stay fixed for its lifetime.
     */
    private static final class PendingSession {

        private final UUID token;
        private final UUID playerId;
        private final @Nullable AbstractRequirement requirement;
        private final @Nullable AbstractReward reward;
        /**
         * Handed to the caller of prepare and completed by finish, cancel or expire.
         */
        private final CompletableFuture<ActionSelection> result = new CompletableFuture<>();
        private SelectionPlan requirementPlan = SelectionPlan.empty();
        private SelectionPlan rewardPlan = SelectionPlan.empty();
        /**
         * Starts as a no-op handle, so cancel or finish before prepare assigns the real timer is
         * harmless.
         */
        private TaskHandle timeout = TaskHandle.noop();
        /**
         * True between beginViewRefresh and viewOpened, while a close event must not cancel the
         * session.
         */
        private boolean refreshingView;

        private PendingSession(
            final UUID token,
            final UUID playerId,
            final @Nullable AbstractRequirement requirement,
            final @Nullable AbstractReward reward
        ) {
            this.token = token;
            this.playerId = playerId;
            this.requirement = requirement;
            this.reward = reward;
        }
    }
}
