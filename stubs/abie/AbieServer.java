package abie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ABIE server (http://203.0.113.10:8082/ABIE/), which cannot be had here. It serves
 * childrenAction!addChild.action, childrenAction!editChildLevel.action and files/... from stubs/abie.tsv
 * and stubs/files. It listens on 127.0.0.1 and answers these paths whatever host a request names, so
 * the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port) brings the app's
 * requests here. Start it alone with: java stubs/abie/AbieServer.java [port]
 */
public class AbieServer {

	private final Path mRoot;
	private final List<String[]> mQuestions = new ArrayList<String[]>();
	private final Map<String, String[]> mCourses = new HashMap<String, String[]>();
	private final Map<String, Map<String, String>> mChildren = new HashMap<String, Map<String, String>>();
	private HttpServer mServer;

	/** Reads the data file abie.tsv in root; the files it names lie under root/files. */
	public AbieServer(Path root) throws IOException {
		mRoot = root;
		for (String line : Files.readAllLines(root.resolve("abie.tsv"), StandardCharsets.UTF_8)) {
			String[] row = line.split("\t");
			if (row[0].equals("question")) {
				mQuestions.add(row);
			} else if (row[0].equals("course")) {
				mCourses.put(row[1], row);
			}
		}
		mQuestions.sort((a, b) -> a[1].compareTo(b[1]));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
		new AbieServer(Paths.get("stubs")).start(port);
		System.out.println("ABIE stand-in listening on 127.0.0.1:" + port);
	}

	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/ABIE/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** What the server keeps for a registered child: its form fields and, once posted, its level. */
	public synchronized Map<String, String> child(String id) {
		return mChildren.get(id);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/ABIE/".length());
		try {
			if (path.startsWith("files/")) {
				Path file = mRoot.resolve(path).normalize();
				if (!file.startsWith(mRoot.resolve("files")) || !Files.isRegularFile(file)) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, path.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file));
				}
				return;
			}
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String json;
			if (path.equals("childrenAction!addChild.action")) {
				json = addChild(form);
			} else if (path.equals("childrenAction!editChildLevel.action")) {
				json = editChildLevel(form);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private synchronized String addChild(Map<String, String> form) {
		String name = form.get("children.child_name");
		if (name == null || name.isEmpty()) {
			return "{\"result\":\"1\"}";
		}
		String id = form.get("id");
		if (id == null || !mChildren.containsKey(id)) {
			id = String.valueOf(mChildren.size() + 1);
			mChildren.put(id, new HashMap<String, String>());
		}
		mChildren.get(id).putAll(form);
		StringBuilder json = new StringBuilder("{\"result\":\"0\",\"childId\":\"" + id + "\",\"question\":[");
		for (int i = 0; i < mQuestions.size(); i++) {
			String[] q = mQuestions.get(i);
			String picture = q[2].equals("choose") ? "\"itemsImg\":[\"" + q[6].replace(",", "\",\"") + "\"]"
					: "\"img\":\"" + q[6] + "\"";
			String content = "{\"content\":\"" + q[4] + "\",\"voice\":\"" + q[5] + "\"," + picture + "}";
			json.append(i > 0 ? "," : "").append("{\"ATTACHMENT_PATH\":\"/q\",\"COURSE_LEVEL\":\"").append(q[1])
					.append("\",\"TEST_ANSWER\":\"").append(q[3]).append("\",\"TYPE\":\"").append(q[2])
					.append("\",\"TEST_CONTENT\":\"").append(content.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return json.append("]}").toString();
	}

	private synchronized String editChildLevel(Map<String, String> form) {
		Map<String, String> child = mChildren.get(form.get("id"));
		String[] course = mCourses.get(form.get("level"));
		if (child == null || course == null) {
			return "{\"result\":\"1\"}";
		}
		child.put("level", course[1]);
		return "{\"result\":\"0\",\"COURSE_ID\":\"" + course[1] + "\",\"ATTACHMENT_PATH\":\"/course\",\"IMG_NAME\":\"" + course[2] + "\"}";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
