/*
 * Runs the launcher window and its start-up work. main takes an exclusive lock on a file in the
 * data folder, so a second start against the same folder only shows a message and returns. It then
 * builds the window and, on one background thread, adds the server to the game's server list,
 * fetches a newer signed launcher and checks for a full application update. Each step reports
 * through show, which changes the shared lines array and the status area only on the Swing event
 * thread. Downloads go through get, which caps the response size, and verify, which checks the
 * signature before a manifest is parsed.
 */
import com.formdev.flatlaf.FlatLightLaf;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

public class SunnyLauncher {
    /**
     * Matched on the os.name prefix; main uses these two flags to pick the game's default folder.
     */
    static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");
    static final boolean MAC = System.getProperty("os.name").startsWith("Mac");
    static final Gson GSON = new Gson();
    /**
     * Shared by every get call; the NORMAL policy follows redirects except from HTTPS to HTTP, and
     * connecting gives up after 20 seconds, apart from the one-minute timeout on each request.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20)).build();
    /**
     * Ed25519 public key (X.509) of update manifests. Its private half is the update server
     * stand-in's stubs/update-signing-key.txt.
     */
    static final String UPDATE_KEY = "MCowBQYDK2VwAyEAdO5De50/0JOARSanUqTIz1qKw1UXJfxsC/zPKtls3kM=";
    /**
     * Held while the launcher runs; FullUpdateHelper takes the same lock to swap files.
     */
    static FileLock lock;
    /**
     * One status line for each start-up step: server list, launcher update, full update.
     */
    static final String[] lines = {"", "", ""};
    /**
     * Created inside invokeAndWait in main before the worker thread starts, so show's event-thread
     * tasks always find it set.
     */
    static JTextArea status;

    /**
     * The update host; the sunny.updates property points it elsewhere.
     */
    static String updates() {
        // The manifest, signature and object URLs in updateLauncher are all built on this value.
        return System.getProperty("sunny.updates", "https://updates.example");
    }

