package com.calvelin.quests.tablist;

import com.calvelin.quests.RDQ;
import com.calvelin.quests.database.entity.PlayerRank;
import com.calvelin.quests.database.entity.QuestsPlayer;
import com.calvelin.quests.database.entity.Rank;
import com.calvelin.quests.database.entity.RankTree;
import com.calvelin.quests.database.repository.PlayerRankRepository;
import com.calvelin.quests.database.repository.RankRepository;
import com.calvelin.quests.database.repository.RankTreeRepository;
import com.calvelin.quests.service.QuestsPlayerService;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages per-player tab-list display names showing the player's current
 * rank prefix/suffix from the configured rank tree.
 *
 * <p>The feature is opt-in via the {@code tablist:} section in the
 * plugin configuration.</p>
 *
 * <p>On join, the player's tab name is set. Rank promotions immediately
 * refresh the promoted player.</p>
 */
public final class RankTablistService {

	private static final MiniMessage MINI = MiniMessage.miniMessage();
	/**
	 * Rank order indices are clamped to this cap before the +1 shift, so sorted players get orders
	 * 1 through 100.
	 */
	private static final int SORT_MAX = 99;

	private final RDQ quests;
	private final JExLogger logger;
	private final PlatformScheduler scheduler;
	private final RankTreeRepository treeRepo;
	private final RankRepository rankRepo;
	private final PlayerRankRepository playerRankRepo;
	private final QuestsPlayerService playersService;
	private final Executor executor;
	private RankTablistConfig config;

	/** Pending async requests per player – guards against stale overwrites. */
	private final Map<UUID, Object> requests = new ConcurrentHashMap<>();
	private @Nullable TaskHandle initTask;

	public RankTablistService(
			final @NotNull RDQ quests,
			final @NotNull RankTreeRepository treeRepo,
			final @NotNull RankRepository rankRepo,
			final @NotNull PlayerRankRepository playerRankRepo,
			final @NotNull QuestsPlayerService playersService
	) {
		this.quests = quests;
		this.logger = quests.logger();
		this.scheduler = quests.platform().scheduler();
		this.treeRepo = treeRepo;
		this.rankRepo = rankRepo;
		this.playerRankRepo = playerRankRepo;
		this.playersService = playersService;
		this.executor = quests.platform().asyncExecutor();
		this.config = RankTablistConfig.DISABLED;
	}

	/**
	 * Loads the config and, if enabled, sets the tab name for all
	 * currently online players.
	 */
	public void start() {
		this.config = RankTablistConfig.load(this.quests.getPlugin().getConfig());

		if (!this.config.enabled()) {
			this.logger.info("Rank tablist display is disabled in config");
			return;
		}

		for (final var player : Bukkit.getOnlinePlayers()) {
			this.refreshPlayer(player);
		}

		this.logger.info("Rank tablist display enabled (tree={}, sorting={}, format={})",
				this.config.tree(), this.config.sorting(), this.config.format());
	}

	/**
	 * Cancels the init task and clears all pending requests.
	 * Player names are reset to default for all online players while the tab list is enabled.
	 */
	public void stop() {
		if (this.initTask != null) {
			// initTask is never assigned in this class, so this only matters if it is set
			// elsewhere.
			this.initTask.cancel();
			this.initTask = null;
		}
		for (final var player : Bukkit.getOnlinePlayers()) {
			// Restores each player's original list order and name before requests are cleared, so
			// nothing pending reapplies afterwards; a disabled config never touched them.
			if (this.config.enabled()) this.clearPlayer(player);
		}
		this.requests.clear();
	}

	/**
	 * Reloads the config and restarts the service.
	 */
	public void reload() {
		this.stop();
		this.start();
	}

	/**
	 * Current configuration snapshot.
	 *
	 * @return tablist config (never null)
	 */
	public @NotNull RankTablistConfig config() {
		return this.config;
	}

	// ── Tab name assignment ──────────────────────────────────────────────

	/**
	 * Refreshes the tab-list display name for a single player.
	 *
	 * <p>Resolves the player's rank in the configured tree on the async executor,
	 * builds the formatted tab name, and applies it on the player's
	 * region thread via {@link PlatformScheduler#runAtEntity}.</p>
	 *
	 * @param player    player to update
	 */
	public void refreshPlayer(final @NotNull Player player) {
		if (!this.config.enabled()) return;

		final var request = new Object();
		// Replacing the token invalidates any earlier in-flight refresh for this player, so the
		// last requested refresh wins even if an older one finishes later.
		this.requests.put(player.getUniqueId(), request);

		this.resolveRankAsync(player.getUniqueId())
				.thenAccept(rankInfo -> {
					if (rankInfo == null) {
						// Player has no rank row in the configured tree: apply the default tab format.
						this.scheduler.runAtEntity(player, () -> {
							// The identity check discards results overtaken by a newer refresh,
							// quit or stop; the online check covers players who left while
							// resolving.
							if (this.requests.get(player.getUniqueId()) == request && player.isOnline()) {
								this.applyDefaultFormat(player);
							}
						});
						return;
					}
					this.scheduler.runAtEntity(player, () -> {
						if (this.requests.get(player.getUniqueId()) == request && player.isOnline()) {
							this.applyToPlayer(player, rankInfo);
						}
					});
				})
				.exceptionally(ex -> {
					// Lookup failures are only logged; the player keeps whatever tab name they
					// already had.
					this.logger.warn("Failed to resolve rank for tablist ({}): {}", player.getName(), ex.getMessage());
					return null;
				});
	}

