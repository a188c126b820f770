// Stand-in for Paper's PersistentDataContainer implementation, with a canonical byte form (keys sorted).
package stubhost;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Values by key, stored as primitives. */
public final class StubDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new TreeMap<>(Comparator.comparing(NamespacedKey::toString));

    @Override public synchronized <P, C> void set(@NotNull final NamespacedKey key, @NotNull final PersistentDataType<P, C> type, @NotNull final C value) {
        values.put(key, copy(type.toPrimitive(value)));
    }

    @Override public synchronized <P, C> @Nullable C get(@NotNull final NamespacedKey key, @NotNull final PersistentDataType<P, C> type) {
        final Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(v)));
    }

    @Override public synchronized <P, C> boolean has(@NotNull final NamespacedKey key, @NotNull final PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override public synchronized void remove(@NotNull final NamespacedKey key) { values.remove(key); }

    @Override public synchronized @NotNull Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    @Override public synchronized boolean isEmpty() { return values.isEmpty(); }

    private static Object copy(final Object v) { return v instanceof byte[] b ? b.clone() : v; }

    /** A deep copy. */
    synchronized @NotNull StubDataContainer copy() {
        final StubDataContainer c = new StubDataContainer();
        values.forEach((k, v) -> c.values.put(k, copy(v)));
        return c;
    }

    /** Writes the values (sorted by key). */
    synchronized void write(@NotNull final DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (final Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            switch (e.getValue()) {
                case Byte b -> { out.writeByte('B'); out.writeByte(b); }
                case Integer i -> { out.writeByte('I'); out.writeInt(i); }
                case Long l -> { out.writeByte('L'); out.writeLong(l); }
                case Double d -> { out.writeByte('D'); out.writeDouble(d); }
                case String s -> { out.writeByte('S'); out.writeUTF(s); }
                case byte[] a -> { out.writeByte('A'); out.writeInt(a.length); out.write(a); }
                default -> throw new IOException("Unsupported tag " + e.getValue().getClass());
            }
        }
    }

    /** Reads values written by {@link #write}. */
    static @NotNull StubDataContainer read(@NotNull final DataInput in) throws IOException {
        final StubDataContainer c = new StubDataContainer();
        for (int n = in.readInt(); n > 0; n--) {
            final NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            c.values.put(key, switch (in.readByte()) {
                case 'B' -> in.readByte();
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'D' -> in.readDouble();
                case 'S' -> in.readUTF();
                case 'A' -> {
                    final byte[] a = new byte[in.readInt()];
                    in.readFully(a);
                    yield a;
                }
                default -> throw new IOException("Unknown tag type");
            });
        }
        return c;
    }

    @Override public synchronized boolean equals(final Object o) {
        if (!(o instanceof StubDataContainer c)) return false;
        if (!values.keySet().equals(c.values.keySet())) return false;
        for (final Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override public synchronized int hashCode() {
        int h = 0;
        for (final Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ (e.getValue() instanceof byte[] a ? Arrays.hashCode(a) : e.getValue().hashCode());
        }
        return h;
    }
}
