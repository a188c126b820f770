// Stand-in for Paper's block and block-state implementations: chests, hoppers and furnaces keep a live inventory.
package stubhost;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/** A block of a stub world. */
final class StubBlock implements Block {
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    private volatile StubInventory inventory;

    StubBlock(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private static int slots(final Material type) {
        return switch (type) {
            case CHEST -> 27;
            case HOPPER -> 5;
            case FURNACE, BLAST_FURNACE -> 3;
            default -> 0;
        };
    }

    @Override public @NotNull Material getType() { return type; }

    @Override public void setType(@NotNull final Material newType) {
        if (newType == type) return; // as in Paper, the same block keeps its inventory
        this.type = newType;
        final int size = slots(newType);
        this.inventory = size == 0 ? null : new StubInventory(size, null, Component.text(newType.name()));
    }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public @NotNull BlockState getState() {
        return switch (type) {
            case HOPPER -> new HopperState();
            case FURNACE, BLAST_FURNACE -> new FurnaceState();
            default -> inventory != null ? new ContainerState() : new State();
        };
    }

    /** A captured state. */
    private class State implements BlockState {
        private Material captured = type;

        @Override public @NotNull Block getBlock() { return StubBlock.this; }

        @Override public boolean update(final boolean force, final boolean applyPhysics) {
            if (type != captured && !force) return false;
            if (type != captured) StubBlock.this.setType(captured);
            return true;
        }
    }

    /** A state sharing the block's live inventory. */
    private class ContainerState extends State implements Container {
        private final Inventory live = inventory;

        @Override public @NotNull Inventory getInventory() { return live; }
    }

    private final class HopperState extends ContainerState implements Hopper {
    }

    private final class FurnaceState extends ContainerState implements Furnace {
    }
}
