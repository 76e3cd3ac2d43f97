/*
 * Tests FullUpdateHelper on a small app made of a version file and a shell script given the
 * Windows executable's name. The first test applies a staged version over an install and rolls it
 * back. The second drives main with a signed manifest and a job file whose parent process has
 * already ended; the new version never acknowledges within the one-second timeout, so the helper
 * must restore and relaunch the old one.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FullUpdateHelperTest {
    @TempDir
    Path dir;

    /**
     * An app whose "Sunny Launcher.exe" appends its version to launched.txt in the working folder.
     */
    static void app(Path root, String version) throws Exception {
        Files.createDirectories(root.resolve("resources"));
        Files.writeString(root.resolve("resources/version.txt"), version);
        Path exe = root.resolve("Sunny Launcher.exe");
        // A shell script despite the .exe name; it needs /bin/sh, and setPosixFilePermissions
        // throws on file systems without POSIX attributes, so these tests need a POSIX system.
        Files.writeString(exe, "#!/bin/sh\necho " + version + " >> launched.txt\n");
        Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    @Test
    void transactionApplyThenRollbackRestoresTheInstall() throws Exception {
        Path install = dir.resolve("install"), stage = dir.resolve("stage");
        app(install, "1.0.0");
        // runtime exists only in the old install: apply removing it and rollback bringing it back
        // show that the whole tree is swapped, not merged.
        Files.createDirectories(install.resolve("runtime"));
        app(stage, "2.0.0");
        var transaction = new FullUpdateHelper.Transaction(install, stage, dir.resolve("backup"), "linux-test");
        transaction.apply();
        assertEquals("2.0.0", Files.readString(install.resolve("resources/version.txt")));
        assertFalse(Files.exists(install.resolve("runtime")));
        transaction.rollback();
        assertEquals("1.0.0", Files.readString(install.resolve("resources/version.txt")));
        assertTrue(Files.isDirectory(install.resolve("runtime")));
    }

    @Test
    void mainRollsBackAndRelaunchesTheOldInstallWhenTheNewVersionNeverAcknowledges() throws Exception {
        Path install = dir.resolve("install"), stage = dir.resolve("update/stage"), data = dir.resolve("data");
        Path helper = Files.createDirectories(data.resolve("maintenance/job"));
        app(install, "1.0.0");
        app(stage, "2.0.0");
        var files = new JsonArray();
        // Both entries carry the staged files' real size and hash, so the signed manifest matches
        // the stage exactly.
        for (String path : new String[]{"Sunny Launcher.exe", "resources/version.txt"}) {
            var entry = new JsonObject();
            entry.addProperty("path", path);
            entry.addProperty("type", "file");
            entry.addProperty("size", Files.size(stage.resolve(path)));
            entry.addProperty("sha256", SunnyLauncher.fileHash(stage.resolve(path)));
            files.add(entry);
        }
        var manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("platform", "linux-test");
        manifest.addProperty("version", "2.0.0");
        manifest.add("files", files);
        byte[] raw = SunnyLauncher.bytes(manifest);
        Files.write(helper.resolve("manifest.json"), raw);
        Files.write(helper.resolve("manifest.sig"), UpdateKey.sign(raw));
        // The process has exited by the time its pid goes into the job, so the helper finds its
        // parent already gone and goes on at once.
        Process parent = new ProcessBuilder("true").start();
        parent.waitFor();
        var job = new JsonObject();
        job.addProperty("parentPid", parent.pid());
        job.addProperty("platform", "linux-test");
        job.addProperty("install", install.toString());
        job.addProperty("stage", stage.toString());
        job.addProperty("backup", dir.resolve("update/previous").toString());
        job.addProperty("data", data.toString());
        job.addProperty("token", "token");
        Files.write(helper.resolve("job.json"), SunnyLauncher.bytes(job));
        // Cuts the wait for the new version's acknowledgement to one second; the property stays
        // set for the rest of this JVM.
        System.setProperty("sunny.update.healthTimeoutSeconds", "1");

        FullUpdateHelper.main(new String[]{helper.resolve("job.json").toString()});

        // The helper records the outcome in last-full-update.json under the data folder.
        assertEquals("failed", SunnyLauncher.json(Files.readAllBytes(data.resolve("last-full-update.json"))).get("state").getAsString());
        assertEquals("1.0.0", Files.readString(install.resolve("resources/version.txt")));
        // The scripts append to launched.txt in their working folder, so finding it in dir shows
        // that both ran with dir as working folder.
        Path launched = dir.resolve("launched.txt");
        // Polls up to 100 × 100 ms, ten seconds in all, because the relaunched script runs as a
        // separate process and may finish after main returns.
        for (int i = 0; i < 100 && !(Files.exists(launched) && Files.readString(launched).contains("1.0.0")); i++) Thread.sleep(100);
        // Both versions ran, in order: 2.0.0 first, never acknowledging, then 1.0.0 after the
        // rollback.
        assertEquals("2.0.0\n1.0.0\n", Files.readString(launched));
    }
}
