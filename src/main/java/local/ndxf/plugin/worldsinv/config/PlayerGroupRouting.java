package local.ndxf.plugin.worldsinv.config;

import java.util.Objects;

/**
 * Separates where an effective group stores state from where it respawns.
 *
 * <p>A world-bypassing player still respawns in the configured group,
 * but its state is stored in the reserved default group.
 */
public record PlayerGroupRouting(String stateGroup, String respawnGroup) {
    public PlayerGroupRouting {
        Objects.requireNonNull(stateGroup, "stateGroup");
        Objects.requireNonNull(respawnGroup, "respawnGroup");
    }

    /**
     * With bypass, state goes to default while respawn keeps the configured group: ("survival",
     * true) gives state "default" and respawn "survival".
     */
    public static PlayerGroupRouting resolve(String configuredGroup, boolean worldStateBypass) {
        Objects.requireNonNull(configuredGroup, "configuredGroup");
        return new PlayerGroupRouting(worldStateBypass ? DefaultStateGroup.NAME : configuredGroup, configuredGroup);
    }
}
