// Stand-in for the update server, which cannot be had here. It publishes a full package or a
// launcher payload into a store folder, signed with stubs/update-signing-key.txt, and serves the
// store over HTTP on loopback. Run as a single-file program from the project root:
//   java -cp gson.jar stubs/UpdateServer.java package STORE FOLDER PLATFORM VERSION
//   java -cp gson.jar stubs/UpdateServer.java launcher STORE FOLDER VERSION
//   java -cp gson.jar stubs/UpdateServer.java serve STORE PORT

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path store = Path.of(args[1]).toAbsolutePath();
        switch (args[0]) {
            case "package" -> publishPackage(store, Path.of(args[2]), args[3], args[4]);
            case "launcher" -> publishLauncher(store, Path.of(args[2]), args[3]);
            case "serve" -> serve(store, Integer.parseInt(args[2]));
            default -> throw new IllegalArgumentException("package, launcher or serve");
        }
    }

    /**
     * Every file and symbolic link under the folder, as the app should land.
     */
    static void publishPackage(Path store, Path folder, String platform, String version) throws Exception {
        var files = new JsonArray();
        try (Stream<Path> stream = Files.walk(folder)) {
            for (Path path : stream.sorted().toList()) {
                var entry = new JsonObject();
                entry.addProperty("path", folder.relativize(path).toString().replace('\\', '/'));
                if (Files.isSymbolicLink(path)) {
                    entry.addProperty("type", "link");
                    entry.addProperty("target", Files.readSymbolicLink(path).toString());
                } else if (Files.isRegularFile(path)) {
                    entry.addProperty("type", "file");
                    entry.addProperty("size", Files.size(path));
                    entry.addProperty("sha256", object(store, path));
                    entry.addProperty("executable", Files.getPosixFilePermissions(path).contains(PosixFilePermission.OWNER_EXECUTE));
                } else continue;
                files.add(entry);
            }
        }
        var manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("platform", platform);
        manifest.addProperty("version", version);
        manifest.add("files", files);
        publish(store.resolve("updates/packages/" + platform), manifest);
    }

    /**
     * The folder holds sunny-launcher.jar, icon.png and brand.png.
     */
    static void publishLauncher(Path store, Path folder, String version) throws Exception {
        var files = new JsonArray();
        for (String name : List.of("sunny-launcher.jar", "icon.png", "brand.png")) {
            var entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("size", Files.size(folder.resolve(name)));
            entry.addProperty("sha256", object(store, folder.resolve(name)));
            files.add(entry);
        }
        var manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("version", version);
        manifest.add("files", files);
        publish(store.resolve("updates/launcher"), manifest);
    }

    /**
     * Stores the file's bytes under their SHA-256 and returns it.
     */
    static String object(Path store, Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        Path target = store.resolve("downloads/full-objects/" + sha);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        return sha;
    }

    /**
     * Writes NAME.json and NAME.sig, the Ed25519 signature of its raw bytes.
     */
    static void publish(Path name, JsonObject manifest) throws Exception {
        byte[] raw = new GsonBuilder().setPrettyPrinting().create().toJson(manifest).getBytes(StandardCharsets.UTF_8);
        List<String> key = Files.readAllLines(Path.of("stubs/update-signing-key.txt"));
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.get(key.size() - 1)))));
        signer.update(raw);
        Files.createDirectories(name.getParent());
        Files.write(name.resolveSibling(name.getFileName() + ".json"), raw);
        Files.write(name.resolveSibling(name.getFileName() + ".sig"), signer.sign());
        System.out.println("Published " + name.getFileName() + ".json");
    }

    /**
     * Answers GET with the store's file at the request path, and 404 for anything it does not hold.
     */
    static void serve(Path store, int port) throws Exception {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = store.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (exchange.getRequestMethod().equals("GET") && file.startsWith(store) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (var out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + store + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