    static JsonObject json(byte[] data) {
        // Decodes the bytes as UTF-8 and needs a JSON object at the top; an array or a bare value
        // makes getAsJsonObject throw.
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] bytes(JsonObject object) {
        // Compact Gson output in UTF-8; the tests sign exactly these bytes, so a signature covers
        // this form and no reformatted one.
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so a large file is never loaded whole,
     * and returns 64 lowercase hex characters.
     */
    static String fileHash(Path file) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Readers see either the old or the new content: a temporary file beside the target is moved
     * over it.
     */
    static void atomic(Path target, byte[] data) throws IOException {
        // The temporary file sits in the target's own folder because an atomic move cannot cross
        // file systems; toAbsolutePath keeps getParent non-null when the target is a bare name.
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), "." + target.getFileName(), ".tmp");
        Files.write(temp, data);
        // ATOMIC_MOVE throws instead of falling back to a copy when the file system cannot rename
        // atomically; in that case the temporary file stays behind.
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Wants HTTP 200 and refuses a body longer than limit, reading at most one byte past it.
     */
    static byte[] get(String url, long limit) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(1)).GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            // The status is checked before anything is read, so an error page is never returned as
            // data; the try closes the body stream on every path.
            if (response.statusCode() != 200) throw new IOException("Сервер обновлений: HTTP " + response.statusCode());
            // A declared length over the limit is refused before reading; a missing Content-Length
            // counts as 0 and leaves the check to the read below.
            if (response.headers().firstValueAsLong("Content-Length").orElse(0) > limit)
                throw new SecurityException("Ответ сервера обновлений слишком большой");
            // Reading limit + 1 bytes tells an exact-limit body from a longer one: with limit
            // 4096, a 4097-byte result is refused. limit must stay below Integer.MAX_VALUE for the
            // int cast and the + 1.
            byte[] body = in.readNBytes((int) limit + 1);
            if (body.length > limit) throw new SecurityException("Ответ сервера обновлений слишком большой");
            return body;
        }
    }

    /**
     * Checks an Ed25519 signature over the raw bytes against UPDATE_KEY.
     */
    static void verify(byte[] data, byte[] signature) throws Exception {
        // The key is rebuilt from UPDATE_KEY on each call; callers carry on only when this returns
        // normally, and any change to the bytes, even whitespace, breaks the match.
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(UPDATE_KEY))));
        verifier.update(data);
        if (!verifier.verify(signature)) throw new SecurityException("Подпись обновления не совпала");
    }

    /**
     * The write to lines and the redraw both run on the event thread, so the array is only touched
     * there. strip drops empty lines at either end: with only step 1 set, the joined text
     * "\nmsg\n" shows as "msg".
     */
    static void show(int step, String message) {
        SwingUtilities.invokeLater(() -> {
            lines[step] = message;
            status.setText(String.join("\n", lines).strip());
        });
    }

    /**
     * Some exceptions carry no message; toString then gives at least the class name.
     */
    static String error(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Downloads a newer signed launcher into launcher-versions/VERSION and points
     * launcher-active.txt at it, so Bootstrap runs it on the next start.
     */
    static String updateLauncher(Path data) throws Exception {
        // The manifest is capped at 1 MiB and the signature at 4 KiB, and both arrive before
        // verify, so nothing in the manifest is read unless the signature matches.
        byte[] raw = get(updates() + "/updates/launcher.json", 1024 * 1024), sig = get(updates() + "/updates/launcher.sig", 4096);
        verify(raw, sig);
        JsonObject manifest = json(raw);
        // Any checks on the manifest's shape are left to Bootstrap.validateManifest, which runs
        // before the fields below are read.
        Bootstrap.validateManifest(manifest);
        String version = manifest.get("version").getAsString();
        // The launcher in use is the downloaded one Bootstrap handed over to, else the bundled 1.3.1.
        String code = System.getProperty("sunny.code");
        // The running version is the last path element of sunny.code: …/launcher-versions/1.4.0
        // gives 1.4.0. Only a strictly newer version goes on.
        if (!Bootstrap.newer(version, code == null ? "1.3.1" : Path.of(code).getFileName().toString()))
            return "Лаунчер последней версии";
        // Each version gets its own folder, and a newer one always differs from the version in
        // use, so the running launcher's files are left alone.
        Path directory = data.resolve("launcher-versions").resolve(version);
        for (var element : manifest.getAsJsonArray("files")) {
            var file = element.getAsJsonObject();
            String sha = file.get("sha256").getAsString();
            Path target = directory.resolve(file.get("name").getAsString());
            // download never overwrites, so a file left by an interrupted attempt goes first.
            Files.deleteIfExists(target);
            // Objects are fetched by their SHA-256 name, with the expected size and hash handed to
            // FullUpdate.download.
            FullUpdate.download(updates() + "/downloads/full-objects/" + sha, target, file.get("size").getAsLong(), sha);
        }
        // The manifest and signature are written only after every file is in place, so
        // Bootstrap.verifyPayload checks the finished folder as a whole.
        atomic(directory.resolve("launcher.json"), raw);
        atomic(directory.resolve("launcher.sig"), sig);
        Bootstrap.verifyPayload(directory);
        // launcher-active.txt is switched last, so a failure at any earlier step leaves Bootstrap
        // pointed at the previous launcher.
        atomic(data.resolve("launcher-active.txt"), version.getBytes(StandardCharsets.UTF_8));
        return "Загружен лаунчер " + version + ", он запустится при следующем старте";
    }

    public static void main(String[] args) throws Exception {
        FlatLightLaf.setup();
        Path data = Bootstrap.data();
        // The folder must exist before the lock file can be created in it.
        Files.createDirectories(data);
        // tryLock returns null when another process holds the lock; the lock and its channel stay
        // referenced from the static field and are never released here.
        lock = FileChannel.open(data.resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
        if (lock == null) {
            JOptionPane.showMessageDialog(null, "Лаунчер уже открыт", "Sunny Launcher", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // images falls back to the bundled resources folder when sunny.code is unset, so the icon
        // and brand come from the downloaded launcher's folder when one is running.
        Path resources = Path.of(System.getProperty("sunny.resources", ".")).toAbsolutePath();
        Path images = Path.of(System.getProperty("sunny.code", resources.toString()));
        // Swing components are built on the event thread; the three-row text area fits the three
        // status lines.
        SwingUtilities.invokeAndWait(() -> {
            var frame = new JFrame("Sunny Launcher");
            frame.setIconImage(new ImageIcon(images.resolve("icon.png").toString()).getImage());
            frame.add(new JLabel(new ImageIcon(images.resolve("brand.png").toString())), BorderLayout.CENTER);
            status = new JTextArea(3, 48);
            status.setEditable(false);
            frame.add(status, BorderLayout.SOUTH);
            // Closing the window ends the whole process, including a worker thread still
            // downloading.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        // Called once the window is showing; with a pending helper job this leads to the healthy
        // acknowledgement that the tests wait for.
        FullUpdateHelper.signalHealth(data, true);
        // The steps run in order on one thread, each in its own try, so a failure is shown on its
        // own line and the next step still runs.
        new Thread(() -> {
            try {
                // sunny.game overrides the game's default folder: under APPDATA on Windows, under
                // Application Support on macOS, and in the home folder elsewhere.
                Path game = Path.of(System.getProperty("sunny.game", WINDOWS ? System.getenv("APPDATA") + "/.minecraft"
                        : System.getProperty("user.home") + (MAC ? "/Library/Application Support/minecraft" : "/.minecraft")));
                Files.createDirectories(game);
                ServerList.merge(game.resolve("servers.dat"), System.getProperty("sunny.server", "play.sunny.example:25565"));
                show(0, "Сервер Sunny добавлен в список серверов");
            } catch (Exception e) {
                show(0, "Список серверов: " + error(e));
            }
            try {
                show(1, updateLauncher(data));
            } catch (Exception e) {
                show(1, "Обновление лаунчера: " + error(e));
            }
            try {
                var update = new FullUpdate(resources, data, message -> show(2, message));
                if (update.check()) {
                    // The install target is filled in from userInstallTarget only when
                    // needsInstallLocation asks for it, and always before prepare.
                    if (update.needsInstallLocation()) update.installTarget = update.userInstallTarget();
                    FullUpdate.execute(update.prepare());
                    // The helper waits for this process to end before it swaps the files.
                    System.exit(0);
                }
                // Reached only when check returned false, since the update branch ends the
                // process.
                show(2, "Приложение последней версии");
            } catch (Exception e) {
                show(2, "Обновление приложения: " + error(e));
            }
        }).start();
    }
}
