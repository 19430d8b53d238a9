/*
 * Classifies the target and legacy data directory paths without following symbolic links and maps
 * the pair to a Result whose flag says whether startup may continue. The target is checked first,
 * and the legacy path is examined only when the target is missing or a directory. Of all the
 * results, only NO_LEGACY_DIRECTORY allows startup.
 */
package local.ndxf.plugin.worldsinv.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Performs file-type preflight checks on the legacy and target data directories.
 *
 * <p>An existing legacy directory requires manual migration. Symbolic links are rejected without
 * being followed, and both legacy and target roots must be directories when present.</p>
 */
public final class LegacyPluginDataDirectoryGuard {
    public enum Result {
        NO_LEGACY_DIRECTORY(true),
        LEGACY_DIRECTORY_REQUIRES_MANUAL_MIGRATION(false),
        LEGACY_PATH_IS_NOT_DIRECTORY(false),
        TARGET_PATH_IS_NOT_DIRECTORY(false),
        UNSAFE_SYMBOLIC_LINK(false);

        private final boolean allowsStartup;

        Result(boolean allowsStartup) {
            this.allowsStartup = allowsStartup;
        }

        public boolean allowsStartup() {
            return allowsStartup;
        }
    }

    private enum PathType {
        MISSING,
        DIRECTORY,
        NON_DIRECTORY,
        SYMBOLIC_LINK
    }

    private LegacyPluginDataDirectoryGuard() {
    }

    /**
     * Example: a missing target with a legacy directory gives
     * LEGACY_DIRECTORY_REQUIRES_MANUAL_MIGRATION. A target that is a link gives
     * UNSAFE_SYMBOLIC_LINK whatever the legacy path is. I/O errors other than a missing file
     * propagate.
     */
    public static Result validate(Path legacyDataDirectory, Path targetDataDirectory)
            throws IOException {
        PathType targetType = inspect(targetDataDirectory);
        if (targetType == PathType.SYMBOLIC_LINK) {
            return Result.UNSAFE_SYMBOLIC_LINK;
        }
        if (targetType == PathType.NON_DIRECTORY) {
            return Result.TARGET_PATH_IS_NOT_DIRECTORY;
        }

        return switch (inspect(legacyDataDirectory)) {
            case MISSING -> Result.NO_LEGACY_DIRECTORY;
            case DIRECTORY -> Result.LEGACY_DIRECTORY_REQUIRES_MANUAL_MIGRATION;
            case NON_DIRECTORY -> Result.LEGACY_PATH_IS_NOT_DIRECTORY;
            case SYMBOLIC_LINK -> Result.UNSAFE_SYMBOLIC_LINK;
        };
    }

    private static PathType inspect(Path path) throws IOException {
        try {
            // NOFOLLOW_LINKS makes a link report itself as a link rather than taking the type of
            // whatever it points to.
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink()) {
                return PathType.SYMBOLIC_LINK;
            }
            return attributes.isDirectory() ? PathType.DIRECTORY : PathType.NON_DIRECTORY;
        } catch (NoSuchFileException exception) {
            return PathType.MISSING;
        }
    }
}
