/*
 * Each jar in plugins is read once in main for its manifest. Jars with no symbolic name go through
 * wrap, and the listed bundles go through makeImportsOptional. Both end in rewrite, which replaces
 * the jar on disk through a temporary copy. Every bundle except the framework then becomes one
 * sorted osgi.bundles entry. Running it again changes no jar: a wrapped jar now has a symbolic
 * name, and imports already marked optional are skipped.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out the Eclipse IDE that start-ide.sh starts, in the folder given (default host/target/eclipse) whose plugins/
 * Maven filled: gives the plain jars a bundle manifest, makes optional the imports of the jars that import packages
 * no bundle here exports, and writes configuration/config.ini. Run it with: java host/HostLayout.java [folder]
 */
public class HostLayout {

	/** Names of the plain jars that bundles require by name or whose packages they import. */
	private static final Map<String, String> BUNDLE_NAMES = Map.of("batik-css", "org.apache.batik.css", "xml-apis-ext",
			"org.w3c.css.sac");

	/** Bundles that import packages that no bundle here exports. */
	private static final Set<String> OPTIONAL_IMPORTS = Set.of("org.apache.commons.jxpath", "javax.activation-api");

	/**
	 * Start-level suffixes for the osgi.bundles entries. Bundles not named here get no suffix, so
	 * they are installed but not started, at the default level 4 written below.
	 */
	private static final Map<String, String> START = Map.of("org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start", "org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime",
			"@4:start", "com.syvilia.licmgmt.eclipse", "@4:start");

	/**
	 * The first dash followed by a version of up to three parts. In "xml-apis-ext-1.3.04.jar" it
	 * matches "-1.3.04", giving the artifact "xml-apis-ext" and the version "1.3.04".
	 */
	private static final Pattern VERSION = Pattern.compile("-(\\d+(\\.\\d+){0,2})");

