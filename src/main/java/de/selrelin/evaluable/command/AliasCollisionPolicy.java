package de.selrelin.evaluable.command;

/** What a registrar does when a command name or alias is already owned by another command. */
public enum AliasCollisionPolicy {
    /** Throw and register nothing. */
    FAIL_FAST,
    /** Leave the alias out. */
    DROP,
    /** Bind {@code plugin:alias} instead. */
    PREFIX,
    /** Take the alias from its other owner. */
    OVERRIDE
}
