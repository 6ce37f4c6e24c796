// Stand-in for the app's servers, one small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver), that the code reaches through stubs.url.https.Handler:
// - the item list, /app/item/getitemlist.php?pname=P: "code=price=point,..." from its catalogue
//   for P, "ERR" for an unknown package;
// - the EULA, /app/eula/geteula.php?pname=P: the current version, a line break, the EULA text;
// - the cloud backup, /cloud_backup/save_upload.php and /cloud_backup/save_download.php, keeping
//   each kemcoid's saves.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

	public static final String APP_PACKAGE = "syronor.execreate.dimensioncross";

	/** Per package: the catalogue, which lists some but not all of the app's kb_item_code. */
	private static final Map<String, String> CATALOGUES = Map.of(APP_PACKAGE,
			"point100=120=100,point500=490=550,unlock_all=360=0");

	public static final String EULA_VERSION = "2";
	private static final String EULA_TEXT = "<!-- eulalang=ja -->\n"
			+ "<HTML><BODY><H3>使用許諾契約書 第" + EULA_VERSION + "版</H3></BODY></HTML>\n"
			+ "<!-- eulalang=en -->\n"
			+ "<HTML><BODY><H3>EULA version " + EULA_VERSION + "</H3></BODY></HTML>\n";

	/** A device-change save and what confirm reports of it. */
	private static final class Save {
		final byte[] data;
		final String info;

		Save(byte[] data, String info) {
			this.data = data;
			this.info = info;
		}
	}

	private final HttpServer server;
	private final Map<String, List<byte[]>> normalSaves = new HashMap<>();
	private final Map<String, Save> deviceChangeSaves = new HashMap<>();

	private StubServer() throws IOException {
		// With no executor set, one thread answers every request in turn.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/item/getitemlist.php", exchange -> {
			String items = CATALOGUES.get(query(exchange).get("pname"));
			answer(exchange, items == null ? "ERR" : items);
		});
		server.createContext("/app/eula/geteula.php", exchange -> answer(exchange,
				APP_PACKAGE.equals(query(exchange).get("pname")) ? EULA_VERSION + "\n" + EULA_TEXT : "ERR"));
		server.createContext("/cloud_backup/save_upload.php", this::upload);
		server.createContext("/cloud_backup/save_download.php", this::download);
	}

	/** Starts a server on a free port of 127.0.0.1 and points the https handler at it. */
	public static StubServer start() throws IOException {
		StubServer stub = new StubServer();
		stub.server.start();
		System.setProperty("stubs.port", String.valueOf(stub.server.getAddress().getPort()));
		return stub;
	}

	public void stop() {
		System.clearProperty("stubs.port");
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String kemcoid = query.get("kemcoid");
		String saveType = query.get("save_type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		List<byte[]> normal = normalSaves.computeIfAbsent(kemcoid, id -> new ArrayList<>());
		if (kemcoid == null || kemcoid.isEmpty() || saveType == null) {
			answer(exchange, "9999");
		} else if (saveType.equals("confirm")) {
			answer(exchange, String.valueOf(normal.size()));
		} else if (!saveType.matches("normal|change|change_rewrite") || query.get("md5") == null
				|| (saveType.equals("change") && deviceChangeSaves.containsKey(kemcoid))) {
			answer(exchange, "9999");
		} else {
			String md5 = md5(body);
			// A body that arrived other than it was sent is not kept; the client sees the md5 differ.
			if (md5.equalsIgnoreCase(query.get("md5"))) {
				if (saveType.equals("normal")) {
					normal.add(body);
				} else {
					String info = md5 + "," + query.get("device_name") + ","
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ","
							+ query.get("app_ver") + "," + query.get("savedata_ver");
					deviceChangeSaves.put(kemcoid, new Save(body, info));
				}
			}
			answer(exchange, md5);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String loadType = String.valueOf(query.get("load_type"));
		Save save = deviceChangeSaves.get(query.get("kemcoid"));
		if (query.get("kemcoid") == null || query.get("kemcoid").isEmpty()) {
			answer(exchange, "9999");
		} else if (loadType.equals("confirm")) {
			answer(exchange, save == null ? "0" : save.info);
		} else if (loadType.equals("download")) {
			answer(exchange, save == null ? "0".getBytes() : save.data);
		} else if (loadType.equals("commit")) {
			deviceChangeSaves.remove(query.get("kemcoid"));
			answer(exchange, "1");
		} else {
			answer(exchange, "9999");
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		answer(exchange, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
