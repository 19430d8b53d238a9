package local.ndxf.plugin.worldsinv.config;

/**
 * Reserved name of the default state group.
 */
public final class DefaultStateGroup {
    /**
     * Compared with equals, so case matters; auto-grouping never creates a group from a namespace
     * with this name.
     */
    public static final String NAME = "default";

    private DefaultStateGroup() {
    }
}
