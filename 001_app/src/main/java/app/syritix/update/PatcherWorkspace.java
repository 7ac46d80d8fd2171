/*
 * Creates a fresh, uniquely named temporary directory under parent for a patcher or installer run,
 * accepting only those two prefixes and creating parent first when missing.
 */
package app.syritix.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class PatcherWorkspace {
    public static File create(File parent, String prefix) throws IOException {
        if (!prefix.equals("patcher-") && !prefix.equals("installer-")) throw new IllegalArgumentException("Invalid workspace kind");
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create workspace parent");
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    private PatcherWorkspace() {}
}
