/*
 * Adds a given server address to an NBT-encoded server list file, placing it first, and writes the
 * file back. read and write are mirror-image recursive codecs over Tag records. merge uses read to
 * parse an existing file, which may be gzip-compressed, edits the "servers" list, and uses write
 * to re-encode the whole tree. Before the first rewrite it keeps a one-time copy of the original
 * file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ServerList {
    /**
     * Each NBT type id maps to one Java type: Byte, Short, Integer, Long, Float, Double, byte[],
     * String, Object[]{Integer elementType, List<Tag>} for lists, a LinkedHashMap for compounds,
     * int[] and long[]. write casts to exactly these types.
     */
    record Tag(int type, Object value) {}

    /**
     * The bound of 0 to 1,000,000 keeps a corrupt length prefix from causing a huge allocation or
     * a negative array size.
     */
    static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1_000_000) throw new IOException("NBT size");
        return n;
    }

    /**
     * Nesting deeper than 32 is rejected. List elements share one element type and carry no
     * per-element type byte. Compound children are read as a type byte, a name and a payload until
     * a zero end byte. Strings use Java's modified UTF-8 with a two-byte length prefix.
     */
    static Tag read(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 32) throw new IOException("NBT depth");
        Object value = switch (type) {
        case 1 -> in.readByte();
        case 2 -> in.readShort();
        case 3 -> in.readInt();
        case 4 -> in.readLong();
        case 5 -> in.readFloat();
        case 6 -> in.readDouble();
        case 7 -> { byte[] b = new byte[length(in)]; in.readFully(b); yield b; }
        case 8 -> in.readUTF();
        case 9 -> {
            int elementType = in.readUnsignedByte();
            int count = length(in);
            List<Tag> items = new ArrayList<>();
            for (int i = 0; i < count; i++) items.add(read(in, elementType, depth + 1));
            yield new Object[]{elementType, items};
        }
        case 10 -> {
            Map<String, Tag> map = new LinkedHashMap<>();
            int child;
            while ((child = in.readUnsignedByte()) != 0) map.put(in.readUTF(), read(in, child, depth + 1));
            yield map;
        }
        case 11 -> { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield a; }
        case 12 -> { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); yield a; }
        default -> throw new IOException("Unknown NBT tag " + type);
        };
        return new Tag(type, value);
    }

    /**
     * Mirrors read. Compound children are written as a type byte, a name and a payload, followed
     * by a terminating zero byte.
     */
    static void write(DataOutputStream out, Tag tag) throws IOException {
        Object value = tag.value();
        switch (tag.type()) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> { byte[] b = (byte[]) value; out.writeInt(b.length); out.write(b); }
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                Object[] list = (Object[]) value;
                out.writeByte((Integer) list[0]);
                List<?> items = (List<?>) list[1];
                out.writeInt(items.size());
                for (Object item : items) write(out, (Tag) item);
            }
            case 10 -> {
                Map<?, ?> map = (Map<?, ?>) value;
                for (var e : map.entrySet()) {
                    out.writeByte(((Tag) e.getValue()).type());
                    out.writeUTF((String) e.getKey());
                    write(out, (Tag) e.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> { int[] a = (int[]) value; out.writeInt(a.length); for (int x : a) out.writeInt(x); }
            case 12 -> { long[] a = (long[]) value; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
            default -> throw new IOException("Unknown NBT tag");
        }
    }

    static void merge(Path file, String address) throws IOException {
        // The pattern requires host:port with a port of one to five digits, for example
        // "play.example.org:25565".
        if (!address.matches("[a-zA-Z0-9.-]+:[0-9]{1,5}"))
            throw new IOException("Invalid server address");
        Map<String, Tag> root = new LinkedHashMap<>();
        String rootName = "";
        // A missing file starts from an empty root compound with an empty root name.
        if (Files.exists(file)) {
            byte[] raw = Files.readAllBytes(file);
            if (raw.length > 8 * 1024 * 1024) throw new IOException("Server list too large");
            InputStream in = new ByteArrayInputStream(raw);
            // servers.dat may be stored gzip-compressed
            if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
                in = new GZIPInputStream(in);
            try (DataInputStream data = new DataInputStream(in)) {
                // The root must be a named compound. Its name is kept so the rewrite preserves it.
                if (data.readUnsignedByte() != 10) throw new IOException("Invalid server list");
                rootName = data.readUTF();
                root = (Map<String, Tag>) read(data, 10, 0).value();
            }
        }
        List<Tag> servers = new ArrayList<>();
        if (root.containsKey("servers")) {
            Tag tag = root.get("servers");
            if (tag.type() != 9) throw new IOException("Invalid server list");
            Object[] list = (Object[]) tag.value();
            // Only a list whose element type is compound (10) is accepted; an empty list may be
            // stored with element type 0.
            if ((Integer) list[0] != 10 && !((List<?>) list[1]).isEmpty())
                throw new IOException("Invalid server entries");
            servers.addAll((List<Tag>) list[1]);
        }
        // Drop the current address and older known addresses before re-adding it on top
        servers.removeIf(tag -> {
            Map<?, ?> item = (Map<?, ?>) tag.value();
            String ip = item.containsKey("ip") ? ((Tag) item.get("ip")).value().toString() : "";
            return ip.equals(address) || ip.equals("10.90.0.254:25565")
                    || ip.equals("203.0.113.18:25565") || ip.equals("mc.game-host.example:25565");
        });
        Map<String, Tag> entry = new LinkedHashMap<>();
        entry.put("name", new Tag(8, "Sunny — Сервер"));
        entry.put("ip", new Tag(8, address));
        entry.put("acceptTextures", new Tag(1, (byte) 1));
        servers.add(0, new Tag(10, entry));
        // The element type is always written as 10, even when the list that was read was empty and
        // stored as type 0.
        root.put("servers", new Tag(9, new Object[]{10, servers}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            // Output is always uncompressed NBT, whether or not the input was gzip-compressed.
            data.writeByte(10);
            data.writeUTF(rootName);
            write(data, new Tag(10, root));
        }
        // The copy is made only when none exists, so it keeps the file as it was before the first
        // merge.
        if (Files.exists(file) && !Files.exists(file.resolveSibling("servers.dat.before-sunny")))
            Files.copy(file, file.resolveSibling("servers.dat.before-sunny"));
        SunnyLauncher.atomic(file, out.toByteArray());
    }
}
