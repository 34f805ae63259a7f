package imstub;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * The file server, files kept in memory by a generated file id:
 * <ul>
 * <li>POST /file/upload, form {hash (MD5 of the file), fromuid, vercode = MD5(hash + fromuid)}:
 * reserves an id, {token, key (the id), url (where to send the file)};
 * <li>POST that url, multipart {key, token, file}: stores the file if its MD5 is the hash, {fid};
 * <li>POST /file/download, form {fid, fromuid, vercode = MD5(fid + fromuid)}: {url} to GET the
 * file from, or {errcode} for an unknown id;
 * <li>POST /file/image, the same form plus optional {width, high}: as download, the picture
 * scaled to fit width x high when both are given.
 * </ul>
 */
final class Files {
	/** A reserved upload: its token, and the MD5 the file must have. */
	private static final class Upload {
		final String token;
		final String hash;

		Upload(String token, String hash) {
			this.token = token;
			this.hash = hash;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	/** file id -> content; a scaled picture is kept under "id_WxH" */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	private Files() {
	}

	static void install(StubServer s) {
		Files f = new Files();
		f.files.put(Emoticons.FILE_ID, Emoticons.archive());

		s.http("/file/upload", ex -> {
			Map<String, String> form = form(ex);
			if (!signed(s, form, form.get("hash"))) {
				reply(ex, 403, "{}");
				return;
			}
			String key = newId();
			String token = newId();
			f.uploads.put(key, new Upload(token, form.get("hash")));
			reply(ex, 200, json("token", token, "key", key, "url", base(ex) + "/file/put"));
		});

		s.http("/file/put", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int at = type == null ? -1 : type.indexOf("boundary=");
			if (at < 0) {
				reply(ex, 400, "{}");
				return;
			}
			byte[] body = Community.readAll(ex.getRequestBody());
			String boundary = type.substring(at + "boundary=".length());
			String key = field(body, "key");
			String token = field(body, "token");
			byte[] file = file(body, boundary);
			Upload u = key == null ? null : f.uploads.get(key);
			if (u == null || !u.token.equals(token) || file == null || !md5(file).equals(u.hash)) {
				reply(ex, 400, "{}");
				return;
			}
			f.uploads.remove(key);
			f.files.put(key, file);
			reply(ex, 200, json("fid", key));
		});

		s.http("/file/download", ex -> {
			Map<String, String> form = form(ex);
			String fid = form.get("fid");
			if (!signed(s, form, fid)) {
				reply(ex, 403, "{}");
			} else if (!f.files.containsKey(fid)) {
				reply(ex, 200, "{\"errcode\":1}");
			} else {
				reply(ex, 200, json("url", base(ex) + "/file/get/" + fid));
			}
		});

		s.http("/file/image", ex -> {
			Map<String, String> form = form(ex);
			String fid = form.get("fid");
			if (!signed(s, form, fid)) {
				reply(ex, 403, "{}");
				return;
			}
			byte[] file = fid == null ? null : f.files.get(fid);
			if (file == null) {
				reply(ex, 200, "{\"errcode\":1}");
				return;
			}
			int width = number(form.get("width"));
			int height = number(form.get("high"));
			String id = fid;
			if (width > 0 && height > 0) {
				byte[] scaled = scale(file, width, height);
				if (scaled != null) {
					id = fid + "_" + width + "x" + height;
					f.files.put(id, scaled);
				}
			}
			reply(ex, 200, json("url", base(ex) + "/file/get/" + id));
		});

		s.http("/file/get/", ex -> {
			String id = ex.getRequestURI().getPath().substring("/file/get/".length());
			byte[] file = f.files.get(id);
			if (file == null) {
				reply(ex, 404, "{}");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, file.length == 0 ? -1 : file.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(file);
			}
		});
	}

	/** fromuid is a known user and vercode = MD5(signed + fromuid). */
	private static boolean signed(StubServer s, Map<String, String> form, String signed) {
		String uid = form.get("fromuid");
		try {
			return signed != null && s.accounts.get(Long.parseLong(uid)) != null
					&& md5((signed + uid).getBytes(StandardCharsets.UTF_8)).equals(form.get("vercode"));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The picture scaled to fit width x height as PNG, or null when it isn't a picture. */
	private static byte[] scale(byte[] file, int width, int height) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(file));
		if (source == null) {
			return null;
		}
		double ratio = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
		int w = Math.max(1, (int) Math.round(source.getWidth() * ratio));
		int h = Math.max(1, (int) Math.round(source.getHeight() * ratio));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		scaled.getGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}

	/** The value of the multipart field name: the line after its headers. */
	private static String field(byte[] body, String name) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String head = "name=\"" + name + "\"\r\n\r\n";
		int at = text.indexOf(head);
		if (at < 0) {
			return null;
		}
		int from = at + head.length();
		int to = text.indexOf("\r\n", from);
		return to < 0 ? null : new String(body, from, to - from, StandardCharsets.UTF_8);
	}

	/** The content of the multipart field "file": after its headers, up to the last boundary. */
	private static byte[] file(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("name=\"file\"");
		int from = at < 0 ? -1 : text.indexOf("\r\n\r\n", at);
		int to = text.lastIndexOf("\r\n--" + boundary);
		if (from < 0 || to < from + 4) {
			return null;
		}
		from += 4;
		byte[] file = new byte[to - from];
		System.arraycopy(body, from, file, 0, file.length);
		return file;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(Community.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static int number(String text) {
		try {
			return text == null ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** This server as the client reached it, e.g. http://127.0.0.1:9180 */
	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static String json(String... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(map).toString();
	}

	/** Replies with the body and its Content-Length, which the SDK checks. */
	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String newId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	/** Lower-case hex MD5, as the SDK's DTTool.getMD5String. */
	static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xFF));
		}
		return b.toString();
	}
}
