/*
 * Produces Ed25519 signatures that SunnyLauncher.verify accepts, using the base64 PKCS#8 private
 * key on the last line of stubs/update-signing-key.txt.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * Signs as the update server stand-in does, with its key in stubs/.
 */
class UpdateKey {
    static byte[] sign(byte[] data) throws Exception {
        // The key file is read again on each call, and only its last line is used.
        List<String> lines = Files.readAllLines(Path.of("stubs/update-signing-key.txt"));
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(lines.size() - 1)))));
        signer.update(data);
        return signer.sign();
    }
}
