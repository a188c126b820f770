// Stand-in for JExEconomy's exact transaction result.
package de.selrelin.economy.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of one exact withdrawal or deposit.
 *
 * @param status outcome
 * @param error reason when not successful
 */
public record ExactTransactionResult(@NotNull Status status, @Nullable String error) {

    /** Outcomes of an exact transaction. */
    public enum Status { SUCCESS, INSUFFICIENT_FUNDS, REJECTED }

    /** @return whether the money moved */
    public boolean isSuccess() {
        return this.status == Status.SUCCESS;
    }
}
