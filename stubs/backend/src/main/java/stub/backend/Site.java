// Stand-in for the mod's web service: reads the website's side (the site folder) afresh on each call.
package stub.backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Layout: packs/resource/*.zip, packs/datapack/*.zip (My Packs), plus/*.zip (Packs+ drops), each with an
 * optional side file NAME.json {"name": "...", "gameVersion": "..."}; featured.json (array of servers),
 * announcement.txt, min-mod-version.txt, locked.txt (lock reason).
 */
final class Site {
    /** One zip; type is "resource", "datapack" or "plus" (a drop). */
    record Pack(String id, String type, String filename, String name, String gameVersion, Path file) {
        boolean drop() {
            return type.equals("plus");
        }
    }

    private static final String[] DIRS = {"packs/resource", "packs/datapack", "plus"};
    private final Path root;
    private final Map<String, String> hashes = new ConcurrentHashMap<>();

    Site(Path root) {
        this.root = root;
    }

    void create() throws IOException {
        for (String d : DIRS) Files.createDirectories(root.resolve(d));
    }

    /** Every zip, in folder then file-name order. */
    List<Pack> packs() {
        List<Pack> out = new ArrayList<>();
        for (String d : DIRS) {
            String type = d.substring(d.lastIndexOf('/') + 1);
            for (Path f : zips(root.resolve(d))) {
                String fn = f.getFileName().toString();
                Map<String, Object> side = Json.object(text(f.resolveSibling(fn.substring(0, fn.length() - 4) + ".json")));
                String name = side.get("name") instanceof String s && !s.isBlank() ? s : fn.substring(0, fn.length() - 4);
                String gv = side.get("gameVersion") instanceof String s && !s.isBlank() ? s : null;
                UUID id = UUID.nameUUIDFromBytes((type + "/" + fn).getBytes(StandardCharsets.UTF_8));
                out.add(new Pack(id.toString(), type, fn, name, gv, f));
            }
        }
        return out;
    }

    /** Changes whenever a zip or side file in the pack folders is added, removed or rewritten. */
    String fingerprint() {
        StringBuilder b = new StringBuilder();
        for (String d : DIRS) {
            try (Stream<Path> s = Files.list(root.resolve(d))) {
                for (Path f : s.sorted().toList()) {
                    b.append(d).append('/').append(f.getFileName()).append('|').append(Files.size(f))
                            .append('|').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
                }
            } catch (IOException ignored) {
            }
        }
        return b.toString();
    }

    /** Trimmed text of a site file, or null when it is absent. */
    String text(String name) {
        return text(root.resolve(name));
    }

    private static String text(Path p) {
        try {
            return Files.isRegularFile(p) ? Files.readString(p).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    String sha256(Path f) throws IOException {
        String key = f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis();
        String h = hashes.get(key);
        if (h != null) return h;
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            h = HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        hashes.put(key, h);
        return h;
    }

    private static List<Path> zips(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".zip") && Files.isRegularFile(p))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
