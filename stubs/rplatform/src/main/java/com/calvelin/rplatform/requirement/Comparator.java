// Stand-in for the maker's platform library: comparison operators of requirements.
package com.calvelin.rplatform.requirement;

/** How an actual value is compared with the required one. */
public enum Comparator {
    LT, LE, EQ, NE, GE, GT;

    /**
     * Applies this operator to a comparison result.
     *
     * @param comparison {@code actual.compareTo(required)}
     * @return true when the operator holds
     */
    public boolean test(final int comparison) {
        return switch (this) {
            case LT -> comparison < 0;
            case LE -> comparison <= 0;
            case EQ -> comparison == 0;
            case NE -> comparison != 0;
            case GE -> comparison >= 0;
            case GT -> comparison > 0;
        };
    }
}
