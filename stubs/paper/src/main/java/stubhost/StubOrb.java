// Stand-in for Paper's experience orb entity.
package stubhost;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ExperienceOrb;
import org.jetbrains.annotations.NotNull;

/** An experience orb. */
final class StubOrb extends StubEntity implements ExperienceOrb {
    private volatile int experience;

    StubOrb(@NotNull final StubServer server, @NotNull final Location location) {
        super(server, UUID.randomUUID(), location);
    }

    @Override public int getExperience() { return experience; }

    @Override public void setExperience(final int value) { this.experience = value; }
}
