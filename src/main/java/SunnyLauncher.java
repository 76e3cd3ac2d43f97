import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

public class SunnyLauncher {
    static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");
    static final boolean MAC = System.getProperty("os.name").startsWith("Mac");
    static final Gson GSON = new Gson();
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20)).build();
    /**
     * Ed25519 public key (X.509) of update manifests. Its private half is the update server
     * stand-in's stubs/update-signing-key.txt.
     */
    static final String UPDATE_KEY = "MCowBQYDK2VwAyEAdO5De50/0JOARSanUqTIz1qKw1UXJfxsC/zPKtls3kM=";

    /**
     * The update host; the sunny.updates property points it elsewhere.
     */
    static String updates() {
        return System.getProperty("sunny.updates", "https://updates.example");
    }

    static JsonObject json(byte[] data) {
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] bytes(JsonObject object) {
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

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
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), "." + target.getFileName(), ".tmp");
        Files.write(temp, data);
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Wants HTTP 200 and refuses a body longer than limit, reading at most one byte past it.
     */
    static byte[] get(String url, long limit) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(1)).GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Сервер обновлений: HTTP " + response.statusCode());
            if (response.headers().firstValueAsLong("Content-Length").orElse(0) > limit)
                throw new SecurityException("Ответ сервера обновлений слишком большой");
            byte[] body = in.readNBytes((int) limit + 1);
            if (body.length > limit) throw new SecurityException("Ответ сервера обновлений слишком большой");
            return body;
        }
    }

    /**
     * Checks an Ed25519 signature over the raw bytes against UPDATE_KEY.
     */
    static void verify(byte[] data, byte[] signature) throws Exception {
        var verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(UPDATE_KEY))));
        verifier.update(data);
        if (!verifier.verify(signature)) throw new SecurityException("Подпись обновления не совпала");
    }

    public static void main(String[] args) throws Exception {
    }
}
