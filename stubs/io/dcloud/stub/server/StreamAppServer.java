// Stand-in for the stream-app server: a small HTTP server on 127.0.0.1 that serves the apps under
// <appsDir>/<appid>/www/ and computes every answer from that folder.
package io.dcloud.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers, all computed from &lt;appsDir&gt;:
 * apps/&lt;id&gt;/appstream.json (the launch page with the files it references, the other .html
 * pages, the rest as idle files; with index/pages/idle zips unless the app folder holds a file
 * "nozip"), apps/&lt;id&gt;/www/** (Range supported), apps/&lt;id&gt;/{index,pages,idle}.zip,
 * apps/&lt;id&gt;/app.wgt (each from &lt;id&gt;/test/www instead when asked with __am=t and it exists),
 * w2a/index/v2?appid= and w2a/rest/v2?appid= (the whole www), w2a/template.zip
 * (&lt;appsDir&gt;/wap2app__template/), icon/&lt;id&gt; (a PNG), check/update/list/v2?apps=,
 * check/update?appid=&amp;version=, v2/apps/detail (GET ?appid=, POST appids=[..]) and
 * collect/** (startup and statistics reports, kept in reports()).
 * An update (list or check) offers apps/&lt;id&gt;/update.wgtu, the file &lt;appsDir&gt;/&lt;id&gt;/update.wgtu as it is,
 * type "wgtu", when there, else app.wgt; the check's mode is the number in &lt;appsDir&gt;/&lt;id&gt;/mode, else 0.
 */
