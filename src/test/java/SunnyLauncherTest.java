/*
 * start publishes launcher version 9.9.9 into a store, serves it on a free loopback port, writes a
 * pending helper job, and starts Bootstrap in a child JVM with the data folder, game folder,
 * server, update host and resources set by system properties. The tests share that one child and
 * each polls for the file it needs, so none relies on test order; stop destroys both processes.
 * The second-start test also runs SunnyLauncher.main in this JVM, where tryLock fails because the
 * child holds the lock.
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the launcher as a user does, through Bootstrap in a process of its own, against the
 * update server stand-in publishing a newer launcher.
 */
class SunnyLauncherTest {
    @TempDir
    static Path dir;
    static Path data, game;
    static Process server, launcher;

    static Process java(String... args) throws Exception {
        // Uses the java binary of the running JVM; child stderr goes to the test output, while
        // stdout stays readable through the Process.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static void waitFor(Path file) throws Exception {
        // Polls for up to 60 seconds, 600 × 100 ms, then fails with the missing file's path.
        for (int i = 0; i < 600 && !Files.exists(file); i++) Thread.sleep(100);
        assertTrue(Files.exists(file), file + " was not written");
    }

    @BeforeAll
    static void start() throws Exception {
        data = dir.resolve("data");
        game = dir.resolve("game");
        Path payload = Files.createDirectories(dir.resolve("payload"));
        // sunny-launcher.jar holds only a line of text; in these tests it is downloaded and
        // verified but never run.
        for (String name : new String[]{"icon.png", "brand.png"}) Files.copy(Path.of("src/main/app", name), payload.resolve(name));
        Files.writeString(payload.resolve("sunny-launcher.jar"), "launcher 9.9.9");
        // Finds the Gson jar this JVM loaded, so the single-file server program can compile and
        // run against it.
        String gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String store = dir.resolve("store").toString();
        // Exit code 0 means the 9.9.9 launcher payload was published into store.
        assertEquals(0, java("-cp", gson, "stubs/UpdateServer.java", "launcher", store, payload.toString(), "9.9.9").waitFor());
        // Port 0 lets the system choose a free port; the first line the server prints holds its
        // URL, which is cut from "http" onwards below.
        server = java("-cp", gson, "stubs/UpdateServer.java", "serve", store, "0");
        String serving = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        var pending = new JsonObject();
        pending.addProperty("helper", Files.createDirectories(data.resolve("maintenance/job")).toString());
        pending.addProperty("token", "token");
        // A pending job naming maintenance/job with token "token" is what the started launcher
        // acknowledges into ack.json there.
        Files.write(FullUpdateHelper.pending(data), SunnyLauncher.bytes(pending));
        // Bootstrap runs with this JVM's classpath, so the child uses the classes under test.
        launcher = java("-cp", System.getProperty("java.class.path"), "-Dsunny.data=" + data, "-Dsunny.game=" + game,
                "-Dsunny.server=" + ServerListTest.SERVER, "-Dsunny.updates=" + serving.substring(serving.indexOf("http")),
                "-Dsunny.resources=src/main/app", "Bootstrap");
    }

    @AfterAll
    static void stop() {
        launcher.destroy();
        server.destroy();
    }

    @Test
    void aSecondStartSaysTheLauncherIsOpenAndExits() throws Exception {
        // The child takes its lock before it signals health, so once ack.json exists the lock is
        // surely held.
        waitFor(data.resolve("maintenance/job/ack.json"));
        // Points this JVM at the child's data folder and so at the same launcher.lock.
        System.setProperty("sunny.data", data.toString());
        // main runs on its own thread because showMessageDialog blocks until the dialog is
        // answered.
        var second = new Thread(() -> {
            try {
                SunnyLauncher.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        JOptionPane pane = null;
        // Searches the visible windows for up to 30 seconds and takes the option pane, the
        // dialog's first content component.
        for (int i = 0; i < 300 && pane == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog dialog) pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        }
        assertNotNull(pane);
        assertEquals("Лаунчер уже открыт", pane.getMessage());
        // Setting a value closes the modal dialog, which lets main return.
        pane.setValue(JOptionPane.OK_OPTION);
        second.join(10_000);
        assertFalse(second.isAlive());
    }

    @Test
    void acknowledgesTheVersionAHelperInstalled() throws Exception {
        waitFor(data.resolve("maintenance/job/ack.json"));
        var ack = SunnyLauncher.json(Files.readAllBytes(data.resolve("maintenance/job/ack.json")));
        assertEquals("token", ack.get("token").getAsString());
        assertEquals("healthy", ack.get("state").getAsString());
    }

    @Test
    void putsTheServerFirstInTheGamesList() throws Exception {
        waitFor(game.resolve("servers.dat"));
        assertEquals(List.of(ServerListTest.SERVER), ServerListTest.ips(game.resolve("servers.dat")));
    }

    @Test
    void downloadsANewerLauncherAndPointsBootstrapAtIt() throws Exception {
        waitFor(data.resolve("launcher-active.txt"));
        assertEquals("9.9.9", Files.readString(data.resolve("launcher-active.txt")));
        // Throws if the downloaded folder does not match its signed manifest.
        Bootstrap.verifyPayload(data.resolve("launcher-versions/9.9.9"));
    }
}
