/*
 * Self-updates the installed application from a package manifest. check() downloads the platform's
 * manifest and its .sig file, passes both to SunnyLauncher.verify, validates the manifest and
 * compares versions. prepare() must run after a successful check(): it builds a complete new copy
 * of the app in a temporary staging folder, reusing matching local files and downloading the rest
 * by hash, then verifies that tree. prepare() also fills a helper folder with a copy of the
 * running Java runtime, the jars, the manifest and a job file. execute() then starts a separate
 * JVM on that job.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Holds state between calls: check() fills manifest, raw and sig, and prepare() reads them, so the
 * same instance must be used for both.
 */
public class FullUpdate {
    /**
     * Top-level names a Windows package may contain; safe() rejects any entry whose first path
     * segment is not listed here.
     */
    static final Set<String> WIN_ROOTS = Set.of("resources", "runtime", "Sunny Launcher.exe", "НАЧНИ-ЗДЕСЬ.txt", "PollyMC-LICENSE.md");
    final Path resources, data, install;
    final String platform;
    final Consumer<String> report;
    /**
     * raw and sig are kept as bytes so prepare() can verify them again and write them unchanged
     * into the helper folder.
     */
    JsonObject manifest; byte[] raw, sig;
    /**
     * Null means install over the running copy. When set, prepare() stages beside this path and
     * records it as the job's install, keeping the original as fallbackInstall.
     */
    Path installTarget;
    FullUpdate(Path resources, Path data, Consumer<String> report) throws IOException {
        // toRealPath resolves links and fails if the folder is missing, so the parent steps below
        // walk the real bundle layout.
        this.resources = resources.toRealPath();
        this.data = data.toAbsolutePath();
        this.report = report;
        if (SunnyLauncher.MAC) {
            // On a Mac, resources is X.app/Contents/Resources, so two parents up gives the .app
            // bundle. The next check rejects any other layout.
            install = this.resources.getParent().getParent();
            if (!install.getFileName().toString().endsWith(".app") || !this.resources.endsWith("Contents/Resources"))
                throw new IOException("Не удалось определить папку приложения");
            // aarch64 selects the arm64 package; every other architecture gets the Intel package.
            platform = System.getProperty("os.arch").equals("aarch64") ? "mac-arm64" : "mac-intel";
        } else if (SunnyLauncher.WINDOWS) {
            install = this.resources.getParent();
            platform = "windows-x64";
        } else {
            // Обновления выходят только на Mac и Windows.
            install = this.resources.getParent();
            // This platform makes check() return false at once, so no package is ever fetched.
            platform = "linux-test";
        }
    }
    boolean needsInstallLocation() {
        // Mac only. True when the app runs from a translocated copy or when the bundle's parent
        // folder is not writable, since prepare() stages in that parent. check() then reports an
        // update even at the same version.
        return platform.startsWith("mac") && (install.toString().contains("/AppTranslocation/") || !Files.isWritable(install.getParent()));
    }
    Path userInstallTarget() throws IOException {
        Path applications = Path.of(System.getProperty("user.home"), "Applications");
        Files.createDirectories(applications);
        Path appDir = applications.resolve("Sunny Launcher.app");
        // NOFOLLOW_LINKS makes even a dangling link count as existing. An existing bundle is
        // refused if it is a link, lacks a regular Info.plist, or its plist lacks the bundle
        // identifier. A missing bundle is returned as the new target.
        if (Files.exists(appDir, LinkOption.NOFOLLOW_LINKS) && (Files.isSymbolicLink(appDir)
                || !Files.isRegularFile(appDir.resolve("Contents/Info.plist"))
                || !Files.readString(appDir.resolve("Contents/Info.plist")).contains("studio.cherdak.sunny")))
            throw new IOException("В личной папке Applications уже есть другое приложение с таким именем. Перенеси Sunny Launcher через Finder в Программы и открой оттуда.");
        return appDir;
    }
    static Path safe(Path base, String relative, String platform) {
        // Text checks before any resolution: no backslash, colon, NUL, leading slash or empty
        // segment, and no "." or ".." segment. For example "Contents/../x" fails here.
        if (relative.isBlank() || relative.contains("\\") || relative.contains(":") || relative.contains("\0") || relative.startsWith("/") || relative.contains("//") || Arrays.asList(relative.split("/")).contains(".") || Arrays.asList(relative.split("/")).contains("..")) throw new SecurityException("Недопустимый путь пакета");
        Path resolved = base.resolve(relative).normalize();
        // Repeats the containment check on the normalized path as a second guard.
        if (!resolved.startsWith(base)) throw new SecurityException("Путь вне приложения");
        // The first segment decides the allowed root: "Contents" on a Mac, WIN_ROOTS on Windows,
        // and no restriction for linux-test.
        String root = Path.of(relative).getName(0).toString();
        if (platform.startsWith("mac") && !root.equals("Contents")) throw new SecurityException("Путь вне Mac-пакета");
        if (platform.equals("windows-x64") && !WIN_ROOTS.contains(root)) throw new SecurityException("Путь вне компонентов Windows");
        return resolved;
    }
    static void validate(JsonObject m, String platform) {
        // Requires schema 1, this exact platform and a version of three dotted groups of 1 to 4
        // digits: "1.12.0" passes, "1.2" fails.
        if (m.get("schema").getAsInt() != 1 || !m.get("platform").getAsString().equals(platform) || !m.get("version").getAsString().matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}"))
            throw new SecurityException("Пакет не для этой платформы");
        Set<String> paths = new HashSet<>(); List<String> links = new ArrayList<>();
        long total = 0;
        // Условный корень только для проверки путей, на диске не создаётся.
        Path fake = Path.of(System.getProperty("java.io.tmpdir"), "sunny-validation").toAbsolutePath();
        if (m.getAsJsonArray("files").size() > 20_000) throw new SecurityException("Слишком много файлов");
        for (JsonElement element : m.getAsJsonArray("files")) {
            JsonObject entry = element.getAsJsonObject(); String p = entry.get("path").getAsString();
            Path target = safe(fake, p, platform);
            // Paths are compared lowercased, so two entries that differ only in case count as
            // duplicates. The lowercased set also serves the checks after the loop.
            if (!paths.add(p.toLowerCase(Locale.ROOT))) throw new SecurityException("Повторяющийся путь");
            String type = entry.get("type").getAsString();
            if (type.equals("file")) {
                long size = entry.get("size").getAsLong();
                // Each file must be between 0 and 512 MiB and carry a 64-character lowercase hex
                // SHA-256.
                if (size < 0 || size > 512L * 1024 * 1024 || !entry.get("sha256").getAsString().matches("[a-f0-9]{64}")) throw new SecurityException("Неверные метаданные файла");
                total += size;
            } else if (type.equals("link") && platform.startsWith("mac")) {
                String linkTarget = entry.get("target").getAsString();
                // The target must be relative and stay under the root once resolved from the
                // link's folder. From fake/Contents/Frameworks/A, "../../x" gives fake/x and
                // passes, while "../../../x" escapes. Link entries on Windows fall through to the
                // unknown-type error.
                if (linkTarget.contains("\\") || linkTarget.contains(":") || linkTarget.contains("\0") || Path.of(linkTarget).isAbsolute() || !target.getParent().resolve(linkTarget).normalize().startsWith(fake))
                    throw new SecurityException("Ссылка за пределы приложения");
                links.add(p);
            } else throw new SecurityException("Неизвестный тип файла");
        }
        // The sum of all file sizes is capped at 2 GiB.
        if (total > 2L * 1024 * 1024 * 1024) throw new SecurityException("Пакет слишком большой");
        // No entry may sit beneath a link path, because writing it would go through the link.
        for (String link : links) for (String p : paths) if (p.startsWith(link.toLowerCase(Locale.ROOT) + "/")) throw new SecurityException("Файл внутри символической ссылки");
        // The launcher entry must exist, compared in lowercase as stored in paths.
        if (!paths.contains(platform.startsWith("mac") ? "contents/macos/sunnylauncher" : "sunny launcher.exe")) throw new SecurityException("В пакете нет точки запуска");
    }
    boolean check() throws Exception {
        if (platform.equals("linux-test")) return false;
        raw = SunnyLauncher.get(SunnyLauncher.updates() + "/updates/packages/" + platform + ".json", 8L * 1024 * 1024);
        sig = SunnyLauncher.get(SunnyLauncher.updates() + "/updates/packages/" + platform + ".sig", 4096L);
        // verify runs on the raw bytes before they are parsed and validated.
        SunnyLauncher.verify(raw, sig); manifest = SunnyLauncher.json(raw); validate(manifest, platform);
        // Without package-version.txt the installed version counts as 1.1.0.
        String current = "1.1.0"; Path versionFile = resources.resolve("package-version.txt"); if (Files.exists(versionFile)) current = Files.readString(versionFile).trim();
        return needsInstallLocation() || Bootstrap.newer(manifest.get("version").getAsString(), current);
    }
    static void download(String url, Path target, long size, String sha) throws Exception {
        Files.createDirectories(target.getParent());
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(4)).GET().build();
        HttpResponse<InputStream> response = SunnyLauncher.HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // CREATE_NEW fails if the target already exists, so each staged path is written once. The
        // body is opened before the status check so it is closed on every exit.
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            if (response.statusCode() != 200) throw new IOException("Загрузка пакета: HTTP " + response.statusCode());
            long total = 0; byte[] buffer = new byte[65536]; int read;
            // Stops as soon as more bytes arrive than the manifest's size. With size 100, a first
            // 65536-byte read already throws.
            while ((read = in.read(buffer)) != -1) { total += read; if (total > size) throw new SecurityException("Размер обновления превышен"); out.write(buffer, 0, read); }
            if (total != size) throw new IOException("Обновление загружено не полностью");
        }
        // The hash is checked only after the file is closed and its length matches.
        if (!SunnyLauncher.fileHash(target).equals(sha)) throw new SecurityException("Контрольная сумма обновления не совпала");
    }

    /**
     * Validates the manifest against its own platform, then checks every listed entry under root.
     * Links must be real links with the exact recorded target text. Files must be regular, not
     * links, and match size and hash. Files on disk that the manifest does not list are not looked
     * at.
     */
    static void verifyTree(Path root, JsonObject manifest) throws Exception {
        String platform = manifest.get("platform").getAsString();
        validate(manifest, platform);
        for (var element : manifest.getAsJsonArray("files")) {
            var entry=element.getAsJsonObject(); Path p=safe(root,entry.get("path").getAsString(),platform);
            if(entry.get("type").getAsString().equals("link")) {
                if(!Files.isSymbolicLink(p)||!Files.readSymbolicLink(p).toString().equals(entry.get("target").getAsString())) throw new SecurityException("Ссылка пакета не совпала");
                // toRealPath follows the whole link chain, so a link to a link that leads outside
                // is also caught. A dangling link throws here.
                if(!p.toRealPath().startsWith(root.toRealPath())) throw new SecurityException("Ссылка выходит за пакет");
            } else if(Files.isSymbolicLink(p)||!Files.isRegularFile(p)||Files.size(p)!=entry.get("size").getAsLong()||!SunnyLauncher.fileHash(p).equals(entry.get("sha256").getAsString())) throw new SecurityException("Проверка пакета не пройдена: "+p.getFileName());
        }
    }

    /**
     * Files.walk visits source itself first; it relativizes to an empty path, so destination is
     * created. Links are recreated with the same text rather than followed, and files keep their
     * attributes, including execute bits.
     */
    static void copyRuntime(Path source, Path destination) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : (Iterable<Path>) stream::iterator) {
                Path target = destination.resolve(source.relativize(path));
                if (Files.isSymbolicLink(path)) {
                    Files.createDirectories(target.getParent());
                    Files.createSymbolicLink(target, Files.readSymbolicLink(path));
                } else if (Files.isDirectory(path)) Files.createDirectories(target);
                else { Files.createDirectories(target.getParent()); Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES); }
            }
        }
    }
    Path prepare() throws Exception {
        if (manifest == null) throw new IllegalStateException("Обновление не проверено");
        // Repeats the signature and manifest checks before anything is written.
        SunnyLauncher.verify(raw, sig); validate(manifest, platform);
        Path rootTarget = installTarget == null ? install : installTarget;
        // A Mac stages beside the bundle, for example /Applications/.sunny-update-XXXX/Sunny
        // Launcher.app. Windows stages inside the install folder itself.
        Path stagingParent = platform.startsWith("mac") ? rootTarget.getParent() : rootTarget;
        if (!Files.isWritable(stagingParent))
            throw new IOException("Нет прав на обновление приложения в " + stagingParent + ". Текущая версия не изменена.");
        // temp also holds the "previous" backup path written into the job.
        Path temp = Files.createTempDirectory(stagingParent, ".sunny-update-");
        Path stage = temp.resolve(platform.startsWith("mac") ? "Sunny Launcher.app" : "stage");
        Files.createDirectories(stage); int total = manifest.getAsJsonArray("files").size(), done = 0;
        for (JsonElement element : manifest.getAsJsonArray("files")) {
            JsonObject entry = element.getAsJsonObject(); String relative = entry.get("path").getAsString();
            // current always points into the running install, not installTarget, so unchanged
            // files are reused from the copy in use.
            Path target = safe(stage, relative, platform); Path current = safe(install, relative, platform); Files.createDirectories(target.getParent());
            report.accept("Обновление приложения: " + (++done) + " / " + total);
            if (entry.get("type").getAsString().equals("link")) { Files.createSymbolicLink(target, Path.of(entry.get("target").getAsString())); continue; }
            String sha = entry.get("sha256").getAsString();
            // Copies the local file only when it is a regular file with matching size and hash;
            // otherwise downloads the object named by its hash.
            if (!Files.isSymbolicLink(current) && Files.isRegularFile(current) && Files.size(current) == entry.get("size").getAsLong() && SunnyLauncher.fileHash(current).equals(sha)) Files.copy(current, target, StandardCopyOption.COPY_ATTRIBUTES);
            else download(SunnyLauncher.updates() + "/downloads/full-objects/" + sha, target, entry.get("size").getAsLong(), sha);
            // Sets Mac permissions explicitly from the manifest's executable flag, for files only;
            // links skip this step through the continue above.
            if (platform.startsWith("mac")) Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(entry.get("executable").getAsBoolean() ? "rwxr-xr-x" : "rw-r--r--"));
        }
        // Checks the whole staged tree once more after it is assembled.
        verifyTree(stage, manifest);
        // A random UUID gives each run its own helper folder under data/maintenance.
        Path helper = data.resolve("maintenance").resolve(UUID.randomUUID().toString());
        // Copies the running JVM so the helper can run from it while the app's own files are
        // replaced.
        Files.createDirectories(helper); copyRuntime(Path.of(System.getProperty("java.home")), helper.resolve("runtime"));

        Path helperJar = Path.of(SunnyLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Running from class folders instead of a jar is refused here, after the stage is already
        // built.
        if (!helperJar.toString().endsWith(".jar")) throw new IOException("Обновление доступно из установленного приложения");
        Files.copy(helperJar, helper.resolve("helper.jar")); Files.copy(resources.resolve("gson.jar"), helper.resolve("gson.jar"));
        SunnyLauncher.atomic(helper.resolve("manifest.json"), raw); SunnyLauncher.atomic(helper.resolve("manifest.sig"), sig);
        JsonObject job = new JsonObject(); job.addProperty("parentPid", ProcessHandle.current().pid()); job.addProperty("platform", platform);
        // install is the chosen target; fallbackInstall always keeps the original location.
        job.addProperty("install", rootTarget.toString()); job.addProperty("fallbackInstall", install.toString()); job.addProperty("stage", stage.toString()); job.addProperty("backup", temp.resolve("previous").toString());
        job.addProperty("data", data.toString()); job.addProperty("token", UUID.randomUUID().toString()); job.addProperty("helper", helper.toString());
        SunnyLauncher.atomic(helper.resolve("job.json"), SunnyLauncher.bytes(job));
        return helper.resolve("job.json");
    }
    static void execute(Path job) throws Exception {
        Path helper = job.getParent();
        String executable = helper.resolve("runtime/bin/" + (SunnyLauncher.WINDOWS ? "javaw.exe" : "java")).toString();
        String classpath = helper.resolve("helper.jar") + File.pathSeparator + helper.resolve("gson.jar");
        // Starts the helper with a 192 MB heap in its own folder and does not wait for it. Its
        // output and errors go to install.log.
        new ProcessBuilder(executable, "-Xmx192m", "-cp", classpath, "FullUpdateHelper", job.toString()).directory(helper.toFile()).redirectErrorStream(true).redirectOutput(helper.resolve("install.log").toFile()).start();
    }
}
