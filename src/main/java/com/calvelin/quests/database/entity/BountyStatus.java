package com.calvelin.quests.database.entity;

/** Lifecycle of a bounty row; exactly the values the schema's status check allows. */
public enum BountyStatus {
    /** Stored before the issuer's withdrawal; waits for the provider's answer. */
    FUNDING,
    /** Funded and claimable. */
    ACTIVE,
    /** A claim set is stored and its payouts are being delivered. */
    CLAIM_PENDING,
    /** Cancelled; the issuer's refund is being delivered. */
    CANCEL_REFUND_PENDING,
    /** Expired; the issuer's refund is being delivered. */
    EXPIRE_REFUND_PENDING,
    /** The withdrawal was refused for insufficient funds. */
    CHARGE_FAILED,
    /** Parked for an operator's decision. */
    RECONCILIATION_REQUIRED,
    /** Every payout was delivered. */
    CLAIMED,
    /** Expired (refunded or not). */
    EXPIRED,
    /** Cancelled and refunded. */
    CANCELLED
}
