/*
 * Builds every service of the plug-in in a fixed order on enable and stops them on disable. The
 * database is opened first because the bounty, machine and rank services all take its
 * repositories, session factory or executor. Machine types are then read from machines.yml, the
 * inventory views are registered with one view frame, and the listeners are registered with the
 * server. Listeners and views take this hub and reach the services through its getters. disable
 * checks each field for null, so it can run after an enable that failed part way, and it closes
 * the platform and the database last.
 */
package com.calvelin.quests;

import com.calvelin.quests.bounty.BountyConfig;
import com.calvelin.quests.bounty.BountyRecoveryScheduler;
import com.calvelin.quests.bounty.BountyRewardLootInventory;
import com.calvelin.quests.bounty.BountyVisualsService;
import com.calvelin.quests.database.RdqDatabase;
import com.calvelin.quests.database.repository.MachineRepository;
import com.calvelin.quests.listener.BountyListener;
import com.calvelin.quests.listener.BountyRewardLootListener;
import com.calvelin.quests.listener.MachineRecipeBuilderCloseListener;
import com.calvelin.quests.listener.SelectionSessionListener;
import com.calvelin.quests.selection.CompositeSelectionCoordinator;
import com.calvelin.quests.machine.MachineHopperRouter;
import com.calvelin.quests.machine.MachineRegistry;
import com.calvelin.quests.machine.MachineStorageInventory;
import com.calvelin.quests.service.BountyEconomy;
import com.calvelin.quests.service.BountyService;
import com.calvelin.quests.service.BukkitBountyItemDelivery;
import com.calvelin.quests.service.QuestsPlayerService;
import com.calvelin.quests.tablist.RankTablistListener;
import com.calvelin.quests.tablist.RankTablistService;
import com.calvelin.quests.service.MachineService;
import com.calvelin.quests.util.EventDispatch;
import com.calvelin.quests.view.MachineCollectorBlacklistView;
import com.calvelin.quests.view.MachineCollectorRadiusInputView;
import com.calvelin.quests.view.MachineControllerView;
import com.calvelin.quests.view.MachineFootprintView;
import com.calvelin.quests.view.MachineFuelView;
import com.calvelin.quests.view.MachineRecipeView;
import com.calvelin.quests.view.MachineTrustView;
import com.calvelin.quests.view.MachineUpgradeView;
import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;
import com.calvelin.rplatform.RPlatform;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.requirement.RequirementService;
import com.calvelin.rplatform.reward.RewardService;
import com.calvelin.rplatform.view.MutableContainerView;

import de.selrelin.jextranslate.R18nManager;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * The service hub of the plug-in: creates the services on enable, wires the listeners and tears
 * everything down again on disable.
 */
public final class RDQ {

    private final JavaPlugin plugin;
    private final JExLogger logger;
    /**
     * This field and those below are assigned only in enable(), so their getters must not be
     * called before enable has run.
     */
    private RPlatform platform;
    private RdqDatabase database;
    private BountyService bountyService;
    private BountyRecoveryScheduler bountyRecovery;
    private BountyVisualsService bountyVisuals;
    private ViewFrame viewFrame;
    private RankTablistService rankTablist;
    private CompositeSelectionCoordinator selectionCoordinator;
    private MachineRegistry machineRegistry;
    private MachineService machineService;

    /** @param plugin the plug-in the server started */
    public RDQ(@NotNull final JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = JExLogger.of(plugin);
    }

