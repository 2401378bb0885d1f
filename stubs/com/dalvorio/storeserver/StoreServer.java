// Stand-in for the online book store's server (the service at HttpBaseConfig.HOST that MRManager
// calls, which can not be had): a small HTTP server on 127.0.0.1 that serves books, catalogues and
// chapters as JSON from the files of a folder. It takes no payments: a locked chapter answers "sign
// in" or "unpaid", and so does every order.
package com.dalvorio.storeserver;

import com.dalvorio.sdk.http.body.BaseRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The folder holds:
 * books/ID/book.json     a book's detail: bookId, bookName, author, brief, size, leastCharpterNo, midImage
 * books/ID/catalog.json  its chapters in order, [{chapterName, length, checked, lock, price}, ...]; lock 2 = free
 * books/ID/N.txt         the text of chapter N (from 1)
 * users/ID.json          the ids of a user's books, ["ID", ...]
 * Every answer is {"errorCode": n, "data": ...}, with the error codes of BaseRequest.
 * Run: StoreServer FOLDER [PORT] (port 8123 when none is given, 0 = any free port).
 */
public class StoreServer {
	private final File root;
	private final HttpServer server;

	public StoreServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String answer;
				try {
					answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
				} catch (Exception e) {
					answer = null;
				}
				byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to point MRManager.host at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		StoreServer s = new StoreServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8123);
		s.start();
		System.out.println("Store server at " + s.getUrl() + " serving " + new File(args[0]).getAbsolutePath());
	}

	/** The JSON answer of a call, or null for an unknown path. */
	private String answer(String path, Map<String, String> q) throws IOException {
		String bookId = q.get("bookId"), userId = q.get("userId");
		if (path.equals("/book/detail")) {
			JsonElement book = read("books", bookId, "book.json");
			return book == null ? error(BaseRequest.ERROR_NOT_FOUND) : ok(book);
		}
		if (path.equals("/book/catalog")) {
			JsonElement catalog = read("books", bookId, "catalog.json");
			if (catalog == null) return error(BaseRequest.ERROR_NOT_FOUND);
			JsonArray all = catalog.getAsJsonArray(), part = new JsonArray();
			int start = Math.max(0, Integer.parseInt(q.get("start"))), count = Integer.parseInt(q.get("count"));
			for (int i = start; i < all.size() && i - start < count; i++)
				part.add(all.get(i));
			return ok(part);
		}
		if (path.equals("/book/content")) {
			JsonElement catalog = read("books", bookId, "catalog.json");
			int chapterId = Integer.parseInt(q.get("chapterId"));
			File text = catalog == null ? null : new File(root, "books/" + bookId + "/" + chapterId + ".txt");
			if (text == null || chapterId < 1 || chapterId > catalog.getAsJsonArray().size() || !text.isFile())
				return error(BaseRequest.ERROR_NOT_FOUND);
			JsonElement lock = catalog.getAsJsonArray().get(chapterId - 1).getAsJsonObject().get("lock");
			if (lock == null || lock.getAsInt() != 2)
				return error(userId == null ? BaseRequest.ERROR_NEED_SIGNIN : BaseRequest.ERROR_UNPAID);
			JsonObject content = new JsonObject();
			content.addProperty("content", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
			return ok(content);
		}
		if (path.equals("/book/buy"))
			return error(userId == null ? BaseRequest.ERROR_NEED_SIGNIN : BaseRequest.ERROR_UNPAID);
		if (path.equals("/book/search")) {
			String key = q.containsKey("key") ? q.get("key").toLowerCase() : "";
			JsonArray found = new JsonArray();
			File[] books = new File(root, "books").listFiles();
			if (books != null) for (File f : books) {
				JsonElement book = read("books", f.getName(), "book.json");
				if (book != null && (text(book, "bookName").contains(key) || text(book, "author").contains(key)))
					found.add(book);
			}
			return ok(found);
		}
		if (path.equals("/user/books")) {
			if (userId == null) return error(BaseRequest.ERROR_NEED_SIGNIN);
			JsonElement ids = read("users", userId + ".json", null);
			JsonArray books = new JsonArray();
			if (ids != null) for (JsonElement id : ids.getAsJsonArray()) {
				JsonElement book = read("books", id.getAsString(), "book.json");
				if (book != null) books.add(book);
			}
			return ok(books);
		}
		return null;
	}

	private static String text(JsonElement book, String name) {
		JsonElement e = book.getAsJsonObject().get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString().toLowerCase();
	}

	/** The JSON of folder/name(/file), or null when there is none; names may not leave the folder. */
	private JsonElement read(String folder, String name, String file) throws IOException {
		if (name == null || name.startsWith(".") || name.contains("/") || name.contains("\\")) return null;
		File f = new File(new File(root, folder), file == null ? name : name + "/" + file);
		if (!f.isFile()) return null;
		return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static String ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", 0);
		o.add("data", data);
		return o.toString();
	}

	private static String error(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", code);
		return o.toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return q;
	}
}