	public static void main(String[] args) throws IOException {
		Path eclipse = Paths.get(args.length > 0 ? args[0] : "host/target/eclipse").toAbsolutePath();
		List<String> bundles = new ArrayList<>();
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(eclipse.resolve("plugins"), "*.jar")) {
			for (Path jar : jars) {
				Manifest manifest;
				try (JarFile jarFile = new JarFile(jar.toFile())) {
					// An empty manifest stands in for a missing one, so that wrap has attributes
					// to fill.
					manifest = jarFile.getManifest() != null ? jarFile.getManifest() : new Manifest();
				}
				String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
				if (name == null) {
					name = wrap(jar, manifest);
				} else {
					// Directives after the name are dropped, so "org.x;singleton:=true" gives
					// "org.x".
					name = name.split(";")[0].trim();
					if (OPTIONAL_IMPORTS.contains(name)) {
						makeImportsOptional(jar, manifest);
					}
				}
				// The framework bundle is not listed among the bundles it loads.
				if (!name.equals("org.eclipse.osgi")) {
					// For example "reference:file:/…/plugins/x.jar@2:start", which makes the
					// framework use the jar where it lies.
					bundles.add("reference:" + jar.toUri() + START.getOrDefault(name, ""));
				}
			}
		}
		// Natural order keeps config.ini the same whatever order the directory lists the jars in.
		bundles.sort(null);
		Path configuration = Files.createDirectories(eclipse.resolve("configuration"));
		// The backslash before each line break continues the property value, so each bundle sits
		// on its own line.
		Files.writeString(configuration.resolve("config.ini"), "osgi.bundles=" + String.join(",\\\n ", bundles) + "\n"
				+ "osgi.bundles.defaultStartLevel=4\n" + "eclipse.application=org.eclipse.ui.ide.workbench\n");
		System.out.println("Laid out " + bundles.size() + " bundles in " + eclipse);
	}

	/** Gives a plain jar a bundle manifest that exports all its packages and imports whatever it needs. */
	private static String wrap(Path jar, Manifest manifest) throws IOException {
		String fileName = jar.getFileName().toString();
		Matcher version = VERSION.matcher(fileName);
		// Without a version, "foo.jar" gives "foo".
		String artifact = version.find() ? fileName.substring(0, version.start()) : fileName.replace(".jar", "");
		String name = BUNDLE_NAMES.getOrDefault(artifact, artifact);

		Set<String> packages = new TreeSet<>();
		try (JarFile jarFile = new JarFile(jar.toFile())) {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				String entry = entries.nextElement().getName();
				int folder = entry.lastIndexOf('/');
				// Skips folder entries, files at the jar root (folder is -1) and META-INF, so
				// every other folder holding a file counts as a package.
				if (!entry.endsWith("/") && folder > 0 && !entry.startsWith("META-INF/")) {
					packages.add(entry.substring(0, folder).replace('/', '.'));
				}
			}
		}
		// reset is needed because find already moved past the match; without a match the version
		// is 0.0.0.
		String bundleVersion = version.reset().find() ? version.group(1) : "0.0.0";
		Attributes attributes = manifest.getMainAttributes();
		attributes.putValue("Manifest-Version", "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		attributes.putValue("Bundle-Version", bundleVersion);
		if (!packages.isEmpty()) {
			// Packages {a, b} at 1.14 give "a;version=1.14,b;version=1.14".
			attributes.putValue("Export-Package", String.join(";version=" + bundleVersion + ",", packages)
					+ ";version=" + bundleVersion);
		}
		// No Import-Package is worked out, so this lets the jar load any exported package when it
		// runs.
		attributes.putValue("DynamicImport-Package", "*");
		rewrite(jar, manifest);
		return name;
	}

	private static void makeImportsOptional(Path jar, Manifest manifest) throws IOException {
		String imports = manifest.getMainAttributes().getValue("Import-Package");
		// If any clause is already optional the header is left as it is, which also stops a second
		// run from adding the marker twice.
		if (imports == null || imports.contains("resolution:=optional")) {
			return;
		}
		// clauses are separated by commas outside quotes
		StringBuilder optional = new StringBuilder();
		boolean quoted = false;
		// The marker goes before each comma outside quotes and at the end. So
		// `a;version="[1,2)",b` becomes
		// `a;version="[1,2)";resolution:=optional,b;resolution:=optional`.
		for (char c : imports.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				optional.append(";resolution:=optional");
			}
			optional.append(c);
		}
		manifest.getMainAttributes().putValue("Import-Package", optional + ";resolution:=optional");
		rewrite(jar, manifest);
	}

	/** Writes the jar again with the given manifest and without signatures. */
	private static void rewrite(Path jar, Manifest manifest) throws IOException {
		// The ".tmp" name keeps the copy out of the "*.jar" listing that main is still walking.
		Path copy = jar.resolveSibling(jar.getFileName() + ".tmp");
		// JarOutputStream writes the given manifest as the first entry, which is why the old one
		// is skipped below.
		try (JarFile jarFile = new JarFile(jar.toFile()); OutputStream file = Files.newOutputStream(copy);
				JarOutputStream out = new JarOutputStream(file, manifest)) {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName().toUpperCase();
				// Names are compared in upper case. Signature files are dropped because their
				// digests no longer match the changed manifest.
				if (entryName.equals("META-INF/MANIFEST.MF") || entryName.startsWith("META-INF/")
						&& (entryName.endsWith(".SF") || entryName.endsWith(".RSA") || entryName.endsWith(".DSA"))) {
					continue;
				}
				// A fresh entry carries only the name, not the old entry's sizes.
				out.putNextEntry(new JarEntry(entry.getName()));
				try (InputStream in = jarFile.getInputStream(entry)) {
					in.transferTo(out);
				}
			}
		}
		// The original is replaced only after both the source and the copy are closed.
		Files.move(copy, jar, StandardCopyOption.REPLACE_EXISTING);
	}
}
