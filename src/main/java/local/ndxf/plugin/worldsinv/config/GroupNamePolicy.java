package local.ndxf.plugin.worldsinv.config;

/**
 * A group name is written as a YAML key and as a folder under data/, so it must not be blank
 * and must not contain dots, path separators or control characters.
 */
public final class GroupNamePolicy {
    private GroupNamePolicy() {
    }

    public static boolean isWritable(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            if (Character.isISOControl(character) || character == '.' || character == '/' || character == '\\') {
                return false;
            }
        }
        return true;
    }
}
