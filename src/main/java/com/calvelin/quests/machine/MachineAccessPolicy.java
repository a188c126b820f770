package com.calvelin.quests.machine;

import com.calvelin.quests.database.entity.Machine;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Centralised predicate for "may <em>this</em> player interact with <em>that</em> machine?".
 *
 * <p>There are three audiences:</p>
 * <ul>
 *   <li><b>Owner</b> &mdash; {@link Machine#getOwnerUuid()} matches the player; full control.</li>
 *   <li><b>Trusted</b> &mdash; the player UUID is in {@link MachineTrustCodec#decode(String)}'s
 *       set AND the machine type's {@link MachineType#fabricator() fabricator} allows trusted
 *       interaction. Trusted players may interact but not manage.</li>
 *   <li><b>Admin</b> &mdash; carries the {@value #ADMIN_PERMISSION} permission and bypasses
 *       every check below.</li>
 * </ul>
 */
public final class MachineAccessPolicy {

    /** Admin permission key &mdash; players with this node bypass every per-machine check. */
    public static final String ADMIN_PERMISSION = "rdq.machine.admin";

    /**
     * Static predicates only.
     */
    private MachineAccessPolicy() {
    }

    /**
     * Returns {@code true} if {@code player} may interact with {@code machine}.
     *
     * @param player the player attempting the action
     * @param machine the persisted machine row
     * @param type the loaded {@link MachineType} or {@code null} if unknown
     * @return owner OR admin OR (trusted AND the type's fabricator allows trusted interaction).
     */
    public static boolean canInteract(@NotNull final Player player,
                                       @NotNull final Machine machine,
                                       @Nullable final MachineType type) {
        // The admin permission is checked first, so admins pass even for machines whose type is
        // unknown.
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        if (machine.getOwnerUuid().equals(player.getUniqueId())) {
            return true;
        }
        // An unknown type, or a fabricator that disallows trusted interaction, denies every
        // non-owner without reading the trust list.
        if (type == null || !type.fabricator().allowTrustedInteract()) {
            return false;
        }
        // The trust list is decoded on every call.
        return MachineTrustCodec.decode(machine.getTrustedUuids()).contains(player.getUniqueId());
    }

    /**
     * Returns {@code true} if {@code player} may <em>manage</em> {@code machine}: only the owner
     * or a holder of the {@value #ADMIN_PERMISSION} permission. Trust does not grant manage.
     */
    public static boolean canManage(@NotNull final Player player,
                                    @NotNull final Machine machine) {
        // Trust is never consulted here, so trusted players can interact but never manage.
        return player.hasPermission(ADMIN_PERMISSION) || machine.getOwnerUuid().equals(player.getUniqueId());
    }
}
