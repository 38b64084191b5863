/*
 * Reads the generated R.java and the res/ tree, then writes values/public.xml and values/ids.xml
 * so that each resource keeps the id R.java gives it. The first loop parses R.java line by line
 * into a map from type to name to hex id. The second loop walks res/ and collects the names each
 * type defines, taken from file names outside values folders and from element tags inside them.
 * The output step checks every defined name against R.java and collects the misses. Both files are
 * written and closed before the program exits with status 1 on any miss.
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: pins every resource that res/ defines to the id the first commit's R.java gives it, so
 * that aapt's resources.arsc and the compiled R.java can't drift apart. Writes values/public.xml and
 * values/ids.xml into the resource folder aapt packages, and fails on a resource R.java lacks.
 * Usage: java PinResourceIds.java R.java RES_DIR
 */
public class PinResourceIds {
	public static void main(String[] args) throws Exception {
		// r maps a nested class name of R, such as layout or string, to its field names and ids;
		// TreeMap keeps the written entries sorted by type, then by name.
		Map<String, Map<String, String>> r = new TreeMap<>();
		Map<String, String> current = null;
		Pattern cls = Pattern.compile("public static final class (\\w+) \\{");
		Pattern field = Pattern.compile("public static final int (\\w+) = (\\w+);");
		for (String line : Files.readAllLines(new File(args[0]).toPath())) {
			Matcher m = cls.matcher(line);
			// The outer class R is skipped. styleable sets current to null, so the field lines
			// that follow it are not recorded until the next class line.
			if (m.find() && !m.group(1).equals("R")) {
				current = m.group(1).equals("styleable") ? null : new TreeMap<>();
				if (current != null) r.put(m.group(1), current);
				continue;
			}
			m = field.matcher(line);
			if (current != null && m.find()) {
				// Long.decode accepts the 0x form R.java uses, and the value is reprinted as eight
				// lowercase hex digits: 0x7f020001 stays as it is, and 0x1 becomes 0x00000001.
				current.put(m.group(1), String.format("0x%08x", Long.decode(m.group(2))));
			}
		}
		File res = new File(args[1]);
		Map<String, TreeSet<String>> defined = new TreeMap<>();
		for (File dir : res.listFiles()) {
			// Qualifier suffixes are dropped, so drawable-hdpi and drawable-xhdpi both count as
			// drawable, and values-es counts as values.
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (!type.equals("values")) {
					// Outside values a resource is named by its file name up to the first dot, so
					// icon.9.png gives icon; a file with no dot makes indexOf return -1, and
					// substring throws.
					add(defined, type, f.getName().substring(0, f.getName().indexOf('.')));
					continue;
				}
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (!(n instanceof Element)) continue;
					Element e = (Element) n;
					String tag = e.getTagName();
					// public entries are what this program writes into values/public.xml, so on a
					// later run they are read back and must not count as definitions.
					if (tag.equals("public") || tag.equals("skip") || tag.equals("eat-comment")) continue;
					// string-array, integer-array and the like all go under array, the class R
					// uses for them.
					if (tag.endsWith("-array")) tag = "array";
					// An item takes its type from its attribute, so an item with type id and name
					// x counts as id/x.
					if (tag.equals("item")) tag = e.getAttribute("type");
					add(defined, tag, e.getAttribute("name"));
				}
			}
		}
		StringBuilder errors = new StringBuilder();
		File values = new File(res, "values");
		// mkdirs covers a res/ that has no plain values folder yet.
		values.mkdirs();
		try (PrintWriter pub = new PrintWriter(new File(values, "public.xml"), "UTF-8");
				PrintWriter ids = new PrintWriter(new File(values, "ids.xml"), "UTF-8")) {
			pub.println("<resources>");
			ids.println("<resources>");
			for (Map.Entry<String, TreeSet<String>> type : defined.entrySet()) {
				for (String name : type.getValue()) {
					// A type missing from R.java altogether gives an empty map, so every name of
					// that type is reported.
					String id = r.getOrDefault(type.getKey(), Map.of()).get(name);
					if (id == null) errors.append(type.getKey()).append('/').append(name).append('\n');
				}
			}
			for (Map.Entry<String, Map<String, String>> type : r.entrySet()) {
				for (Map.Entry<String, String> e : type.getValue().entrySet()) {
					// Every id in R.java gets both an ids.xml entry and a public entry, even one
					// no layout declares any more; other types are pinned only while res/ still
					// defines the name.
					boolean isId = type.getKey().equals("id");
					if (isId) ids.printf("\t<item type=\"id\" name=\"%s\"/>%n", e.getKey());
					if (isId || defined.getOrDefault(type.getKey(), new TreeSet<>()).contains(e.getKey()))
						pub.printf("\t<public type=\"%s\" name=\"%s\" id=\"%s\"/>%n", type.getKey(), e.getKey(), e.getValue());
				}
			}
			pub.println("</resources>");
			ids.println("</resources>");
		}
		// Both files are already written when this check runs; the exit status is what stops the
		// build.
		if (errors.length() > 0) {
			System.err.println("Resources that R.java lacks (their ids would drift):\n" + errors);
			System.exit(1);
		}
	}

	private static void add(Map<String, TreeSet<String>> defined, String type, String name) {
		defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
	}
}
