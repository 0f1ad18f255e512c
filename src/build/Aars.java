/*
 * Unpacks Android library archives for a Maven build and turns their resources into generated R
 * classes. In main mode each archive's code jars are expanded into the class folder, and its res/
 * tree is copied into a work folder for that archive, with values files patched by fixValues. The
 * manifest package of each archive is collected. The agent folder is then zipped into the app's
 * assets before aapt runs over the app's res and every collected res folder. Test mode expands
 * only archives whose file names are absent from the main archive folder.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step that Maven can't do by itself: Maven puts no .aar on a class path and can't unpack one.
 *
 *   java Aars.java main <aar dir> <classes dir> <work dir> <basedir>
 *     expands each aar's classes.jar and libs/*.jar into the classes dir, packs stubs/agent into
 *     src/main/assets/server.zip, and runs Debian's aapt over the app's and the libraries' res/ into
 *     R.java files and one resource apk (assets included, for Robolectric).
 *   java Aars.java test <aar dir> <main aar dir> <test classes dir>
 *     expands the aars that only the tests use into the test classes dir.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[1]);
        // Matching is by file name alone, so an archive with the same name in both folders is
        // expanded only for main.
        if (args[0].equals("test")) {
            Set<String> main = names(Paths.get(args[2]));
            for (Path aar : list(aars)) if (!main.contains(aar.getFileName().toString())) expandClasses(aar, Paths.get(args[3]));
            return;
        }
        Path classes = Paths.get(args[2]), work = Paths.get(args[3]), base = Paths.get(args[4]);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(aars)) {
            expandClasses(aar, classes);
            // One work folder per archive, named after its file without the suffix: core-1.0.aar
            // puts its resources under <work>/core-1.0/res.
            Path target = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            boolean hasRes = false, hasSymbols = false;
            String manifest = "";
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (name.equals("AndroidManifest.xml")) manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    // A non-empty R.txt means the library still needs its own R class even when it
                    // ships no res/ folder.
                    if (name.equals("R.txt")) hasSymbols = entry.getSize() != 0;
                    if (!name.startsWith("res/")) continue;
                    hasRes = true;
                    Path out = target.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(entry).readAllBytes();
                    if (name.startsWith("res/values") && name.endsWith(".xml")) bytes = fixValues(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, bytes);
                }
            }
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (hasRes) resDirs.add(target.resolve("res").toString());
            // Only libraries with resources or symbols get an R class. The TreeSet drops duplicate
            // packages and keeps the joined list sorted. A manifest without a package attribute
            // leaves the library out.
            if ((hasRes || hasSymbols) && pkg.find()) packages.add(pkg.group(1));
        }
        // Must run before aapt, because -A below packs src/main/assets, which must already hold
        // the fresh server.zip.
        packAgent(base.resolve("stubs/agent"), base.resolve("src/main/assets/server.zip"));
        Path generated = base.resolve("target/generated-sources/r");
        Files.createDirectories(generated);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", generated.toString(), "-F", base.resolve("target/resources.apk").toString(),
            "-A", base.resolve("src/main/assets").toString()));
        // The app's res is listed before every library folder, so aapt's left-to-right precedence
        // lets app resources override library ones of the same name.
        if (Files.isDirectory(base.resolve("src/main/res"))) command.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) command.addAll(List.of("-S", dir));
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // aapt v1 can't take android:lStar (API 31), so it was dropped above; core reads both indexes.
        try (Stream<Path> files = Files.walk(generated)) {
            for (Path file : files.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(file);
                Matcher lStar = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);").matcher(text);
                // Example: a line ColorStateListItem_lStar=5; gains
                // ColorStateListItem_android_lStar=5; right after it. The contains check keeps a
                // second build from adding it twice.
                if (lStar.find() && !text.contains("ColorStateListItem_android_lStar"))
                    Files.writeString(file, text.replace(lStar.group(), lStar.group() + "\n        public static final int ColorStateListItem_android_lStar=" + lStar.group(1) + ";"));
            }
        }
    }

    /**
     * Matches only self-closing tags: <id name="ghost"/> becomes <item type="id" name="ghost"/>,
     * and an empty <attr name="android:lStar"/> is removed, which leaves R without the
     * android_lStar index that main restores.
     */
    static String fixValues(String xml) {
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        return xml.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
    }

    /** server.zip holds stubs/agent as server/<file>: the asset and the agent stand-in are one code. */
    static void packAgent(Path agent, Path zipFile) throws IOException {
        // Without a stubs/agent folder nothing is written and an existing server.zip stays as it
        // is.
        if (!Files.isDirectory(agent)) return;
        Files.createDirectories(zipFile.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> files = Files.walk(agent)) {
            // Sorted paths and a zero timestamp on every entry make the archive byte-identical
            // across builds while the files are unchanged.
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry("server/" + agent.relativize(file).toString().replace('\\', '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
    }

    static void expandClasses(Path aar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                // && binds tighter than ||, so this means classes.jar at the root or any .jar
                // under libs/.
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    expandJar(zip.getInputStream(entry), classes);
                }
            }
        }
    }

    static void expandJar(InputStream input, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Of META-INF only .kotlin_module files and services registrations are kept. A
                // later jar's entry with the same name overwrites an earlier one, and archives run
                // in sorted order.
                if (entry.isDirectory() || name.startsWith("META-INF/") && !name.endsWith(".kotlin_module") && !name.startsWith("META-INF/services/")) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                Files.write(out, jar.readAllBytes());
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as no archives, so either mode works for a scope without any.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }
}
