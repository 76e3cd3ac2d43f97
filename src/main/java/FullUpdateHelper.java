/*
 * Runs as a separate helper process that swaps a launcher installation for a staged build and
 * keeps the swap only if the new build reports that it started. main reads a job file, checks the
 * signed manifest and the staged tree, and waits for the old launcher process to exit. Under a
 * file lock on launcher.lock it runs a Transaction, which moves the old files to a backup, moves
 * the staged files into place and journals each step. It then writes a pending file naming the
 * helper directory and token, launches the new build, and polls for the ack.json that signalHealth
 * writes from inside that build. If any step fails, it stops the new process, rolls the
 * transaction back, relaunches and records the failure in last-full-update.json.
 */
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class FullUpdateHelper {
    /**
     * This file in the data directory is the handshake between main, which writes it, and
     * signalHealth in the launched build, which reads it.
     */
    static Path pending(Path data) {
        return data.resolve("pending-full-update.json");
    }

    /**
     * Does nothing unless a pending file exists, and any error is only printed, so a normal start
     * with no update in progress is unaffected. The pid it writes is what main uses to stop this
     * process if the update is abandoned; only the "healthy" state ends awaitHealth.
     */
    static void signalHealth(Path data, boolean healthy) {
        try {
            Path p = pending(data);
            if (!Files.isRegularFile(p)) return;
            JsonObject pending = SunnyLauncher.json(Files.readAllBytes(p));
            // The path is normalized before the prefix check, so "." and ".." segments cannot lead
            // out of the maintenance directory.
            Path helper = Path.of(pending.get("helper").getAsString()).normalize();
            // Only acknowledge helpers living inside our own maintenance directory
            if (!helper.startsWith(data.toAbsolutePath().resolve("maintenance"))) return;
            JsonObject ack = new JsonObject();
            ack.addProperty("token", pending.get("token").getAsString());
            ack.addProperty("pid", ProcessHandle.current().pid());
            ack.addProperty("state", healthy ? "healthy" : "starting");
            SunnyLauncher.atomic(helper.resolve("ack.json"), SunnyLauncher.bytes(ack));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes at most 12 attempts 250 ms apart, about three seconds in all, and rethrows the last
     * IOException if none succeeds. When the file system cannot move atomically, it makes one
     * plain move attempt, and that attempt is not retried.
     */
    static void move(Path source, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        IOException last = null;
        // Retry a few times: files may still be held open briefly by the exiting launcher
        for (int i = 0; i < 12; i++) {
            try {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(source, target);
                return;
            } catch (IOException e) {
                last = e;
                Thread.sleep(250);
            }
        }
        throw last;
    }

    /**
     * backed and placed list the names whose moves finished, in order, so rollback undoes only the
     * steps that actually completed. The journal is transaction.json, which sits beside the backup
     * path.
     */
    static class Transaction {
        final Path install, stage, backup, journal;
        final String platform;
        final List<String> backed = new ArrayList<>();
        final List<String> placed = new ArrayList<>();

        Transaction(Path install, Path stage, Path backup, String platform) {
            this.install = install;
            this.stage = stage;
            this.backup = backup;
            this.platform = platform;
            this.journal = backup.resolveSibling("transaction.json");
        }

        /**
         * Each call rewrites the whole journal with the current lists, so the file always shows
         * the latest state and exactly which entries have moved so far.
         */
        void log(String state) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("state", state);
            o.addProperty("install", install.toString());
            o.addProperty("backup", backup.toString());
            o.add("backed", SunnyLauncher.GSON.toJsonTree(backed));
            o.add("placed", SunnyLauncher.GSON.toJsonTree(placed));
            SunnyLauncher.atomic(journal, SunnyLauncher.bytes(o));
        }

        /**
         * On mac the bundle moves as one unit, recorded under the marker "app"; elsewhere each
         * WIN_ROOTS entry is moved to the backup and then replaced from the stage. On any failure
         * it rolls back and rethrows the original exception, unless rollback itself throws, in
         * which case that exception propagates instead.
         */
        void apply() throws Exception {
            log("starting");
            try {
                if (platform.startsWith("mac")) {
                    if (Files.exists(install, LinkOption.NOFOLLOW_LINKS)) {
                        move(install, backup);
                        backed.add("app");
                        log("backed-up");
                    }
                    move(stage, install);
                    placed.add("app");
                } else {
                    Files.createDirectories(backup);
                    for (String name : FullUpdate.WIN_ROOTS) {
                        Path i = install.resolve(name), s = stage.resolve(name);
                        if (Files.exists(i, LinkOption.NOFOLLOW_LINKS)) {
                            move(i, backup.resolve(name));
                            backed.add(name);
                            log("backed-up");
                        }
                        // An entry missing from the stage is not placed, so after its backup move
                        // it no longer exists in the install directory.
                        if (Files.exists(s, LinkOption.NOFOLLOW_LINKS)) {
                            move(s, i);
                            placed.add(name);
                            log("placing");
                        }
                    }
                }
                log("installed");
            } catch (Exception e) {
                rollback();
                throw e;
            }
        }

        /**
         * Placed entries are moved aside into the sibling "failed" directory first, so each
         * install path is vacant before its backup is moved back. Example: backed=[a,b] and
         * placed=[a] moves install/a to failed/a, then restores a and b from the backup.
         */
        void rollback() throws Exception {
            Path failed = backup.resolveSibling("failed");
            Files.createDirectories(failed);
            if (platform.startsWith("mac")) {
                if (placed.contains("app") && Files.exists(install)) move(install, failed.resolve("Sunny Launcher.app"));
                if (backed.contains("app") && Files.exists(backup)) move(backup, install);
            } else {
                for (String name : placed)
                    if (Files.exists(install.resolve(name), LinkOption.NOFOLLOW_LINKS))
                        move(install.resolve(name), failed.resolve(name));
                for (String name : backed)
                    if (Files.exists(backup.resolve(name), LinkOption.NOFOLLOW_LINKS))
                        move(backup.resolve(name), install.resolve(name));
            }
            log("rolled-back");
        }
    }

    /**
     * Starts the launcher without waiting for it. On mac, "open -n" opens a new instance of the
     * bundle; elsewhere the executable inside the install directory is run.
     */
    static void launch(Path install, String platform) throws Exception {
        ProcessBuilder builder = platform.startsWith("mac")
                ? new ProcessBuilder("/usr/bin/open", "-n", install.toString())
                : new ProcessBuilder(install.resolve("Sunny Launcher.exe").toString());
        builder.directory(install.getParent().toFile());
        builder.start();
    }

    // Polls four times a second for a matching "healthy" acknowledgement
    static boolean awaitHealth(Path job, String token, int seconds) throws Exception {
        // Example: 90 seconds gives 360 polls. Unreadable files and acknowledgements with another
        // token or state are skipped, and polling continues.
        for (int i = 0; i < seconds * 4; i++) {
            Path ack = job.resolve("ack.json");
            if (Files.isRegularFile(ack)) {
                try {
                    JsonObject o = SunnyLauncher.json(Files.readAllBytes(ack));
                    if (o.get("token").getAsString().equals(token) && o.get("state").getAsString().equals("healthy"))
                        return true;
                } catch (Exception ignored) {}
            }
            Thread.sleep(250);
        }
        return false;
    }

    /**
     * args[0] is the job file. Its directory also holds manifest.json, manifest.sig and, later,
     * ack.json.
     */
    public static void main(String[] args) throws Exception {
        Path job = Path.of(args[0]).toAbsolutePath();
        JsonObject config = SunnyLauncher.json(Files.readAllBytes(job));
        Path helper = job.getParent();
        Path data = Path.of(config.get("data").getAsString()).toAbsolutePath();
        Path install = Path.of(config.get("install").getAsString());
        Path stage = Path.of(config.get("stage").getAsString());
        Path backup = Path.of(config.get("backup").getAsString());
        String platform = config.get("platform").getAsString();
        String token = config.get("token").getAsString();
        // Used for relaunching when the install path no longer exists after a failure.
        Path fallback = config.has("fallbackInstall") ? Path.of(config.get("fallbackInstall").getAsString()) : install;
        byte[] signedManifest = Files.readAllBytes(helper.resolve("manifest.json"));
        // The signature is checked over the exact bytes that are parsed next, and the staged tree
        // is checked against that manifest before anything is moved.
        SunnyLauncher.verify(signedManifest, Files.readAllBytes(helper.resolve("manifest.sig")));
        JsonObject manifest = SunnyLauncher.json(signedManifest);
        FullUpdate.validate(manifest, platform);
        FullUpdate.verifyTree(stage, manifest);

        Optional<ProcessHandle> old = ProcessHandle.of(config.get("parentPid").getAsLong());
        // A timeout here escapes main before the try block, so nothing is moved and no launcher is
        // started.
        if (old.isPresent()) old.get().onExit().get(60, TimeUnit.SECONDS);

        Transaction txn = new Transaction(install, stage, backup, platform);
        boolean replaced = false;
        try {
            // tryLock returns null while another process holds the lock. The lock is released
            // before launch so the new build can take it.
            try (FileChannel ch = FileChannel.open(data.resolve("launcher.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    FileLock lock = ch.tryLock()) {
                if (lock == null) throw new IOException("Другой экземпляр лаунчера открыт; обновление отложено");
                txn.apply();
                // Set only after apply returns. If apply throws, it has already rolled back, so
                // the handler only relaunches.
                replaced = true;
                JsonObject pending = new JsonObject();
                pending.addProperty("helper", helper.toString());
                pending.addProperty("token", token);
                // Written before launch so the new process finds it when it starts.
                SunnyLauncher.atomic(pending(data), SunnyLauncher.bytes(pending));
            }
            launch(install, platform);
            // The wait defaults to 90 seconds and can be changed with the system property
            // sunny.update.healthTimeoutSeconds.
            if (!awaitHealth(helper, token, Integer.getInteger("sunny.update.healthTimeoutSeconds", 90)))
                throw new IOException("Новая версия не подтвердила запуск");
            Files.deleteIfExists(pending(data));
            txn.log("healthy");
            JsonObject result = new JsonObject();
            result.addProperty("version", manifest.get("version").getAsString());
            result.addProperty("state", "installed");
            SunnyLauncher.atomic(data.resolve("last-full-update.json"), SunnyLauncher.bytes(result));
        } catch (Exception e) {
            e.printStackTrace();
            // If destroy does not end the process within 5 seconds, it is killed forcibly. A
            // second timeout there escapes main.
            if (replaced) {
                // Stop the new version if it is still running before restoring the backup
                Path ack = helper.resolve("ack.json");
                if (Files.isRegularFile(ack)) {
                    JsonObject candidate = SunnyLauncher.json(Files.readAllBytes(ack));
                    if (candidate.get("token").getAsString().equals(token)) {
                        Optional<ProcessHandle> crashed = ProcessHandle.of(candidate.get("pid").getAsLong());
                        if (crashed.isPresent() && crashed.get().isAlive()) {
                            crashed.get().destroy();
                            try { crashed.get().onExit().get(5, TimeUnit.SECONDS); }
                            catch (Exception ignored) { crashed.get().destroyForcibly(); crashed.get().onExit().get(5, TimeUnit.SECONDS); }
                        }
                    }
                }
                try (FileChannel ch = FileChannel.open(data.resolve("launcher.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                        FileLock lock = ch.tryLock()) {
                    // If the lock is still held, rollback is skipped, the backup is left where it
                    // is, and the exception leaves main without relaunching or writing a result.
                    if (lock == null)
                        throw new IOException("Восстановление отложено: приложение занято; резервная копия " + backup);
                    txn.rollback();
                }
                Files.deleteIfExists(pending(data));
                launch(Files.exists(install) ? install : fallback, platform);
            }
            // The transaction was never committed here, so only a relaunch is needed.
            if (!replaced) launch(Files.exists(install) ? install : fallback, platform);
            JsonObject result = new JsonObject();
            result.addProperty("state", "failed");
            result.addProperty("message", e.getMessage());
            result.addProperty("backup", backup.toString());
            SunnyLauncher.atomic(data.resolve("last-full-update.json"), SunnyLauncher.bytes(result));
        }
    }
}
