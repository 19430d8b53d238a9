/*
 * Checks that newly loaded worlds are placed into groups according to the two auto-grouping
 * switches, and that placeholders report the player's group and bypass mask. Config text is built
 * per test, and config.yml is read back to see what the plugin wrote.
 */
package local.ndxf.plugin.worldsinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoGroupAndPlaceholderTest {
    @TempDir
    Path folder;

    /**
     * Builds a config whose only group is default, holding the overworld, with the two switches
     * set as given.
     */
    private static String config(boolean perWorld, boolean toDefault) {
        return "general:\n  default_group_per_world: " + perWorld + "\n  auto_add_to_default: " + toDefault + "\n"
                + "groups:\n  default:\n    worlds: [minecraft:overworld]\n";
    }

    @Test
    void aNewWorldJoinsTheGroupOfItsNamespace() {
        try (Host host = new Host(folder, config(true, false))) {
            host.run("join alex", "give alex diamond 1", "world mymaps:arena");
            // With default_group_per_world on, loading mymaps:arena writes a group named after the
            // namespace into config.yml.
            assertTrue(host.read("plugins/worldsinv/config.yml").contains("  mymaps:\n    worlds:\n    - mymaps:arena"));
            host.run("tp alex mymaps:arena");
            // The new group starts empty, so the diamond held in default does not follow alex
            // there.
            assertTrue(host.show("alex").contains("inventory []"));
            // The namespace bad.ns contains a dot, which GroupNamePolicy refuses, so the world is
            // not grouped and the warning is logged before the world-load line.
            assertEquals(List.of("[WARN] [worldsinv] 自动分组已跳过世界 bad.ns:x：命名空间不符合组名策略或保留为 default。",
                    "loaded world bad.ns:x (NORMAL) in folder bad.ns_x"), host.run("world bad.ns:x"));
        }
    }

    @Test
    void aNewWorldJoinsTheDefaultGroupOnlyWhenOneSwitchIsOn() {
        try (Host host = new Host(folder, config(false, true))) {
            host.run("world mymaps:arena");
            // With only auto_add_to_default on, the world is appended to the default list, which
            // by now also holds minecraft:the_end.
            assertTrue(host.read("plugins/worldsinv/config.yml").contains("- minecraft:the_end\n    - mymaps:arena"));
        }
        // A separate folder gives a fresh config; with both switches on, the world is added to no
        // group.
        try (Host host = new Host(folder.resolve("both"), config(true, true))) {
            host.run("world mymaps:arena");
            assertFalse(host.read("plugins/worldsinv/config.yml").contains("mymaps:arena"));
        }
    }

    @Test
    void placeholdersGiveTheGroupAndTheBypassMask() {
        try (Host host = new Host(folder, RespawnTest.CONFIG)) {
            host.run("world sky:island", "join alex", "wait 2");
            // An unknown placeholder is left exactly as written, and the mask reads 0 when no
            // bypass permission is set.
            assertEquals(List.of("default 0 %worldsinv_nope%"), host.run("papi alex %worldsinv_group% %worldsinv_bypass% %worldsinv_nope%"));
            host.run("tp alex sky:island", "perm alex worldsinv.bypass.world true", "perm alex worldsinv.bypass.spiltinv true", "wait 25");
            // After both bypass permissions and the wait, the group reads skyblock and the mask
            // reads 5.
            assertEquals(List.of("skyblock 5"), host.run("papi alex %worldsinv_group% %worldsinv_bypass%"));
        }
    }
}
