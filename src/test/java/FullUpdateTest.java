/*
 * Tests FullUpdate's path check and manifest validation on manifests built in memory; no files are
 * read, so every entry carries the same fixed size 1 and a hash of 64 'a' characters.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FullUpdateTest {
    /**
     * A manifest of files, or of links where an entry reads "path->target".
     */
    static JsonObject manifest(String platform, String... entries) {
        var files = new JsonArray();
        for (String path : entries) {
            var entry = new JsonObject();
            // Splits on "->": "Contents/Lib->MacOS" gives a link at Contents/Lib with target
            // MacOS, while a plain path gives one element and a file entry.
            String[] link = path.split("->");
            entry.addProperty("path", link[0]);
            entry.addProperty("type", link.length > 1 ? "link" : "file");
            if (link.length > 1) entry.addProperty("target", link[1]);
            entry.addProperty("size", 1);
            entry.addProperty("sha256", "a".repeat(64));
            files.add(entry);
        }
        var manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("platform", platform);
        manifest.addProperty("version", "2.0.0");
        manifest.add("files", files);
        return manifest;
    }

    @Test
    void safeRefusesPathsThatLeaveTheRoot() {
        // toAbsolutePath keeps base absolute even where "/tmp/install" alone would not be.
        Path base = Path.of("/tmp/install").toAbsolutePath();
        // A path under resources passes on windows-x64 and comes back resolved against base.
        assertEquals(base.resolve("resources/gson.jar"), FullUpdate.safe(base, "resources/gson.jar", "windows-x64"));
        // Each string breaks one rule: parent steps, an absolute path, a backslash, a drive
        // prefix, an empty segment, a dot segment, or nothing at all. The path doubles as the
        // assertion message, so a failure names it.
        for (String path : new String[]{"../x", "resources/../../x", "/etc/passwd", "resources\\x", "C:x", "resources//x", "./x", ""})
            assertThrows(SecurityException.class, () -> FullUpdate.safe(base, path, "linux-test"), path);
        // The first folder is checked per platform: other/ is refused on windows-x64, and
        // Resources/ on mac-arm64, where case matters.
        assertThrows(SecurityException.class, () -> FullUpdate.safe(base, "other/x", "windows-x64"));
        assertThrows(SecurityException.class, () -> FullUpdate.safe(base, "Resources/x", "mac-arm64"));
    }

    @Test
    void validateRefusesRepeatedNamesFilesUnderALinkAndAMissingEntryPoint() {
        FullUpdate.validate(manifest("windows-x64", "Sunny Launcher.exe", "resources/a"), "windows-x64");
        FullUpdate.validate(manifest("mac-arm64", "Contents/MacOS/SunnyLauncher", "Contents/Lib->MacOS"), "mac-arm64");
        // resources/a and resources/A differ only in case and are refused as a repeated name.
        assertThrows(SecurityException.class, () -> FullUpdate.validate(manifest("windows-x64", "Sunny Launcher.exe", "resources/a", "resources/A"), "windows-x64"));
        // Contents/lib/x would sit under the link Contents/Lib once case is ignored, so it is
        // refused.
        assertThrows(SecurityException.class, () -> FullUpdate.validate(manifest("mac-arm64", "Contents/MacOS/SunnyLauncher", "Contents/Lib->MacOS", "Contents/lib/x"), "mac-arm64"));
        // A link whose target climbs out of the install root is refused.
        assertThrows(SecurityException.class, () -> FullUpdate.validate(manifest("mac-arm64", "Contents/MacOS/SunnyLauncher", "Contents/Lib->../../x"), "mac-arm64"));
        // Without "Sunny Launcher.exe" the Windows manifest lacks its entry point and is refused.
        assertThrows(SecurityException.class, () -> FullUpdate.validate(manifest("windows-x64", "resources/a"), "windows-x64"));
        // A manifest for one platform is refused when validated for another.
        assertThrows(SecurityException.class, () -> FullUpdate.validate(manifest("mac-arm64", "Contents/MacOS/SunnyLauncher"), "windows-x64"));
    }
}
