package com.calvelin.quests.bounty;

import de.selrelin.economy.api.MoneyPolicy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable, validated bounty settings from the {@code bounty:} section of {@code config.yml}.
 *
 * @param enabled             whether bounties can be placed
 * @param selfTargetAllowed   whether a player may place a bounty on themself
 * @param supportedCurrencies currency identifiers bounties may use
 * @param minAmount           smallest gross amount
 * @param maxAmount           largest gross amount
 * @param taxRate             fraction of the gross amount kept as tax, in {@code [0, 1)}
 * @param maxActivePerIssuer  open bounties one issuer may hold
 * @param expirationHours     lifetime of a bounty in hours, {@code 0} for none
 * @param announceOnCreate    whether placements are announced
 * @param announceOnClaim     whether claims are announced
 * @param scope               audience of announcements
 * @param nearbyRadiusBlocks  radius of the {@link AnnouncementScope#NEARBY} audience
 * @param claimMode           who is paid on death
 * @param refundOnExpire      whether expired bounties are refunded to the issuer
 * @param trackingWindowMs    how long damage counts towards a claim, in milliseconds
 * @param tabPrefix           MiniMessage prefix of bountied players in the tab list, empty for none
 * @param particleTrailEnabled whether bountied players leave a particle trail
 */
public record BountyConfig(
    boolean enabled,
    boolean selfTargetAllowed,
    @NotNull Set<String> supportedCurrencies,
    @NotNull BigDecimal minAmount,
    @NotNull BigDecimal maxAmount,
    @NotNull BigDecimal taxRate,
    int maxActivePerIssuer,
    long expirationHours,
    boolean announceOnCreate,
    boolean announceOnClaim,
    @NotNull AnnouncementScope scope,
    int nearbyRadiusBlocks,
    @NotNull ClaimMode claimMode,
    boolean refundOnExpire,
    long trackingWindowMs,
    @NotNull String tabPrefix,
    boolean particleTrailEnabled
) {

    /** Validates and copies the settings; throws {@link IllegalArgumentException} on a bad value. */
    public BountyConfig {
        // Set.copyOf makes the set immutable and collapses duplicate currency names. It throws on
        // a null element.
        supportedCurrencies = Set.copyOf(supportedCurrencies);
        require(minAmount.signum() > 0, "min-amount must be positive");
        require(maxAmount.compareTo(minAmount) >= 0, "max-amount must not be below min-amount");
        // Gross 100 with rate 0.125 at scale 2 gives tax 12.50 and net 87.50. A rate of 1 would
        // take the whole amount as tax.
        require(taxRate.signum() >= 0 && taxRate.compareTo(BigDecimal.ONE) < 0, "tax-rate must be in [0, 1)");
        require(maxActivePerIssuer > 0, "max-active-per-issuer must be positive");
        // Zero means bounties never expire, as hasExpiration() reports.
        require(expirationHours >= 0L, "expiration-hours must not be negative");
        require(nearbyRadiusBlocks > 0, "nearby-radius must be positive");
        // The message names the seconds key users edit, since the milliseconds value comes from
        // it. For example, 30 becomes 30000.
        require(trackingWindowMs > 0L, "damage-window-seconds must be positive");
    }

    /**
     * Reads the {@code bounty:} section of the plug-in configuration.
     *
     * @param section the {@code bounty:} section
     * @return validated settings
     * @throws IllegalArgumentException when the section is missing or a value is invalid
     */
    public static @NotNull BountyConfig load(final @Nullable ConfigurationSection section) {
        // require throws on null, so section is non-null from here on.
        require(section != null, "config.yml has no bounty section");
        return new BountyConfig(
            section.getBoolean("enabled", true),
            section.getBoolean("allow-self-target", false),
            Set.copyOf(section.getStringList("currencies")),
            new BigDecimal(section.getString("min-amount", "1")),
            new BigDecimal(section.getString("max-amount", "1000000")),
            new BigDecimal(section.getString("tax-rate", "0")),
            section.getInt("max-active-per-issuer", 3),
            section.getLong("expiration-hours", 0L),
            section.getBoolean("announce-on-create", true),
            section.getBoolean("announce-on-claim", true),
            AnnouncementScope.valueOf(section.getString("announcement-scope", "SERVER").toUpperCase(Locale.ROOT)),
            section.getInt("nearby-radius", 64),
            ClaimMode.valueOf(section.getString("claim-mode", "LAST_HIT").toUpperCase(Locale.ROOT)),
            section.getBoolean("refund-on-expire", true),
            section.getLong("damage-window-seconds", 30L) * 1000L,
            section.getString("tab-prefix", ""),
            section.getBoolean("particle-trail", false)
        );
    }

    /**
     * Tells whether a gross amount lies within the configured bounds (inclusive).
     *
     * @param amount gross amount
     * @return true when allowed
     */
    public boolean isAmountInRange(final @NotNull BigDecimal amount) {
        // compareTo ignores scale, so 1.0 counts as equal to a minimum of 1.
        return amount.compareTo(this.minAmount) >= 0 && amount.compareTo(this.maxAmount) <= 0;
    }

    /**
     * Returns the net amount: the gross minus its tax, the tax rounded with the currency's policy.
     *
     * @param gross  amount charged to the issuer
     * @param policy money policy of the currency
     * @return net payout amount
     */
    public @NotNull BigDecimal applyTax(final @NotNull BigDecimal gross, final @NotNull MoneyPolicy policy) {
        // Only the tax is rounded. The net keeps the larger of the gross's and the policy's scale.
        final BigDecimal tax = gross.multiply(this.taxRate).setScale(policy.scale(), policy.roundingMode());
        return gross.subtract(tax);
    }

    /** @return whether bounties expire */
    public boolean hasExpiration() {
        // Zero is the "never expire" value.
        return this.expirationHours > 0L;
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