	/**
	 * Forgets pending requests and the stored list order for the given player.
	 *
	 * @param player player that quit
	 */
	public void handleQuit(final @NotNull Player player) {
		this.listOrders.remove(player.getUniqueId());
		this.requests.remove(player.getUniqueId());
	}

	// ── Internals ────────────────────────────────────────────────────────

	private record RankInfo(
			@NotNull String prefix,
			@NotNull String suffix,
			@NotNull String displayName,
			int orderIndex
	) {
	}

	private @NotNull CompletableFuture<@Nullable RankInfo> resolveRankAsync(
			final @NotNull UUID uuid
	) {
		return CompletableFuture.supplyAsync(() -> {
			final String treeId = this.resolveTreeId(uuid);
			if (treeId == null) return null;

			final Optional<RankTree> treeOpt = this.treeRepo.findByIdentifier(treeId);
			if (treeOpt.isEmpty()) return null;

			// join blocks the async executor thread, not the server thread, until the repository
			// returns.
			final Optional<PlayerRank> prOpt = this.playerRankRepo.findAsync(uuid, treeId).join();
			if (prOpt.isEmpty()) return null;

			final var rankId = prOpt.get().getCurrentRankIdentifier();
			final Optional<Rank> rankOpt = this.rankRepo.findByTreeAndIdentifier(treeOpt.get(), rankId);
			if (rankOpt.isEmpty()) return null;

			final Rank rank = rankOpt.get();
			final var prefix = rank.getPrefixKey() != null ? rank.getPrefixKey() : "";
			final var suffix = rank.getSuffixKey() != null ? rank.getSuffixKey() : "";
			// Ranks without a display name show their identifier for the {rank} placeholder.
			final var display = rank.getDisplayName() != null ? rank.getDisplayName() : rankId;
			return new RankInfo(prefix, suffix, display, rank.getOrderIndex());
		}, this.executor);
	}

	private @Nullable String resolveTreeId(final @NotNull UUID uuid) {
		final var configured = this.config.tree();
		if ("active".equalsIgnoreCase(configured)) {
			final Optional<QuestsPlayer> qpOpt = this.playersService.findAsync(uuid).join();
			if (qpOpt.isEmpty()) return null;
			// May return null when the player has no active tree, which leads to the default
			// format.
			return qpOpt.get().getActiveRankTree();
		}
		return configured;
	}

	private void applyToPlayer(
			final @NotNull Player player,
			final @NotNull RankInfo info
	) {
		// Plain text replacement happens before MiniMessage parsing, so tags inside prefix, suffix
		// or the player name are parsed as markup too.
		final var formatted = this.config.format()
				.replace("{prefix}", info.prefix())
				.replace("{suffix}", info.suffix())
				.replace("{rank}", info.displayName())
				.replace("{player}", player.getName());

		try {
			final Component displayComponent = MINI.deserialize(formatted);
			player.playerListName(displayComponent);
		} catch (final RuntimeException ex) {
			this.logger.warn("Failed to set tab name for {} (format error): {}", player.getName(), ex.getMessage());
		}

		if (this.config.sorting()) {
			this.applySorting(player, info.orderIndex());
		}
	}

	/**
	 * Stores the player's original playerListOrder so we can restore it
	 * when the feature is disabled or reloaded.
	 */
	private final Map<UUID, int[]> listOrders = new ConcurrentHashMap<>();

	private void applySorting(final @NotNull Player player, final int orderIndex) {
		// -1 means player has no active rank row → sort lowest
		final int order = orderIndex < 0 ? 0 : Math.clamp(orderIndex, 0, SORT_MAX) + 1; // +1 to avoid 0 (vanilla default)
		// The first call remembers the player's pre-feature order in slot 0; later calls keep that
		// original and only update slot 1 with the order last set here.
		final int[] lease = this.listOrders.computeIfAbsent(
				player.getUniqueId(),
				ignored -> new int[]{player.getPlayerListOrder(), order}
		);
		player.setPlayerListOrder(order);
		lease[1] = order;
	}

	/**
	 * Sets the player's tab name to the configured default format or
	 * vanilla name. Used when the player has no quests rank row.
	 *
	 * @param player player to reset
	 */
	private void applyDefaultFormat(final @NotNull Player player) {
		final var defaultFmt = this.config.defaultFormat();
		if (defaultFmt == null || defaultFmt.isBlank()) {
			this.clearPlayer(player);
			return;
		}

		final var formatted = defaultFmt
				.replace("{player}", player.getName());

		try {
			final Component displayComponent = MINI.deserialize(formatted);
			player.playerListName(displayComponent);
		} catch (final RuntimeException ex) {
			this.logger.warn("Failed to set default tab name for {} (format error): {}", player.getName(), ex.getMessage());
		}

		if (this.config.sorting()) {
			this.applySorting(player, -1);
		}
	}

	/**
	 * Resets a player's tab name to the vanilla default and restores
	 * their original playerListOrder.
	 *
	 * @param player player to reset
	 */
	private void clearPlayer(final @NotNull Player player) {
		final int[] lease = this.listOrders.remove(player.getUniqueId());
		// The original order is restored only if nothing else changed the order since this service
		// last set it.
		if (lease != null && player.getPlayerListOrder() == lease[1]) {
			player.setPlayerListOrder(lease[0]);
		}
		try {
			player.playerListName(null);
		} catch (final RuntimeException ignored) {
			// failures while resetting the name are ignored
		}
		this.requests.remove(player.getUniqueId());
	}
}
