package com.calvelin.quests;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * The class the server starts: creates the {@link RDQ} service hub on enable and disables it again.
 */
public final class RDQPlugin extends JavaPlugin {

    private @Nullable RDQ quests;

    @Override
    public void onEnable() {
        // Assigned before enable() so that, if onDisable runs after a failed start, the partly
        // built hub is still torn down.
        this.quests = new RDQ(this);
        this.quests.enable();
    }

    @Override
    public void onDisable() {
        if (this.quests != null) {
            this.quests.disable();
            // Cleared so quests() reports the disabled state.
            this.quests = null;
        }
    }

    /** @return the running service hub, or {@code null} while disabled */
    public @Nullable RDQ quests() {
        return this.quests;
    }
}
