// Android resources and AAR classes for a Maven build, run by exec-maven-plugin as a single-file
// Java program (java tools/AndroidRes.java --key=value ...). Steps:
// 1. every AAR listed in --aars (a class path written by maven-dependency-plugin:build-classpath):
//    classes.jar and libs/*.jar unpacked into --classes (target/classes, so kotlinc, javac and
//    surefire see them), res/ copied to --work/aar/NN-name/res, assets/ merged into --work/assets
//    (with the app's --assets), package name read from its manifest;
// 2. aapt2-only syntax in those res rewritten for aapt v1 (see sanitize*, inlineMacros);
// 3. aapt package: app res first, then every AAR's res -> one resources apk (--work/resources.ap_)
//    and R.java for the app and for each AAR package that AAR classes reference (com.google.android
//    .material.R, androidx.appcompat.R, ...), all with the same ids; the R classes are compiled here
//    into --classes, so the Maven compilers never parse them;
// 4. com/android/tools/test_config.properties written to --test-config: Robolectric reads it to find
//    the manifest and the resources apk.
// Re-runs only when an input changed (stamp in --work).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidRes {
  static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);
  static final Pattern R_REF = Pattern.compile("(?<![A-Za-z0-9_/$])L?([a-z][A-Za-z0-9_]*(?:/[A-Za-z0-9_]+)*)/R\\$[a-z]+");

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(2, i), a.substring(i + 1)); }
    Path work = Paths.get(o.get("work")), classes = Paths.get(o.get("classes"));
    Path manifest = Paths.get(o.get("manifest")), res = Paths.get(o.get("res"));
    Path apk = work.resolve("resources.ap_"), gen = work.resolve("r-src");
    String aapt = o.getOrDefault("aapt", "aapt");
    long t0 = System.currentTimeMillis();

    List<Path> aars = new ArrayList<>();
    for (String s : Files.readString(Paths.get(o.get("aars"))).trim().split(Pattern.quote(File.pathSeparator)))
      if (!s.isBlank()) aars.add(Paths.get(s.trim()));
    String appPkg = match(PKG, Files.readString(manifest));

    Path stamp = work.resolve("stamp.txt");
    String key = stampOf(o, aars, List.of(manifest, res, Paths.get(o.getOrDefault("assets", "-"))));
    Path appR = classes.resolve(appPkg.replace('.', '/') + "/R.class");
    if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(apk) && Files.exists(appR)) {
      System.out.println("AndroidRes: up to date");
      return;
    }
    if (!onPath(aapt))
      throw new IllegalStateException("'" + aapt + "' not found: apt-get install -y aapt android-framework-res");

    // 1. unpack
    Path libRoot = work.resolve("aar"), assets = work.resolve("assets");
    deleteTree(libRoot);
    deleteTree(assets);
    deleteTree(gen);
    Files.createDirectories(classes);
    Path extracted = work.resolve("extracted-classes.txt");   // what an earlier run put into --classes
    if (Files.exists(extracted))
      for (String f : Files.readAllLines(extracted)) Files.deleteIfExists(classes.resolve(f));
    List<String> written = new ArrayList<>();
    List<Path> resDirs = new ArrayList<>();
    Set<String> aarPkgs = new TreeSet<>(), referenced = new TreeSet<>();
    for (int k = 0; k < aars.size(); k++) {
      Path aar = aars.get(k);
      Path dir = libRoot.resolve(String.format("%02d-%s", k, aar.getFileName().toString().replaceAll("\\.aar$", "")));
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjar(in, classes, referenced, written); }
          } else if (n.startsWith("res/")) {
            Path t = dir.resolve(n);
            Files.createDirectories(t.getParent());
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
          } else if (n.startsWith("assets/")) {
            Path t = work.resolve(n).normalize();   // all AARs' assets merged into --work/assets
            Files.createDirectories(t.getParent());
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
          } else if (n.equals("AndroidManifest.xml")) {
            try (InputStream in = z.getInputStream(e)) {
              String p = match(PKG, new String(in.readAllBytes(), StandardCharsets.UTF_8));
              if (p != null) aarPkgs.add(p);
            }
          }
        }
      }
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
    }

    Files.createDirectories(work);
    Files.write(extracted, written);

    // 2. aapt2 syntax -> aapt v1
    inlineMacros(resDirs);
    for (Path r : resDirs) sanitize(r);
    Path appRes = stageAppRes(res, work.resolve("app-res"));

    // 3. aapt
    Set<String> rPkgs = new TreeSet<>();
    for (String p : aarPkgs) if (referenced.contains(p.replace('.', '/'))) rPkgs.add(p);
    for (String p : o.getOrDefault("r-packages", "").split(",")) if (!p.isBlank()) rPkgs.add(p.trim());
    rPkgs.remove(appPkg);
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", o.get("framework")));
    if (o.containsKey("android-jar"))
      cmd.addAll(List.of("-I", frameworkExtra(aapt, o.get("framework"), Paths.get(o.get("android-jar")), work)));
    if (appRes != null) cmd.addAll(List.of("-S", appRes.toString()));
    for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
    Path appAssets = Paths.get(o.getOrDefault("assets", "-"));
    if (Files.isDirectory(appAssets))   // the app's assets win over the AARs'
      for (Path f : files(appAssets, Files::isRegularFile)) {
        Path t = assets.resolve(appAssets.relativize(f).toString());
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", rPkgs), "-F", apk.toString()));
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    run(cmd);
    addNavigationClass(gen.resolve(appPkg.replace('.', '/')).resolve("R.java"));
    compileR(gen, classes);
    // R ids are compile-time constants inlined into the app's classes: after new ids, make
    // maven-compiler-plugin recompile everything (kotlinc recompiles all sources anyway)
    if (o.containsKey("compiler-status")) deleteTree(Paths.get(o.get("compiler-status")));

    // 4. Robolectric's config
    Path cfg = Paths.get(o.get("test-config"));
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
      + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
      + (Files.isDirectory(assets) ? "android_merged_assets=" + assets.toAbsolutePath() + "\n" : "")
      + "android_custom_package=" + appPkg + "\n");
    Files.writeString(stamp, key);
    System.out.printf("AndroidRes: %d AARs (%d with res), R classes for %s and %d AAR packages, %s, %d ms%n",
        aars.size(), resDirs.size(), appPkg, rPkgs.size(), apk, System.currentTimeMillis() - t0);
  }

  // ---------------------------------------------------------------- aapt v1 compatibility

  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*(?:>(.*?)</macro>|/>)", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr(\\s+format=\"[^\"]*\")?(\\s+name=\"android:[^\"]+\")(\\s+format=\"[^\"]*\")?");
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*([-0-9.]+%p?)\\s*</dimen>");

  /** <macro> is an aapt2 resource type (material >= 1.7): put each @macro/x's text in its place, drop the definitions. */
  static void inlineMacros(List<Path> resDirs) throws IOException {
    Map<String, String> macros = new HashMap<>();
    List<Path> xml = new ArrayList<>();
    for (Path r : resDirs) xml.addAll(files(r, p -> p.toString().endsWith(".xml")));
    for (Path f : xml) {
      if (!dirName(f).startsWith("values")) continue;
      String s = Files.readString(f);
      if (!s.contains("<macro")) continue;
      Matcher m = MACRO_DEF.matcher(s);
      while (m.find()) macros.put(m.group(1), m.group(2) == null ? "" : m.group(2).trim());
      Files.writeString(f, MACRO_DEF.matcher(s).replaceAll(""));
    }
    if (macros.isEmpty()) return;
    for (Path f : xml) {
      String s = Files.readString(f);
      if (!s.contains("@macro/")) continue;
      for (int i = 0; i < 10 && s.contains("@macro/"); i++)   // macros may name macros
        s = MACRO_REF.matcher(s).replaceAll(mr -> Matcher.quoteReplacement(
            Objects.requireNonNull(macros.get(mr.group(1)), "undefined macro " + mr.group(1))));
      Files.writeString(f, s);
    }
  }

  /** Other aapt2-only forms aapt v1 rejects:
   *  <id name="x"/> in values (v1 wants <item type="id" name="x"/>);
   *  format= on a framework attr in a styleable (<attr format="float" name="android:alpha"/>: v1 reads a redefinition);
   *  a fraction in a <dimen> (30%), which v1 takes only as <item type="dimen" format="fraction">;
   *  @id/x in a layout or xml file before any @+id/x created it (v1 resolves ids file by file). */
  static void sanitize(Path res) throws IOException {
    for (Path f : files(res, p -> p.toString().endsWith(".xml"))) {
      String s = Files.readString(f), t;
      if (dirName(f).startsWith("values")) {
        t = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
        t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr$2");
        t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      } else {
        t = s.replace("\"@id/", "\"@+id/");
      }
      if (!t.equals(s)) Files.writeString(f, t);
    }
  }

  static final Set<String> NAV_GRAPHS = new TreeSet<>();

  /** The app's res, staged for aapt v1, which has no 'navigation' type: res/navigation[-q]/x.xml is
   *  compiled as res/xml[-q]/x.xml (NavInflater reads a graph with Resources.getXml, whatever its type),
   *  @navigation/ becomes @xml/, and R gets an R.navigation class with the same ids (addNavigationClass). */
  static Path stageAppRes(Path src, Path dst) throws IOException {
    deleteTree(dst);
    if (!Files.isDirectory(src)) return null;
    for (Path f : files(src, Files::isRegularFile)) {
      Path rel = src.relativize(f);
      String type = rel.getName(0).toString();
      if (type.equals("navigation") || type.startsWith("navigation-")) {
        rel = Paths.get("xml" + type.substring("navigation".length())).resolve(rel.subpath(1, rel.getNameCount()));
        NAV_GRAPHS.add(f.getFileName().toString().replaceAll("\\.xml$", ""));
      }
      Path t = dst.resolve(rel);
      Files.createDirectories(t.getParent());
      Files.copy(f, t);
    }
    for (Path f : files(dst, p -> p.toString().endsWith(".xml"))) {
      String s = Files.readString(f), t = s.replace("@navigation/", "@xml/");
      if (!t.equals(s)) Files.writeString(f, t);
    }
    sanitize(dst);
    return dst;
  }

  static void addNavigationClass(Path rJava) throws IOException {
    if (NAV_GRAPHS.isEmpty()) return;
    String r = Files.readString(rJava);
    String xml = r.substring(r.indexOf("public static final class xml {"));
    StringBuilder b = new StringBuilder("    public static final class navigation {\n");
    for (String n : NAV_GRAPHS)
      b.append("        public static final int ").append(n).append("=")
          .append(match(Pattern.compile("public static final int " + Pattern.quote(n) + "=(0x[0-9a-f]+);"), xml)).append(";\n");
    int end = r.lastIndexOf('}');
    Files.writeString(rJava, r.substring(0, end) + b + "    }\n" + r.substring(end));
  }

  static final List<String> EXTRA_TYPES = List.of("attr", "id", "style", "string", "dimen", "color", "drawable", "integer", "bool");

  /** Debian's framework-res.apk is API 29, so it lacks what API 30+ added (android:lStar, @android:color/system_*,
   *  used by androidx.core >= 1.7, material >= 1.5). This builds a second 'android' package (aapt -x: package
   *  id 0x01) defining each public symbol of the android-all jar (the SDK Robolectric runs; android.R$attr,
   *  R$color, ...) that framework-res.apk lacks, under the same id; aapt merges both. Values are dummies:
   *  the compiled res keep only the ids, and at run time Robolectric serves the real resources by id. */
  static String frameworkExtra(String aapt, String frameworkApk, Path androidJar, Path work) throws Exception {
    Set<String> have = new HashSet<>();
    Map<String, Integer> typeIds = new HashMap<>();
    Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkApk).redirectErrorStream(true).start();
    Matcher m = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:([a-z]+)/([^:]+):").matcher(
        new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) {
      have.add(m.group(2) + "/" + m.group(3).replace('.', '_'));
      typeIds.put(m.group(2), Integer.parseInt(m.group(1), 16));
    }
    p.waitFor();
    StringBuilder defs = new StringBuilder(), pub = new StringBuilder();
    int n = 0;
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {androidJar.toUri().toURL()}, null)) {
      for (String type : EXTRA_TYPES) {
        for (java.lang.reflect.Field f : Class.forName("android.R$" + type, false, cl).getFields()) {
          if (f.getType() != int.class || have.contains(type + "/" + f.getName())) continue;
          if (((f.getInt(null) >> 16) & 0xff) != typeIds.get(type)) continue;  // flagged (not final) API
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          defs.append(switch (type) {
            case "attr" -> "<attr name=\"" + name + "\"/>";
            case "id" -> "<item type=\"id\" name=\"" + name + "\"/>";
            case "style" -> "<style name=\"" + name + "\" parent=\"\"/>";
            case "string" -> "<string name=\"" + name + "\">" + name + "</string>";
            case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
            case "color", "drawable" -> "<" + type + " name=\"" + name + "\">#00000000</" + type + ">";
            case "integer" -> "<integer name=\"" + name + "\">0</integer>";
            default -> "<bool name=\"" + name + "\">false</bool>";
          }).append('\n');
          pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, f.getInt(null)));
          n++;
        }
      }
    }
    Path dir = work.resolve("framework-extra");
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(dir.resolve("res/values/values.xml"), "<resources>\n" + defs + "</resources>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), "<resources>\n" + pub + "</resources>\n");
    Path out = work.resolve("framework-extra.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString()));
    System.out.println("AndroidRes: " + n + " framework symbols newer than " + frameworkApk + " taken from " + androidJar.getFileName());
    return out.toString();
  }

  // ---------------------------------------------------------------- helpers

  /** Compiles the R.java files (comments stripped: aapt writes megabytes of them) into dest. */
  static void compileR(Path gen, Path dest) throws IOException {
    List<Path> srcs = files(gen, p -> p.toString().endsWith("R.java"));
    Pattern comment = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    for (Path f : srcs) Files.writeString(f, comment.matcher(Files.readString(f)).replaceAll(""));
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    List<String> args = new ArrayList<>(List.of("-nowarn", "-g:none", "-proc:none", "--release", "17", "-d", dest.toString()));
    for (Path f : srcs) args.add(f.toString());
    if (javac.run(null, null, null, args.toArray(new String[0])) != 0) throw new IllegalStateException("javac of R failed");
  }

  static void unjar(InputStream in, Path dest, Set<String> referenced, List<String> written) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
      Path t = dest.resolve(n).normalize();
      if (!t.startsWith(dest)) continue;
      byte[] b = z.readAllBytes();
      if (n.endsWith(".class")) {
        Matcher m = R_REF.matcher(new String(b, StandardCharsets.ISO_8859_1));
        while (m.find()) referenced.add(m.group(1));
      }
      Files.createDirectories(t.getParent());
      Files.write(t, b);
      written.add(n);
    }
  }

  static String stampOf(Map<String, String> o, List<Path> aars, List<Path> inputs) throws IOException {
    StringBuilder b = new StringBuilder(new TreeMap<>(o).toString()).append('\n');
    for (Path a : aars) b.append(a).append(' ').append(Files.size(a)).append('\n');
    List<Path> all = new ArrayList<>(inputs);
    all.add(Paths.get(System.getProperty("jdk.launcher.sourcefile", "tools/AndroidRes.java")));
    for (Path p : all) {
      if (!Files.exists(p)) continue;
      for (Path f : files(p, Files::isRegularFile))
        b.append(f).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append(' ').append(Files.size(f)).append('\n');
    }
    return Integer.toHexString(b.toString().hashCode()) + " " + b.length() + "\n";
  }

  static boolean onPath(String exe) {
    if (exe.contains("/")) return Files.isExecutable(Paths.get(exe));
    for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
      if (Files.isExecutable(Paths.get(d, exe))) return true;
    return false;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // on success aapt's output is only warnings (e.g. about the two merged 'android' packages)
    if (p.waitFor() != 0) {
      System.err.println(out.lines().filter(l -> !l.contains("ResourceType W") && !l.contains("Package not found"))
          .collect(Collectors.joining("\n")));
      throw new IllegalStateException(cmd.get(0) + " failed: " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 4))) + " ...");
    }
  }

  static List<Path> files(Path root, java.util.function.Predicate<Path> filter) throws IOException {
    try (Stream<Path> s = Files.walk(root)) { return s.filter(filter).sorted().collect(Collectors.toList()); }
  }

  static String dirName(Path f) {
    return f.getParent().getFileName().toString();
  }

  static String match(Pattern p, String s) {
    Matcher m = p.matcher(s);
    return m.find() ? m.group(1) : null;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }
}
