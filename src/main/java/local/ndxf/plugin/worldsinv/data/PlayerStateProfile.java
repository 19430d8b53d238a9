package local.ndxf.plugin.worldsinv.data;

import org.bukkit.GameMode;

/** Gameplay mode profile used by state separation. */
public enum PlayerStateProfile {
    /** Single state shared by all game modes of a group. */
    UNSPLIT(null),
    /**
     * Storage keys name the sections under "states". UNSPLIT has a null key, so callers must check
     * isSplit before using storageKey.
     */
    SURVIVAL("survival"),
    CREATIVE("creative");

    private final String storageKey;

    PlayerStateProfile(String storageKey) {
        this.storageKey = storageKey;
    }

    /** Maps a Bukkit game mode to a profile; creative and spectator share one, all others use survival. */
    public static PlayerStateProfile forGameMode(GameMode gameMode) {
        return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR
                ? CREATIVE : SURVIVAL;
    }

    public String storageKey() {
        return storageKey;
    }

    public boolean isSplit() {
        return this != UNSPLIT;
    }

    public boolean matches(GameMode gameMode) {
        // UNSPLIT matches any mode, including null. A null mode maps to SURVIVAL.
        return this == UNSPLIT || this == forGameMode(gameMode);
    }
}