public class StreamAppServer {
	private static final Pattern REF = Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"'#?:]+)[\"']");
	private final File appsDir;
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String base;
	private volatile boolean refusing;

	public StreamAppServer(File appsDir) {
		this.appsDir = appsDir;
	}

	public String start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("streamapp.baseurl", base);
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/** While refusing, every request is answered 503, as a server that is down. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	public List<String> reports() {
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().substring(1);
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> q = params(query);
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String[] seg = path.split("/");
			if (refusing) {
				send(ex, 503, new byte[0], 0);
			} else if (path.startsWith("collect/")) {
				reports.add(path + (query == null ? "" : "?" + query));
				send(ex, 200, "{\"ret\":0}".getBytes(), 0);
			} else if (seg.length >= 3 && seg[0].equals("apps") && app(seg[1]) != null) {
				serveApp(ex, seg[1], path.substring(("apps/" + seg[1] + "/").length()), "t".equals(q.get("__am")));
			} else if ((path.equals("w2a/index/v2") || path.equals("w2a/rest/v2")) && app(q.get("appid")) != null) {
				send(ex, 200, zip(www(q.get("appid")), files(www(q.get("appid")))), 0);
			} else if (path.equals("w2a/template.zip") && template().exists()) {
				send(ex, 200, zip(template(), files(template())), 0);
			} else if (seg.length == 2 && seg[0].equals("icon") && app(seg[1]) != null) {
				send(ex, 200, icon(seg[1]), 0);
			} else if (path.equals("check/update/list/v2")) {
				send(ex, 200, updateList(new JSONArray(q.get("apps")), q.get("tv")).toString().getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("check/update") && app(q.get("appid")) != null) {
				send(ex, 200, updateCheck(q.get("appid"), q.get("version")).toString().getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("v2/apps/detail") && q.containsKey("appids")) {
				JSONArray list = new JSONArray();
				JSONArray ids = new JSONArray(q.get("appids"));
				for (int i = 0; i < ids.length(); i++) {
					if (app(ids.getString(i)) != null) {
						list.put(detail(ids.getString(i)).put("sortindex", String.valueOf(i)));
					}
				}
				send(ex, 200, new JSONObject().put("list", list).toString().getBytes(StandardCharsets.UTF_8), 0);
			} else if (path.equals("v2/apps/detail") && app(q.get("appid")) != null) {
				send(ex, 200, detail(q.get("appid")).toString().getBytes(StandardCharsets.UTF_8), 0);
			} else {
				send(ex, 404, new byte[0], 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], 0);
		} finally {
			ex.close();
		}
	}

	/** With test (asked with __am=t, or under apps/&lt;id&gt;/test/) the app's test copy &lt;id&gt;/test/www answers when there is one. */
	private void serveApp(HttpExchange ex, String id, String rest, boolean test) throws Exception {
		test |= rest.startsWith("test/");
		rest = rest.startsWith("test/") ? rest.substring(5) : rest;
		boolean zips = !new File(appsDir, id + "/nozip").exists();
		id = test && www(id + "/test").isDirectory() ? id + "/test" : id;
		File www = www(id);
		Map<String, Set<String>> groups = groups(id);
		byte[] body = null;
		if (rest.equals("appstream.json")) {
			body = appstream(id, groups, zips).toString().getBytes(StandardCharsets.UTF_8);
		} else if (rest.equals("app.wgt")) {
			body = zip(www, files(www));
		} else if (rest.equals("update.wgtu") && wgtu(id).isFile()) {
			body = Files.readAllBytes(wgtu(id).toPath());
		} else if (zips && rest.endsWith(".zip") && groups.containsKey(rest.substring(0, rest.length() - 4))) {
			body = zip(www, groups.get(rest.substring(0, rest.length() - 4)));
		} else if (rest.startsWith("www/")) {
			File f = new File(www, URLDecoder.decode(rest.substring(4), "UTF-8"));
			if (f.isFile() && f.getCanonicalPath().startsWith(www.getCanonicalPath() + File.separator)) {
				body = Files.readAllBytes(f.toPath());
			}
		}
		if (body == null) {
			send(ex, 404, new byte[0], 0);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		send(ex, from > 0 ? 206 : 200, body, from);
	}

	/** "index" (launch page and what it references), "pages" (other .html and theirs), "idle" (the rest). */
	private Map<String, Set<String>> groups(String id) throws Exception {
		File www = www(id);
		List<String> all = files(www);
		String launch = manifest(id).optString("launch_path", "index.html");
		Map<String, Set<String>> g = new LinkedHashMap<String, Set<String>>();
		g.put("index", new LinkedHashSet<String>());
		g.get("index").add(launch);
		g.get("index").add("manifest.json");
		g.get("index").addAll(refs(www, launch, false));
		g.put("pages", new LinkedHashSet<String>());
		for (String f : all) {
			if (f.endsWith(".html") && !f.equals(launch)) {
				g.get("pages").add(f);
				g.get("pages").addAll(refs(www, f, false));
			}
		}
		g.get("pages").removeAll(g.get("index"));
		g.put("idle", new LinkedHashSet<String>(all));
		g.get("idle").removeAll(g.get("index"));
		g.get("idle").removeAll(g.get("pages"));
		return g;
	}

	/** The files of www that page references: the .html ones (html = true) or the others. */
	private static List<String> refs(File www, String page, boolean html) throws IOException {
		List<String> list = new ArrayList<String>();
		File f = new File(www, page);
		if (!f.isFile()) {
			return list;
		}
		Matcher m = REF.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		while (m.find()) {
			String ref = new File(new File(page).getParent(), m.group(1)).toPath().normalize().toString().replace('\\', '/');
			if (new File(www, ref).isFile() && ref.endsWith(".html") == html && !list.contains(ref)) {
				list.add(ref);
			}
		}
		return list;
	}

	private JSONObject appstream(String id, Map<String, Set<String>> groups, boolean zips) throws Exception {
		String appBase = base + "apps/" + id + "/";
		JSONObject json = new JSONObject().put("rooturl", appBase + "www/");
		String launch = groups.get("index").iterator().next();
		JSONObject index = page(id, launch, groups.get("index"));
		if (zips) {
			index.put("zip", appBase + "index.zip").put("zip_pages", appBase + "pages.zip").put("zip_idle", appBase + "idle.zip");
		}
		json.put("index", index);
		JSONObject pages = new JSONObject();
		for (String f : groups.get("pages")) {
			if (f.endsWith(".html")) {
				pages.put(f.substring(0, f.length() - 5), page(id, f, refs(www(id), f, false)));
			}
		}
		json.put("pages", pages);
		json.put("idle", new JSONObject().put("resources", new JSONArray(groups.get("idle"))));
		return json;
	}

	private JSONObject page(String id, String href, java.util.Collection<String> resources) throws Exception {
		JSONArray res = new JSONArray();
		for (String r : resources) {
			if (!r.equals(href)) {
				res.put(r);
			}
		}
		return new JSONObject().put("href", href).put("resources", res).put("refer", new JSONArray(refs(www(id), href, true)));
	}

	private JSONObject updateList(JSONArray apps, String tv) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			String id = a.optString("appid");
			if (app(id) == null) {
				continue;
			}
			boolean newer = compare(version(id), a.optString("version")) > 0;
			File sitemap = new File(www(id), "sitemap.json");
			out.put(new JSONObject().put("appid", id).put("status", newer ? 0 : 1)
					.put("url", newer ? packageUrl(id) : "").put("type", wgtu(id).isFile() ? "wgtu" : "wgt")
					.put("sitemap", sitemap.isFile() ? new String(Files.readAllBytes(sitemap.toPath()), StandardCharsets.UTF_8) : ""));
		}
		File tj = new File(template(), "__template.json");
		boolean newTemplate = tj.isFile() && compare(new JSONObject(new String(Files.readAllBytes(tj.toPath()),
				StandardCharsets.UTF_8)).optString("version"), tv) > 0;
		return new JSONObject().put("status", new JSONObject().put("code", 0)
				.put("template_url", newTemplate ? base + "w2a/template.zip" : "")).put("apps", out);
	}

	private JSONObject updateCheck(String id, String version) throws Exception {
		boolean newer = compare(version(id), version) > 0;
		JSONObject o = new JSONObject().put("needUpdate", newer).put("mode", mode(id)).put("oldVersion", version)
				.put("updateVersion", version(id));
		if (newer) {
			o.put("url", packageUrl(id)).put("type", wgtu(id).isFile() ? "wgtu" : "wgt").put("icon_url", base + "icon/" + id);
		}
		return o;
	}

	/** The app's update package: its update.wgtu when there, else the whole app.wgt. */
	private String packageUrl(String id) {
		return base + "apps/" + id + (wgtu(id).isFile() ? "/update.wgtu" : "/app.wgt");
	}

	private File wgtu(String id) {
		return new File(appsDir, id + "/update.wgtu");
	}

	/** The update mode of the app's file "mode" (a number), else 0. */
	private int mode(String id) throws IOException {
		File f = new File(appsDir, id + "/mode");
		return f.isFile() ? (int) num(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : 0;
	}

	private JSONObject detail(String id) throws Exception {
		JSONObject m = manifest(id);
		long size = 0;
		for (String f : files(www(id))) {
			size += new File(www(id), f).length();
		}
		return new JSONObject().put("appid", id).put("name", m.optString("name")).put("summary", m.optString("description"))
				.put("version", version(id)).put("size", size).put("iconv", 0);
	}

	/** A plain square in a colour of the app's own. */
	private static byte[] icon(String id) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Numeric compare of dotted versions: 1.10 > 1.9 > 1.8.5; a missing version is the oldest. */
	private static int compare(String a, String b) {
		String[] x = a == null || a.isEmpty() ? new String[0] : a.split("\\.");
		String[] y = b == null || b.isEmpty() ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length ? num(x[i]) : -1, i < y.length ? num(y[i]) : -1);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private File app(String id) {
		File f = id == null || id.contains("/") || id.contains("..") ? null : new File(appsDir, id + "/www/manifest.json");
		return f != null && f.isFile() ? f : null;
	}

	private File www(String id) {
		return new File(appsDir, id + "/www");
	}

	private File template() {
		return new File(appsDir, "wap2app__template");
	}

	private JSONObject manifest(String id) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(www(id), "manifest.json").toPath()), StandardCharsets.UTF_8));
	}

	private String version(String id) throws Exception {
		return manifest(id).optJSONObject("version") == null ? "" : manifest(id).getJSONObject("version").optString("name");
	}

	private static List<String> files(File dir) throws IOException {
		List<String> list = new ArrayList<String>();
		try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
			s.filter(Files::isRegularFile).sorted().forEach(p -> list.add(dir.toPath().relativize(p).toString().replace('\\', '/')));
		}
		return list;
	}

	private static byte[] zip(File dir, java.util.Collection<String> names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(dir, name).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, byte[] body, int from) throws IOException {
		ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, body.length - from);
		}
	}
}