    /** Saves the default files, opens the database and starts every service. */
    public void enable() {
        this.plugin.saveDefaultConfig();
        this.platform = RPlatform.create(this.plugin);
        // The database comes before every service, because the bounty, machine and rank services
        // are built from its repositories.
        try {
            this.database = RdqDatabase.open(this.plugin.getDataFolder().toPath());
        } catch (final java.io.IOException exception) {
            // An unreadable settings file aborts enable, and nothing after this line is created.
            throw new IllegalStateException("Cannot read database.properties", exception);
        }
        R18nManager.initialize(this.plugin);
        EventDispatch.install(this.plugin, this.platform.scheduler());

        // BountyConfig.load throws IllegalArgumentException when the bounty section is missing or
        // a value is out of range, for example a tax-rate of 1, so a bad config also stops enable
        // here.
        this.bountyService = new BountyService(
            this.database.bounties(),
            this.database.claims(),
            this.logger,
            BountyConfig.load(this.plugin.getConfig().getConfigurationSection("bounty")),
            BountyEconomy.runtime(),
            new BukkitBountyItemDelivery(this.plugin, this.platform.scheduler(), this.logger),
            this.database.executor());
        // The recovery scheduler wraps the bounty service, so it must be built after it.
        this.bountyRecovery = new BountyRecoveryScheduler(this.bountyService, this.platform.scheduler(), this.logger);
        this.bountyRecovery.start();
        this.bountyVisuals = new BountyVisualsService(this);
        this.bountyVisuals.start();

        // The default is copied only when no file exists, so edits to machines.yml survive a
        // restart and saveResource is not asked to write over an existing file.
        if (!new java.io.File(this.plugin.getDataFolder(), "machines.yml").exists()) {
            this.plugin.saveResource("machines.yml", false);
        }
        // The registry is read from the data-folder copy, which the step above guarantees exists.
        this.machineRegistry = MachineRegistry.load(this.plugin.getDataFolder().toPath().resolve("machines.yml"));
        // The machine repository shares the database's session factory and executor instead of
        // opening its own connections.
        this.machineService = new MachineService(
            new MachineRepository(this.database.sessionFactory(), this.database.executor()),
            this.machineRegistry, this.platform.scheduler(), this.logger);
        this.machineService.start();
        // The hopper router is registered only after machineService.start(), since it reaches the
        // service through this hub.
        register(new MachineHopperRouter(this));

        // All machine views are registered with the frame in one call, and view-opening code
        // reaches the frame through viewFrame().
        this.viewFrame = ViewFrame.create(this.plugin).with(new MutableContainerView(), new MachineControllerView(),
            new MachineRecipeView(), new MachineFuelView(), new MachineUpgradeView(), new MachineTrustView(),
            new MachineFootprintView(), new MachineCollectorRadiusInputView(), new MachineCollectorBlacklistView())
            .register();
        // These close listeners are registered after the view frame exists.
        register(new MachineRecipeBuilderCloseListener(this), new MachineStorageInventory.CloseListener());
        register(new BountyListener(this), new BountyRewardLootListener());

        // The rank tab list reads rank trees, ranks and player ranks, and gets its player service
        // on the shared session factory and executor.
        this.rankTablist = new RankTablistService(this, this.database.rankTrees(), this.database.ranks(),
            this.database.playerRanks(), new QuestsPlayerService(this.database.sessionFactory(), this.database.executor()));
        this.rankTablist.start();
        // Bukkit::getPlayer is the coordinator's way to turn stored identifiers back into online
        // players.
        this.selectionCoordinator = new CompositeSelectionCoordinator(this.platform.scheduler(), new RequirementService(),
            new RewardService(), this.logger, Bukkit::getPlayer);
        // These listeners are registered last, because SelectionSessionListener reads
        // selectionCoordinator() from this hub.
        register(new RankTablistListener(this.rankTablist), new SelectionSessionListener(this));
    }

    /** Stops the services and closes the database. */
    public void disable() {
        // Each service is stopped only if enable got far enough to create it.
        if (this.machineService != null) this.machineService.stop();
        if (this.selectionCoordinator != null) this.selectionCoordinator.close();
        if (this.rankTablist != null) this.rankTablist.stop();
        if (this.bountyVisuals != null) this.bountyVisuals.stop();
        if (this.bountyRecovery != null) this.bountyRecovery.stop();
        // These static clean-ups run unconditionally, since they need no field that enable may
        // have left unset.
        BountyRewardLootInventory.clearLifecycleReferences();
        EventDispatch.uninstall(this.plugin);
        R18nManager.shutdown();
        // The platform is shut down before the database is closed, and close waits up to five
        // seconds for queued database work before closing Hibernate.
        if (this.platform != null) this.platform.shutdown();
        if (this.database != null) this.database.close();
    }

    /**
     * Every listener is registered with this plug-in as its owner, so the server ties them to this
     * plug-in's lifecycle.
     */
    private void register(@NotNull final Listener... listeners) {
        for (final Listener listener : listeners) {
            this.plugin.getServer().getPluginManager().registerEvents(listener, this.plugin);
        }
    }

    /** @return the plug-in the server started */
    public @NotNull JavaPlugin getPlugin() { return this.plugin; }

    /** @return the plug-in's logger */
    public @NotNull JExLogger logger() { return this.logger; }

    /** @return the platform services (scheduler, async executor) */
    public @NotNull RPlatform platform() { return this.platform; }

    /** @return the database and its repositories */
    public @NotNull RdqDatabase database() { return this.database; }

    /** @return the bounty service */
    public @NotNull BountyService bountyService() { return this.bountyService; }

    /** @return the bounty tab prefix and trail service */
    public @NotNull BountyVisualsService bountyVisuals() { return this.bountyVisuals; }

    /** @return the machine types of machines.yml */
    public @NotNull MachineRegistry machineRegistry() { return this.machineRegistry; }

    /** @return the machine service (rows, GUI locks, ticker) */
    public @NotNull MachineService machineService() { return this.machineService; }

    /** @return the inventory view frame */
    public @NotNull ViewFrame viewFrame() { return this.viewFrame; }

    /** @return the rank tab-list service */
    public @NotNull RankTablistService rankTablist() { return this.rankTablist; }

    /** @return the coordinator of requirement and reward selection sessions */
    public @NotNull CompositeSelectionCoordinator selectionCoordinator() { return this.selectionCoordinator; }
}
