/*
 * Tests Bootstrap's check of a launcher folder against its signed manifest, and its version
 * comparison. payload rewrites launcher.json and launcher.sig in the temporary folder for a given
 * set of names, so each step of the first test changes one thing and expects verifyPayload to
 * refuse it.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootstrapTest {
    @TempDir
    Path dir;

    /**
     * Writes the named files where missing, and a manifest of them signed with the project's key.
     */
    void payload(String... names) throws Exception {
        var files = new JsonArray();
        for (String name : names) {
            Path file = dir.resolve(name);
            // Existing files keep their bytes and are hashed as they now stand; a new file holds
            // its own name as content.
            if (!Files.exists(file)) Files.writeString(file, name);
            var entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("size", Files.size(file));
            entry.addProperty("sha256", SunnyLauncher.fileHash(file));
            files.add(entry);
        }
        var manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("version", "1.4.0");
        manifest.add("files", files);
        byte[] raw = SunnyLauncher.bytes(manifest);
        Files.write(dir.resolve("launcher.json"), raw);
        Files.write(dir.resolve("launcher.sig"), UpdateKey.sign(raw));
    }

    @Test
    void signedPayloadPassesAndChangedOrIncompleteOnesAreRefused() throws Exception {
        // The steps depend on state left by earlier ones: icon.png is changed by one letter to
        // break its hash, then deleted so the next payload call writes it afresh.
        payload("sunny-launcher.jar", "icon.png", "brand.png");
        Bootstrap.verifyPayload(dir);
        Files.writeString(dir.resolve("icon.png"), "icon.pnG");
        assertThrows(SecurityException.class, () -> Bootstrap.verifyPayload(dir));
        Files.delete(dir.resolve("icon.png"));
        payload("sunny-launcher.jar", "icon.png", "brand.png");
        // The manifest still lists brand.png, but the file is gone.
        Files.delete(dir.resolve("brand.png"));
        assertThrows(SecurityException.class, () -> Bootstrap.verifyPayload(dir));
        // A manifest that leaves out brand.png, which is still on disk, is refused; so is one
        // listing a fourth file, even though payload has created extra.jar and its hash matches.
        payload("sunny-launcher.jar", "icon.png");
        assertThrows(SecurityException.class, () -> Bootstrap.verifyPayload(dir));
        payload("sunny-launcher.jar", "icon.png", "brand.png", "extra.jar");
        assertThrows(SecurityException.class, () -> Bootstrap.verifyPayload(dir));
        payload("sunny-launcher.jar", "icon.png", "brand.png");
        // A signature made with the right key over different bytes must not pass.
        Files.write(dir.resolve("launcher.sig"), UpdateKey.sign("{}".getBytes()));
        assertThrows(SecurityException.class, () -> Bootstrap.verifyPayload(dir));
    }

    @Test
    void newerComparesPartsAsNumbers() {
        // Parts compare as numbers, so 10 beats 9 where string order would not; equal versions are
        // not newer.
        assertTrue(Bootstrap.newer("1.10.0", "1.9.9"));
        assertFalse(Bootstrap.newer("1.3.1", "1.3.1"));
        assertFalse(Bootstrap.newer("1.2.10", "1.3.0"));
    }
}
