package de.selrelin.evaluable.platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A Minecraft version {@code major.minor.patch}.
 *
 * @param major major number
 * @param minor minor number
 * @param patch patch number (0 when absent)
 */
public record ServerVersion(int major, int minor, int patch) {

    /** Version of a host whose version string could not be read. */
    public static final ServerVersion UNKNOWN = new ServerVersion(0, 0, 0);

    /**
     * The pattern is anchored at the start, the patch part is optional and any suffix is ignored.
     * So "1.21.4-R0.1-SNAPSHOT" gives 1.21.4 and "1.21" gives 1.21.0.
     */
    private static final Pattern LEADING = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /**
     * Parses the leading version of a string such as {@code 1.21.4} or {@code 1.21.4-R0.1-SNAPSHOT}.
     *
     * @throws IllegalArgumentException when the string does not start with a version
     */
    public static @NotNull ServerVersion parse(@NotNull final String text) {
        final Matcher m = LEADING.matcher(text.trim());
        if (!m.find()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        // A digit run too large for an int throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        return new ServerVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
            m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
    }

    @Override
    public @NotNull String toString() {
        // This always prints three parts, so a parsed "1.21" prints as "1.21.0".
        return major + "." + minor + "." + patch;
    }
}
