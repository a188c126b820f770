// Stand-in for Paper's org.bukkit.persistence.PersistentDataType (the primitive types only).
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

/**
 * A type stored in a {@link PersistentDataContainer}.
 *
 * @param <P> the stored primitive type
 * @param <C> the complex type handed to callers
 */
public interface PersistentDataType<P, C> {
    /** A byte. */
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    /** An int. */
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    /** A long. */
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    /** A double. */
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    /** A string. */
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    /** A byte array. */
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);

    /** The stored type. */
    @NotNull Class<P> getPrimitiveType();

    /** Complex to stored value. */
    @NotNull P toPrimitive(@NotNull C complex);

    /** Stored to complex value. */
    @NotNull C fromPrimitive(@NotNull P primitive);

    /**
     * A type stored as itself.
     *
     * @param <T> the type
     */
    record Primitive<T>(@NotNull Class<T> type) implements PersistentDataType<T, T> {
        @Override public @NotNull Class<T> getPrimitiveType() { return type; }

        @Override public @NotNull T toPrimitive(@NotNull final T complex) { return complex; }

        @Override public @NotNull T fromPrimitive(@NotNull final T primitive) { return primitive; }
    }
}
