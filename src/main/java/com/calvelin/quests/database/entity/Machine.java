package com.calvelin.quests.database.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A placed machine: its type, owner, core block position, trusted players, stored items
 * ({@code MachineStorageCodec} Base64) and upgrade state ({@code MachineUpgradeCodec} JSON).
 */
@Entity
@Table(name = "rdq_machine")
public class Machine {

    /**
     * Generated by the database. getId returns null before the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "machine_type", nullable = false, length = 64)
    private String machineType;

    /**
     * Stored as 36-character text, unlike the UUIDs in the other entities here, which use the
     * default mapping.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_uuid", nullable = false, length = 36)
    private UUID ownerUuid;

    @Column(name = "world", nullable = false, length = 64)
    private String world;

    /**
     * Block coordinates of the core. Together with world they locate the machine.
     */
    @Column(name = "x", nullable = false)
    private int x;

    @Column(name = "y", nullable = false)
    private int y;

    @Column(name = "z", nullable = false)
    private int z;

    @Column(name = "facing", nullable = false, length = 16)
    private String facing;

    /**
     * Unbounded text. Null means no trusted players.
     */
    @Lob
    @Column(name = "trusted_uuids", length = Integer.MAX_VALUE)
    private String trustedUuids;

    @Lob
    @Column(name = "storage_data", length = Integer.MAX_VALUE)
    private String storageData;

    @Lob
    @Column(name = "upgrade_data", length = Integer.MAX_VALUE)
    private String upgradeData;

    /**
     * A primitive field, so it reads 0 until the first persist runs touch.
     */
    @Column(name = "updated_at", nullable = false)
    private long updatedAt;

    /** For JPA. */
    protected Machine() {
    }

    /**
     * Creates an unsaved machine row.
     *
     * @param machineType machine type identifier
     * @param ownerUuid owner
     * @param world world name of the core block
     * @param x core x
     * @param y core y
     * @param z core z
     * @param facing facing of the core (e.g. {@code NORTH})
     */
    public Machine(@NotNull final String machineType, @NotNull final UUID ownerUuid, @NotNull final String world,
                   final int x, final int y, final int z, @NotNull final String facing) {
        // Trust, storage and upgrade data start null and are set only through their setters.
        this.machineType = machineType;
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing;
    }

    /**
     * Runs before both insert and update, so updatedAt always reflects the last save, never the
     * last in-memory change.
     */
    @PrePersist
    @PreUpdate
    private void touch() {
        this.updatedAt = System.currentTimeMillis();
    }

    /** @return generated id, {@code null} before the first save */
    public @Nullable Long getId() { return id; }

    /** @return machine type identifier */
    public @NotNull String getMachineType() { return machineType; }

    /** @return owner UUID */
    public @NotNull UUID getOwnerUuid() { return ownerUuid; }

    /** @return world name of the core block */
    public @NotNull String getWorld() { return world; }

    /** @return core x */
    public int getX() { return x; }

    /** @return core y */
    public int getY() { return y; }

    /** @return core z */
    public int getZ() { return z; }

    /** @return facing of the core */
    public @NotNull String getFacing() { return facing; }

    /** @return comma-separated trusted UUIDs ({@code MachineTrustCodec}) or {@code null} */
    public @Nullable String getTrustedUuids() { return trustedUuids; }

    /** @param trustedUuids comma-separated trusted UUIDs or {@code null} */
    public void setTrustedUuids(@Nullable final String trustedUuids) { this.trustedUuids = trustedUuids; }

    /** @return encoded stored items or {@code null} */
    public @Nullable String getStorageData() { return storageData; }

    /** @param storageData encoded stored items or {@code null} */
    public void setStorageData(@Nullable final String storageData) { this.storageData = storageData; }

    /** @return upgrade state JSON or {@code null} */
    public @Nullable String getUpgradeData() { return upgradeData; }

    /** @param upgradeData upgrade state JSON or {@code null} */
    public void setUpgradeData(@Nullable final String upgradeData) { this.upgradeData = upgradeData; }

    /** @return epoch millis of the last save */
    public long getUpdatedAt() { return updatedAt; }
}
