// Stand-in for the gateway server and sign-in service (see GATEWAY.md): the apps it serves.
// Each app is a folder <data>/apps/<name>/ holding app.json (its metadata) and its web files;
// mobile.zip is made on request from those files (sorted entries, fixed times, so the same
// files always give the same bytes and MD5), icon.png is a small solid-colour PNG made here.
package host.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Apps {
    private final Map<String, Path> folders = new TreeMap<>();
    private final Map<String, Map<String, Object>> meta = new TreeMap<>();

    Apps(Path appsDir) throws IOException {
        try (Stream<Path> dirs = Files.list(appsDir)) {
            for (Path d : dirs.filter(p -> Files.isRegularFile(p.resolve("app.json"))).collect(Collectors.toList())) {
                String name = d.getFileName().toString();
                folders.put(name, d);
                meta.put(name, Json.parseObject(Files.readString(d.resolve("app.json"))));
            }
        }
    }

    synchronized boolean has(String name) {
        return folders.containsKey(name);
    }

    synchronized void set(String name, String key, Object value) {
        if (!has(name)) throw new IllegalArgumentException("no app " + name);
        meta.get(name).put(key, value);
    }

    /** The app as /v3/admin/apps lists it: app.json's fields, the name, the zip's MD5 and defaults. */
    synchronized Map<String, Object> describe(String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("deploymentState", "DEPLOYED");
        m.put("isEnabled", true);
        m.put("isInstalled", true);
        m.put("deleted", false);
        m.put("mobileAvailable", true);
        m.put("icon", "/" + name + "/icon.png");
        m.putAll(meta.get(name));
        m.put("mobileZipChecksum", md5(zip(name)));
        return m;
    }

    synchronized List<Object> list() {
        List<Object> l = new ArrayList<>();
        for (String name : folders.keySet()) l.add(describe(name));
        return l;
    }

    /** The web files of the app (all but app.json), zipped with sorted names and a fixed time. */
    byte[] zip(String name) {
        Path root = folders.get(name);
        try (Stream<Path> files = Files.walk(root)) {
            List<Path> paths = files.filter(Files::isRegularFile).collect(Collectors.toList());
            TreeMap<String, Path> sorted = new TreeMap<>();
            for (Path p : paths) sorted.put(root.relativize(p).toString().replace('\\', '/'), p);
            sorted.remove("app.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, Path> e : sorted.entrySet()) {
                    ZipEntry entry = new ZipEntry(e.getKey());
                    entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(e.getValue()));
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 32x32 PNG of one colour: app.json "color" (#rrggbb) or one taken from the name. */
    synchronized byte[] icon(String name) {
        Object c = meta.get(name).get("color");
        int rgb = c != null ? Integer.parseInt(c.toString().replace("#", ""), 16) : (name.hashCode() & 0xffffff);
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
