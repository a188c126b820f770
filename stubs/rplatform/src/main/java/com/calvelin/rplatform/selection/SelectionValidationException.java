// Stand-in for the maker's platform library: a refused selection.
package com.calvelin.rplatform.selection;

import org.jetbrains.annotations.NotNull;

/** Thrown when a selection plan or a selection request is not valid. */
public class SelectionValidationException extends RuntimeException {

    /**
     * Creates the exception.
     *
     * @param message what is wrong
     */
    public SelectionValidationException(final @NotNull String message) {
        super(message);
    }
}
