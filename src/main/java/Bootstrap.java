/*
 * Chooses which launcher code to start: a version named in a pointer file under the per-user data
 * directory is checked against its signed manifest (signature, exact file set, sizes, SHA-256
 * hashes) and, if newer than the bundled 1.3.1, its jar is loaded in a fresh class loader and its
 * main is run. main calls verifyPayload, which checks the signature before validateManifest checks
 * the manifest's shape, and only then compares versions with newer. In every other case the
 * bundled SunnyLauncher.main runs.
 */
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class Bootstrap {
    /**
     * Both checks compare the names they see with this set, so an update with a missing or extra
     * file fails.
     */
    static final Set<String> FILES = Set.of("sunny-launcher.jar", "icon.png", "brand.png");

    /**
     * The sunny.data property overrides the platform default; for example, on Linux with home
     * /home/u the result is /home/u/.local/share/Sunny Launcher.
     */
    static Path data() {
        return Path.of(System.getProperty("sunny.data", (SunnyLauncher.WINDOWS
                ? System.getenv("APPDATA")
                : System.getProperty("user.home") + (SunnyLauncher.MAC
                ? "/Library/Application Support"
                : "/.local/share")) + "/Sunny Launcher"));
    }

    static void verifyPayload(Path path) throws Exception {
        // The signature is checked on the raw manifest bytes before they are parsed.
        var metadata = Files.readAllBytes(path.resolve("launcher.json"));
        SunnyLauncher.verify(metadata, Files.readAllBytes(path.resolve("launcher.sig")));
        var manifest = SunnyLauncher.json(metadata);
        validateManifest(manifest);
        var seen = new HashSet<String>();
        for (var jsonFile : manifest.getAsJsonArray("files")) {
            var entry = jsonFile.getAsJsonObject();
            var name = entry.get("name").getAsString();
            if (!seen.add(name)) throw new SecurityException("Repeated update file");
            var file = path.resolve(name);
            // Symbolic links are refused, and the size is compared before the hash, so a file of
            // the wrong size fails without being hashed.
            if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)
                    || Files.size(file) != entry.get("size").getAsLong()
                    || !SunnyLauncher.fileHash(file).equals(entry.get("sha256").getAsString()))
                throw new SecurityException("Launcher update checksum mismatch");
        }
        if (!seen.equals(FILES)) throw new SecurityException("Incomplete launcher update");
    }

    static void validateManifest(JsonObject manifest) {
        // The version pattern matches the one main applies to the pointer, so newer can always
        // split out three numeric parts.
        if (manifest.get("schema").getAsInt() != 1 || !manifest.get("version").getAsString()
                .matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}"))
            throw new SecurityException("Invalid launcher update version");
        var seen = new HashSet<String>();
        for (var jsonFile : manifest.getAsJsonArray("files")) {
            var file = jsonFile.getAsJsonObject();
            var name = file.get("name").getAsString();
            // Sizes must lie between 1 and 16777216 bytes, and hashes must be 64 lowercase hex
            // digits.
            if (!FILES.contains(name) || !seen.add(name)
                    || !file.get("sha256").getAsString().matches("[a-f0-9]{64}")
                    || file.get("size").getAsLong() < 1 || file.get("size").getAsLong() > 16777216)
                throw new SecurityException("Invalid launcher update file");
        }
        if (!seen.equals(FILES)) throw new SecurityException("Missing launcher update files");
    }

    /**
     * Parts are compared as numbers, so "1.10.0" against "1.3.1" gives 10 > 3 and returns true;
     * equal versions return false.
     */
    static boolean newer(String version, String current) {
        var a = version.split("\\.");
        var b = current.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (c != 0) return c > 0;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        // The gson and flatlaf jars for the downloaded launcher are taken from here, by default
        // the working directory.
        var resources = Path.of(System.getProperty("sunny.resources", ".")).toAbsolutePath();
        var pointer = data().resolve("launcher-active.txt");
        if (Files.isRegularFile(pointer)) {
            try {
                var version = Files.readString(pointer).trim();
                if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}"))
                    throw new SecurityException("Invalid launcher pointer");
                var directory = data().resolve("launcher-versions").resolve(version);
                verifyPayload(directory);
                // Only hand over to a downloaded launcher newer than the bundled one
                if (newer(version, "1.3.1")) {
                    // The version inside the verified manifest must equal the pointer's version,
                    // so one version's directory cannot hold another version's payload.
                    if (!SunnyLauncher.json(Files.readAllBytes(directory.resolve("launcher.json"))).get("version").getAsString().equals(version))
                        throw new SecurityException("Launcher pointer mismatch");
                    System.setProperty("sunny.code", directory.toString());
                    var urls = new URL[]{
                            directory.resolve("sunny-launcher.jar").toUri().toURL(),
                            resources.resolve("gson.jar").toUri().toURL(),
                            resources.resolve("flatlaf.jar").toUri().toURL()
                    };
                    // With the platform loader as parent, SunnyLauncher resolves from the
                    // downloaded jar rather than the bundled one on the application class path.
                    var loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
                    Thread.currentThread().setContextClassLoader(loader);
                    loader.loadClass("SunnyLauncher").getMethod("main", String[].class).invoke(null, (Object) args);
                    return;
                }
            } catch (InvocationTargetException exception) {
                // The downloaded launcher was used and failed: report its error, start no second one
                throw exception;
            } catch (Exception exception) {
                // Any other failure only prints a message and falls through to the bundled
                // launcher.
                System.err.println("Downloaded launcher not used: " + exception.getMessage());
            }
        }
        // Reached when there is no pointer, the version is not newer, or verification failed.
        SunnyLauncher.main(args);
    }
}
