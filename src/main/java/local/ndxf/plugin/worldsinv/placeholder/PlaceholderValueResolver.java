/*
 * Turns a placeholder identifier into text from a player's Context. "group" yields the current
 * group and "bypass" yields the bypass mask in decimal. Unknown identifiers, or a null identifier
 * or context, yield null.
 */
package local.ndxf.plugin.worldsinv.placeholder;

import java.util.Objects;

public final class PlaceholderValueResolver {
    public static final String GROUP = "group";
    public static final String BYPASS = "bypass";

    private PlaceholderValueResolver() {
    }

    public static String resolve(String identifier, Context context) {
        if (identifier == null || context == null) {
            return null;
        }
        return switch (identifier) {
            case GROUP -> context.currentGroup();
            case BYPASS -> Integer.toString(context.bypassMask());
            default -> null;
        };
    }

    public record Context(
            String currentGroup,
            boolean worldBypass,
            boolean gameModeBypass,
            boolean splitInventoryBypass
    ) {
        public Context {
            // A Context never has a null group, so "group" resolves to text whenever a snapshot
            // exists.
            Objects.requireNonNull(currentGroup, "currentGroup");
        }

        public int bypassMask() {
            // Bit values are world 4, game mode 2, split inventory 1; for example, world plus
            // split inventory gives 4 | 1 = 5.
            return (worldBypass ? 4 : 0)
                    | (gameModeBypass ? 2 : 0)
                    | (splitInventoryBypass ? 1 : 0);
        }
    }
}
