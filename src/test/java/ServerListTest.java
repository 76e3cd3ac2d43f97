/*
 * Tests ServerList.merge on servers.dat files built with ServerList's own tag writer and read back
 * with its reader. A file is one named tag: type byte 10 and an empty root name, then a compound
 * holding the list "servers" of compounds, each with an "ip" string. write and ips build and take
 * apart exactly that shape. The tests cover ordering, dropped addresses, the one-time backup, an
 * empty list and gzip input.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServerListTest {
    static final String SERVER = "play.sunny.example:25565";
    @TempDir
    Path dir;

    /**
     * Writes a servers.dat holding a server for each address, through ServerList's own writer.
     */
    static void write(OutputStream stream, String... ips) throws IOException {
        List<ServerList.Tag> servers = new ArrayList<>();
        // Each server is a compound holding only its ip string.
        for (String ip : ips) servers.add(new ServerList.Tag(10, Map.of("ip", new ServerList.Tag(8, ip))));
        try (var out = new DataOutputStream(stream)) {
            // The root's type byte and empty name are written by hand; ServerList.write is given
            // only the root's value.
            out.writeByte(10);
            out.writeUTF("");
            // A list value is an Object[] of the element type followed by the elements.
            ServerList.write(out, new ServerList.Tag(10, Map.of("servers", new ServerList.Tag(9, new Object[]{10, servers}))));
        }
    }

    static List<String> ips(Path file) throws IOException {
        var in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        // Skips the root's type byte and name so that read starts at the compound's contents.
        in.readUnsignedByte();
        in.readUTF();
        var root = (Map<?, ?>) ServerList.read(in, 10, 0).value();
        List<String> ips = new ArrayList<>();
        // Unwraps the list's Object[], takes the element list at index 1, and pulls the ip string
        // out of each server compound.
        for (Object server : (List<?>) ((Object[]) ((ServerList.Tag) root.get("servers")).value())[1])
            ips.add((String) ((ServerList.Tag) ((Map<?, ?>) ((ServerList.Tag) server).value()).get("ip")).value());
        return ips;
    }

    @Test
    void mergeCreatesTheListAndRefusesAnAddressThatIsNotHostAndPort() throws Exception {
        Path file = dir.resolve("servers.dat");
        // An address without a port throws before anything is written, so no file appears.
        assertThrows(IOException.class, () -> ServerList.merge(file, "play.sunny.example"));
        assertFalse(Files.exists(file));
        ServerList.merge(file, SERVER);
        assertEquals(List.of(SERVER), ips(file));
        // With no file to start from, no backup is made.
        assertFalse(Files.exists(dir.resolve("servers.dat.before-sunny")));
    }

    @Test
    void mergePutsTheServerFirstDropsOldAddressesAndCopiesTheOriginalOnce() throws Exception {
        Path file = dir.resolve("servers.dat");
        // Of four entries, merge keeps SERVER, moved to the front, and other.example, dropping the
        // other two.
        write(Files.newOutputStream(file), "10.90.0.254:25565", "other.example:25565", SERVER, "mc.game-host.example:25565");
        byte[] original = Files.readAllBytes(file);
        ServerList.merge(file, SERVER);
        assertEquals(List.of(SERVER, "other.example:25565"), ips(file));
        // A second merge with a new address puts it first and keeps the previous server below it;
        // the backup still holds the bytes from before the first merge.
        ServerList.merge(file, "new.sunny.example:25565");
        assertEquals(List.of("new.sunny.example:25565", SERVER, "other.example:25565"), ips(file));
        assertArrayEquals(original, Files.readAllBytes(dir.resolve("servers.dat.before-sunny")));
    }

    @Test
    void mergeAcceptsAnEmptyListStoredWithElementTypeZero() throws Exception {
        Path file = dir.resolve("servers.dat");
        try (var out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeByte(10);
            out.writeUTF("");
            // Element type 0 with no elements must be read as an empty server list.
            ServerList.write(out, new ServerList.Tag(10, Map.of("servers", new ServerList.Tag(9, new Object[]{0, List.of()}))));
        }
        ServerList.merge(file, SERVER);
        assertEquals(List.of(SERVER), ips(file));
    }

    @Test
    void mergeReadsAGzipCompressedList() throws Exception {
        Path file = dir.resolve("servers.dat");
        var bytes = new ByteArrayOutputStream();
        // write's try-with-resources closes the gzip stream, which finishes the gzip trailer
        // before the bytes are taken.
        write(new GZIPOutputStream(bytes), "other.example:25565");
        Files.write(file, bytes.toByteArray());
        ServerList.merge(file, SERVER);
        // ips reads plain bytes without gzip, so this passing also shows that merge wrote the
        // result uncompressed.
        assertEquals(List.of(SERVER, "other.example:25565"), ips(file));
    }
}
