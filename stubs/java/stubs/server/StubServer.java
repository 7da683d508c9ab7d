/*
 * Stand-in for the data server and the partner backends, which are not reachable here: a small
 * working HTTP server on localhost:47311 that answers from the data files in stubs/data.
 *   /data/<yyyy.MM.dd>  partners (partners.json) changed on or after that date
 *   /api/<partner>?<request>&customerID=..&birthday=..  login, updateUser, timer, appointment,
 *                       pass, tracking, tip for a customer of customers.json; ERROR if refused
 *   /images/<name>      the PNG files in stubs/data/images
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	public static final int PORT = 47311;

	/**
	 * Customer id to the customer JSON last posted by updateUser. Kept in the system properties, so
	 * that copies of this class in other class loaders (e.g. Robolectric's) share one server and
	 * one store.
	 */
	private static final String STORE_KEY = "stubs.server.customers";

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Starts the server once per JVM on daemon threads and returns at once.
	 */
	public static void start() {
		Properties props = System.getProperties();
		synchronized (props) {
			if (props.get(STORE_KEY) != null) {
				return;
			}
			final HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (IOException e) {
				throw new IllegalStateException("Stub server cannot listen on port " + PORT, e);
			}
			server.createContext("/data/", StubServer::handleData);
			server.createContext("/api/", StubServer::handleApi);
			server.createContext("/images/", StubServer::handleImage);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes the daemon flag of the thread that starts it.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			props.put(STORE_KEY, new ConcurrentHashMap<String, String>());
		}
	}

	/**
	 * The push token last sent by updateUser for this customer id, or null.
	 */
	public static String pushTokenOf(String customerId) {
		String json = store().get(customerId);
		if (json == null) {
			return null;
		}
		try {
			return mapper.readTree(json).path("pushToken").textValue();
		} catch (IOException e) {
			return null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stub server on http://localhost:" + PORT + "/ serving " + dataDir().getAbsolutePath());
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> store() {
		Object store = System.getProperties().get(STORE_KEY);
		return store != null ? (Map<String, String>) store : new HashMap<String, String>();
	}

	private static File dataDir() {
		return new File(System.getProperty("stubs.data", "stubs/data"));
	}

	private static JsonNode readData(String name) throws IOException {
		return mapper.readTree(new File(dataDir(), name));
	}

	/**
	 * /data/<yyyy.MM.dd>: every partner whose own or one of whose branches' lastEditDate is on or
	 * after that day, with all its branches.
	 */
	private static void handleData(HttpExchange ex) throws IOException {
		String day = ex.getRequestURI().getPath().substring("/data/".length());
		LocalDate since;
		try {
			since = LocalDate.parse(day, DateTimeFormatter.ofPattern("yyyy.MM.dd"));
		} catch (DateTimeParseException e) {
			send(ex, 400, "ERROR: date expected as yyyy.MM.dd");
			return;
		}
		ArrayNode result = mapper.createArrayNode();
		for (JsonNode partner : readData("partners.json")) {
			boolean changed = !editDate(partner).isBefore(since);
			for (JsonNode branch : partner.path("filialen")) {
				changed |= !editDate(branch).isBefore(since);
			}
			if (changed) {
				result.add(partner);
			}
		}
		send(ex, 200, mapper.writeValueAsString(result));
	}

	/**
	 * The day of a "yyyy-MM-dd HH:mm:ss" lastEditDate.
	 */
	private static LocalDate editDate(JsonNode node) {
		return LocalDate.parse(node.path("lastEditDate").asText().substring(0, 10));
	}

	/**
	 * /api/<partner>?<request>&customerID=..&birthday=..: the request name is the parameter
	 * without a value; id and birthday must match a customer of that partner.
	 */
	private static void handleApi(HttpExchange ex) throws IOException {
		String partner = ex.getRequestURI().getPath().substring("/api/".length());
		String query = ex.getRequestURI().getRawQuery();
		String request = null;
		Map<String, String> params = new HashMap<String, String>();
		for (String part : (query != null ? query : "").split("&")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				request = part;
			} else {
				params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String customerId = params.get("customerID");
		JsonNode customer = null;
		for (JsonNode c : readData("customers.json")) {
			if (c.path("partner").asText().equals(partner)
					&& c.path("customerID").asText().equals(customerId)
					&& c.path("birthday").asText().equals(params.get("birthday"))) {
				customer = c;
			}
		}
		if (customer == null) {
			send(ex, 200, "ERROR: unknown customer or wrong birthday");
			return;
		}
		String body;
		if ("login".equals(request)) {
			body = customerJson(customerId);
		} else if ("updateUser".equals(request) && "POST".equals(ex.getRequestMethod())) {
			JsonNode posted;
			try (InputStream in = ex.getRequestBody()) {
				posted = mapper.readTree(in);
			}
			if (posted == null || !posted.isObject()) {
				send(ex, 400, "ERROR: customer JSON expected");
				return;
			}
			store().put(customerId, mapper.writeValueAsString(posted));
			body = customerJson(customerId);
		} else if (request != null && customer.path(request).isArray()) {
			// timer, appointment, pass, tracking, tip
			body = mapper.writeValueAsString(customer.get(request));
		} else {
			send(ex, 400, "ERROR: unknown request " + request);
			return;
		}
		send(ex, 200, body);
	}

	/**
	 * The Customer as last updated: operating system and push token, null until updateUser.
	 */
	private static String customerJson(String customerId) throws IOException {
		ObjectNode customer = mapper.createObjectNode();
		customer.putNull("operatingSystem");
		customer.putNull("pushToken");
		String stored = store().get(customerId);
		if (stored != null) {
			JsonNode posted = mapper.readTree(stored);
			customer.set("operatingSystem", posted.get("operatingSystem"));
			customer.set("pushToken", posted.get("pushToken"));
		}
		return mapper.writeValueAsString(customer);
	}

	private static void handleImage(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/images/".length());
		File file = new File(new File(dataDir(), "images"), name);
		if (name.contains("/") || !file.isFile()) {
			send(ex, 404, "ERROR: no image " + name);
			return;
		}
		byte[] png = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(png);
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (text.startsWith("ERROR") ? "text/plain" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
