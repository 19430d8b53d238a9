/*
 * Walks LegacyPluginDataDirectoryGuard.validate through its results by changing the legacy and
 * target paths on disk between calls, removing each setup before the next one.
 */
package local.ndxf.plugin.worldsinv.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyPluginDataDirectoryGuardTest {
    @TempDir
    Path plugins;

    @Test
    void onlyAMissingLegacyFolderAndARealTargetFolderAllowTheStart() throws Exception {
        Path legacy = plugins.resolve("WorldsInventories");
        Path target = plugins.resolve("worldsinv");
        // Neither path exists yet, so the result is no legacy folder.
        assertEquals(LegacyPluginDataDirectoryGuard.Result.NO_LEGACY_DIRECTORY, LegacyPluginDataDirectoryGuard.validate(legacy, target));
        Files.writeString(target, "");
        // A plain file at the target is refused.
        assertEquals(LegacyPluginDataDirectoryGuard.Result.TARGET_PATH_IS_NOT_DIRECTORY, LegacyPluginDataDirectoryGuard.validate(legacy, target));
        Files.delete(target);
        Files.createSymbolicLink(target, plugins);
        // A target that is a symbolic link is refused even though it points at a real folder;
        // creating the link needs a file system that allows links.
        assertEquals(LegacyPluginDataDirectoryGuard.Result.UNSAFE_SYMBOLIC_LINK, LegacyPluginDataDirectoryGuard.validate(legacy, target));
        Files.delete(target);
        Files.writeString(legacy, "");
        // A plain file at the legacy path is refused as not being a folder.
        assertEquals(LegacyPluginDataDirectoryGuard.Result.LEGACY_PATH_IS_NOT_DIRECTORY, LegacyPluginDataDirectoryGuard.validate(legacy, target));
    }
}
