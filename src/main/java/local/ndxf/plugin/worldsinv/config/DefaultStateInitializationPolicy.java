package local.ndxf.plugin.worldsinv.config;

/** Decides whether current live data is captured into the special default group. */
public final class DefaultStateInitializationPolicy {
    private DefaultStateInitializationPolicy() {
    }

    /**
     * A world-bypassing player always captures current data, whatever group is configured;
     * otherwise only the default group does.
     */
    public static boolean shouldCaptureCurrent(String configuredGroup, boolean worldBypassGranted) {
        return worldBypassGranted || DefaultStateGroup.NAME.equals(configuredGroup);
    }
}
