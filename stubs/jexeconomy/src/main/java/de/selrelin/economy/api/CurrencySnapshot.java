// Stand-in for JExEconomy's currency metadata snapshot.
package de.selrelin.economy.api;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable view of a currency.
 *
 * @param identifier stable currency identifier
 * @param moneyPolicy scale and rounding of its amounts
 */
public record CurrencySnapshot(@NotNull String identifier, @NotNull MoneyPolicy moneyPolicy) {
}
