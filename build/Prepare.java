/*
 * Build step run by Maven before compiling (java build/Prepare.java <basedir> <framework-res.apk>).
 *
 * Maven resolves the Android libraries as AARs but puts none on a class path, and Debian's aapt (v1)
 * can't read all of their resources as they ship. This step:
 *   1. unpacks each AAR in target/aars and copies its classes into target/classes (test-only AARs
 *      into target/test-classes);
 *   2. copies each library's res to target/lib-res/<aar>, rewritten into a form aapt v1 accepts;
 *   3. pins the app's resources to the numbers that src/main/java/com/calsavex/app/R.java gives them
 *      (values/public.xml, plus every R.id declared), in a copy of src/main/res;
 *   4. runs aapt into target/app.ap_, the resource package Robolectric loads, and fails when a
 *      resource the app defines did not get R.java's number;
 *   5. writes an R class per library package with the merged numbers (library code reads them);
 *   6. writes com/android/tools/test_config.properties, which points Robolectric at the package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prepare {

    static final String APP_PACKAGE = "com.calsavex.app";
    /** AARs that only the tests use: their classes go to the test class path, their res nowhere. */
    static final List<String> TEST_AARS = List.of("monitor-", "espresso-idling-resource-");
    /** Resource types whose entries are files named after the resource. */
    static final Set<String> FILE_TYPES = Set.of("anim", "animator", "color", "drawable", "font",
            "interpolator", "layout", "menu", "mipmap", "raw", "transition", "xml");

    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        Path aarDir = target.resolve("aars");

        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Map<String, Path> libRes = new LinkedHashMap<>();
        Map<String, Path> unpacked = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            boolean testOnly = TEST_AARS.stream().anyMatch(name::startsWith);
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir);
                Path classesOut = target.resolve(testOnly ? "test-classes" : "classes");
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) unzipClasses(jar, classesOut);
                Files.writeString(dir.resolve(".done"), "");
            }
            unpacked.put(name, dir);
            if (!testOnly && Files.isDirectory(dir.resolve("res"))) libRes.put(name, dir.resolve("res"));
        }

        // 2. library res, rewritten for aapt v1
        Map<String, String> macros = new HashMap<>();
        for (Path res : libRes.values()) collectMacros(res, macros);
        Path libOut = target.resolve("lib-res");
        deleteTree(libOut);
        for (Map.Entry<String, Path> e : libRes.entrySet()) {
            rewriteLibRes(e.getValue(), libOut.resolve(e.getKey()), macros);
        }

        // 3. the app's res with R.java's numbers pinned
        Map<String, Map<String, Integer>> appR = parseRJava(
                base.resolve("src/main/java/com/calsavex/app/R.java"));
        Path appRes = target.resolve("app-res");
        deleteTree(appRes);
        Path srcRes = base.resolve("src/main/res");
        if (Files.isDirectory(srcRes)) copyTree(srcRes, appRes);
        Map<String, Set<String>> defined = definedResources(appRes);
        writePins(appRes, appR, defined);

        // 4. aapt
        Path gen = target.resolve("aapt-gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-F", target.resolve("app.ap_").toString(),
                "-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-S", appRes.toString()));
        for (String name : libRes.keySet()) { cmd.add("-S"); cmd.add(libOut.resolve(name).toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed");

        Map<String, String> merged = new HashMap<>();   // "type name" -> value text
        Map<String, Integer> mergedInts = new HashMap<>();
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            merged.put(f[1] + " " + f[2], line.substring(line.indexOf(f[2]) + f[2].length() + 1));
            if (f[0].equals("int")) mergedInts.put(f[1] + " " + f[2], Integer.decode(f[3].trim()));
        }
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> t : appR.entrySet()) {
            for (Map.Entry<String, Integer> r : t.getValue().entrySet()) {
                String key = t.getKey() + " " + r.getKey();
                Integer got = mergedInts.get(key);
                boolean isDefined = t.getKey().equals("id")
                        || defined.getOrDefault(t.getKey(), Set.of()).contains(r.getKey());
                if (isDefined && !r.getValue().equals(got)) {
                    wrong.add(key + ": R.java " + r.getValue() + ", built " + got);
                }
            }
        }
        if (!wrong.isEmpty()) fail("resources without R.java's numbers:\n  " + String.join("\n  ", wrong));

        // 5. R classes of the libraries
        Path rOut = target.resolve("generated-sources/library-r");
        deleteTree(rOut);
        Map<String, TreeMap<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        for (Path dir : unpacked.values()) {
            Path rTxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) continue;
            TreeMap<String, TreeMap<String, String>> types =
                    byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String value = merged.get(f[1] + " " + f[2]);
                if (value == null) value = missingValue(f, merged);
                if (value == null) continue;
                String decl = "public static " + f[0] + " " + f[2] + " = "
                        + (f[0].equals("int[]") ? "new int[] " + value.trim() : value.trim()) + ";";
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], decl);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
                sb.append("    public static final class ").append(t.getKey()).append(" {\n");
                for (String decl : t.getValue().values()) sb.append("        ").append(decl).append('\n');
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path out = rOut.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb);
        }

        // 6. Robolectric's pointer to the manifest and the resource package
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * A styleable index that the rewriting dropped (android:lStar, which API 29's framework lacks)
     * points at the library's own attribute of the same name, which holds the same value.
     */
    static String missingValue(String[] f, Map<String, String> merged) {
        if (f[1].equals("styleable") && f[2].contains("_android_")) {
            return merged.get("styleable " + f[2].replace("_android_", "_"));
        }
        return null;
    }

    // ---------------- library res ----------------

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        Pattern p = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = p.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void rewriteLibRes(Path res, Path out, Map<String, String> macros) throws IOException {
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.collect(Collectors.toList())) {
                String folder = dir.getFileName().toString();
                Matcher v = Pattern.compile("-v(\\d+)$").matcher(folder);
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                Path outDir = out.resolve(folder);
                Files.createDirectories(outDir);
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.collect(Collectors.toList())) {
                        Path to = outDir.resolve(f.getFileName().toString());
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, to); continue; }
                        String text = Files.readString(f);
                        text = expandMacros(text, macros);
                        if (folder.startsWith("values")) {
                            text = rewriteValues(text);
                        } else {
                            text = text.replace("\"@id/", "\"@+id/");
                        }
                        Files.writeString(to, text);
                    }
                }
            }
        }
    }

    static String expandMacros(String text, Map<String, String> macros) {
        text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = macros.get(m.group(1));
            // a macro may name another macro
            for (int i = 0; value != null && value.startsWith("@macro/") && i < 8; i++) {
                value = macros.get(value.substring(7));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String rewriteValues(String text) {
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
        text = text.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        text = text.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
        // an attribute named twice in one declare-styleable keeps its first entry
        Matcher m = Pattern.compile("(?s)(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("(?s)\\s*<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(?:/>|>.*?</attr>)")
                    .matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------- the app's R numbers ----------------

    static Map<String, Map<String, Integer>> parseRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> types = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher f = Pattern.compile("public static int (\\w+) = (-?\\d+);").matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find() && type != null) {
                types.computeIfAbsent(type, k -> new LinkedHashMap<>())
                        .put(f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return types;
    }

    /** Names per type (as R spells them: '.' and '-' become '_') of what res defines. */
    static Map<String, Set<String>> definedResources(Path res) throws IOException {
        Map<String, Set<String>> defined = new HashMap<>();
        if (!Files.isDirectory(res)) return defined;
        Pattern tag = Pattern.compile("<(\\w+)\\s+(?:[^>]*?\\s)?name=\"([^\"]+)\"([^>]*)>");
        Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String folder = f.getParent().getFileName().toString();
                String type = folder.split("-")[0];
                String file = f.getFileName().toString();
                if (FILE_TYPES.contains(type)) {
                    String name = file.replaceAll("\\.9\\.png$", "").replaceAll("\\.[^.]+$", "");
                    defined.computeIfAbsent(type, k -> new HashSet<>()).add(name);
                } else if (type.equals("values")) {
                    Matcher m = tag.matcher(Files.readString(f));
                    while (m.find()) {
                        String t = m.group(1);
                        if (t.equals("item")) {
                            Matcher it = itemType.matcher(m.group(0));
                            if (!it.find()) continue;
                            t = it.group(1);
                        }
                        if (t.equals("string-array") || t.equals("integer-array")) t = "array";
                        if (t.equals("declare-styleable") || t.equals("public")) continue;
                        defined.computeIfAbsent(t, k -> new HashSet<>())
                                .add(m.group(2).replace('.', '_').replace('-', '_'));
                    }
                }
            }
        }
        return defined;
    }

    /** values/public.xml for every defined resource that R.java names, and every R.java id. */
    static void writePins(Path res, Map<String, Map<String, Integer>> appR,
                          Map<String, Set<String>> defined) throws IOException {
        Map<String, String> xmlNames = styleXmlNames(res);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> t : appR.entrySet()) {
            String type = t.getKey();
            for (Map.Entry<String, Integer> r : t.getValue().entrySet()) {
                String name = r.getKey();
                if (type.equals("id")) {
                    ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else if (!defined.getOrDefault(type, Set.of()).contains(name)) {
                    continue;
                }
                if (type.equals("style")) name = xmlNames.getOrDefault(name, name);
                pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n",
                        type, name, r.getValue()));
            }
        }
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(res.resolve("values/zz_pinned_ids.xml"), ids.append("</resources>\n"));
    }

    static Map<String, String> styleXmlNames(Path res) throws IOException {
        Map<String, String> names = new HashMap<>();
        Pattern p = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = p.matcher(Files.readString(f));
            while (m.find()) names.put(m.group(1).replace('.', '_'), m.group(1));
        }
        return names;
    }

    // ---------------- files ----------------

    static List<Path> xmlFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        deleteTree(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path to = dir.resolve(e.getName()).normalize();
                if (!to.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(to); continue; }
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                        || n.endsWith("module-info.class")) continue;
                Path to = out.resolve(n).normalize();
                if (!to.startsWith(out)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void fail(String msg) {
        System.err.println("Prepare: " + msg);
        System.exit(1);
    }
}
