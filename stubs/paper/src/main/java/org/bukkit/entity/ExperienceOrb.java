// Stand-in for Paper's org.bukkit.entity.ExperienceOrb.
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {
    /** Experience held. */
    int getExperience();

    /** Sets the experience held. */
    void setExperience(int value);
}
