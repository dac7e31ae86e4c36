/*
 * Stand-in for the Google Drive v2 server, which cannot be reached from these machines: a small
 * in-memory Drive on a loopback port, for the calls DriveSyncAdapter makes. It answers file list
 * (q terms mimeType='…', title='…', trashed=false and 'ID' in parents, joined by "and"), insert
 * of metadata, insert and update with media (resumable upload), get (404 "File not found: ID"),
 * delete and the download of a file's downloadUrl; every write sets modifiedDate. Lists come in
 * pages of maxResults (100 unless given) with a nextPageToken while more remain. Point the app
 * at it with the drive_root_url setting.
 */
package localdrive;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Unlike Drive, files live only in these maps for the life of the server, and no request is
 * checked for authorization.
 */
public class LocalDriveServer implements HttpHandler {

	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
	private static final String FILES = "/drive/v2/files";
	private static final String SESSIONS = "/upload/session/";
	private static final String DOWNLOADS = "/download/";
	private static final Pattern TERM = Pattern.compile("'(.*)' in parents|(\\w+)\\s*=\\s*(?:'(.*)'|(\\w+))");

	private final HttpServer server;
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private final Map<String, File> uploads = new HashMap<String, File>();
	private int lastId;

	public LocalDriveServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The root URL for the Drive client, the value of the drive_root_url setting. */
	public String getRootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			route(exchange);
		} catch (Exception e) {
			sendError(exchange, 500, e.toString());
		}
	}

	private void route(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith(SESSIONS)) {
			// Second step of a resumable upload: the media itself
			File metadata = uploads.remove(path.substring(SESSIONS.length()));
			send(exchange, 200, "application/json", JSON.toByteArray(store(metadata, readAll(body(exchange)))));
			return;
		}
		if (path.startsWith(DOWNLOADS)) {
			String id = path.substring(DOWNLOADS.length());
			// Content is always served as text/plain, not under the file's own mimeType as Drive
			// serves it.
			if (contents.containsKey(id))
				send(exchange, 200, "text/plain", contents.get(id));
			else
				sendError(exchange, 404, "File not found: " + id);
			return;
		}
		if (!path.contains(FILES))
			throw new IllegalArgumentException("Unsupported path: " + path);
		String rest = path.substring(path.indexOf(FILES) + FILES.length());
		String id = rest.startsWith("/") ? rest.substring(1) : null;

		if (id != null && !files.containsKey(id)) {
			sendError(exchange, 404, "File not found: " + id);
		} else if (path.startsWith("/upload/")) {
			// First step of a resumable insert or update: the metadata
			File metadata = JSON.fromInputStream(body(exchange), File.class);
			metadata.setId(id);
			String session = String.valueOf(++lastId);
			uploads.put(session, metadata);
			exchange.getResponseHeaders().set("Location", getRootUrl() + SESSIONS.substring(1) + session);
			send(exchange, 200, "application/json", new byte[0]);
		} else if (id == null && method.equals("GET")) {
			List<File> items = new ArrayList<File>();
			String q = param(exchange, "q");
			for (File file : files.values())
				if (matches(file, q))
					items.add(file);
			String token = param(exchange, "pageToken");
			String max = param(exchange, "maxResults");
			// Page tokens here are plain offsets into the matching list, where Drive's are opaque
			// strings.
			int start = token == null ? 0 : Integer.parseInt(token);
			int end = Math.min(items.size(), start + (max == null ? 100 : Integer.parseInt(max)));
			FileList page = new FileList().setItems(new ArrayList<File>(items.subList(start, end)));
			if (end < items.size())
				page.setNextPageToken(String.valueOf(end));
			send(exchange, 200, "application/json", JSON.toByteArray(page));
		} else if (id == null) {
			File metadata = JSON.fromInputStream(body(exchange), File.class);
			send(exchange, 200, "application/json", JSON.toByteArray(store(metadata, null)));
		} else if (method.equals("DELETE")) {
			files.remove(id);
			contents.remove(id);
			send(exchange, 204, null, null);
		} else {
			// Any other method on an existing ID, including a metadata-only PUT or PATCH, returns
			// the file unchanged, whereas Drive would apply the update.
			send(exchange, 200, "application/json", JSON.toByteArray(files.get(id)));
		}
	}

	private File store(File metadata, byte[] content) {
		File file = metadata.getId() == null ? null : files.get(metadata.getId());
		if (file == null) {
			file = new File().setId("file" + (++lastId)).setLabels(new File.Labels().setTrashed(false));
			files.put(file.getId(), file);
		}
		for (Map.Entry<String, Object> field : metadata.entrySet())
			file.set(field.getKey(), field.getValue());
		if (content != null) {
			contents.put(file.getId(), content);
			file.setDownloadUrl(getRootUrl() + DOWNLOADS.substring(1) + file.getId());
			file.setFileSize((long) content.length);
		}
		file.setModifiedDate(new DateTime(System.currentTimeMillis()));
		return file;
	}

	private static boolean matches(File file, String q) {
		if (q == null)
			return true;
		for (String term : q.split(" and ")) {
			Matcher m = TERM.matcher(term.trim());
			// An unsupported q term throws and reaches the client as a 500, where Drive rejects an
			// invalid query with a 400.
			if (!m.matches())
				throw new IllegalArgumentException("Unsupported query: " + term);
			boolean match = false;
			if (m.group(1) != null) {
				if (file.getParents() != null)
					for (ParentReference parent : file.getParents())
						match |= m.group(1).equals(parent.getId());
			} else if (m.group(2).equals("trashed")) {
				match = String.valueOf(file.getLabels().getTrashed()).equals(m.group(4));
			} else {
				match = String.valueOf(file.get(m.group(2))).equals(m.group(3));
			}
			if (!match)
				return false;
		}
		return true;
	}

	private static String param(HttpExchange exchange, String name) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String param : raw.split("&"))
				if (param.startsWith(name + "="))
					return URLDecoder.decode(param.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static InputStream body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		// Error bodies hold only code and message, without the errors array that Drive also
		// includes.
		send(exchange, code, "application/json", JSON.toByteArray(Collections.singletonMap("error", error)));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}
}
