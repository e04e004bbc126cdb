// A stand-in for the SDK's ad and points server, for tests and the example: it keeps its
// balances in memory and answers each endpoint from what it is sent, in the JSON the SDK parses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class StandInServer {

	private final HttpServer server;
	private final Map<String, Long> balances = new HashMap<String, Long>();
	private final String currencyName;
	private final Map<String, String> onlineParams;

	// Starts at the host and port of the given address, such as "http://localhost:18642".
	public StandInServer(String address, String currencyName, Map<String, String> onlineParams) throws IOException {
		this.currencyName = currencyName;
		this.onlineParams = onlineParams;
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
				fields.putAll(parse(readBody(exchange.getRequestBody())));
				String path = exchange.getRequestURI().getPath();
				String contentType = path.equals("/shop") ? "text/html" : "application/json";
				byte[] body;
				try {
					body = answer(path, fields).getBytes("UTF-8");
				} catch (Exception ex) {
					body = ex.toString().getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String path, Map<String, String> fields) throws Exception {
		JSONObject reply = new JSONObject();
		String user = fields.get("device_id");
		long balance = balances.containsKey(user) ? balances.get(user) : 0;
		if (path.equals("/shop")) {
			String shopUser = fields.get("publisher_user_id");
			long shopBalance = balances.containsKey(shopUser) ? balances.get(shopUser) : 0;
			return "<html><body>Shop of " + shopUser + ": " + shopBalance + " " + currencyName + "</body></html>";
		} else if (path.equals("/give")) {
			balance += Long.parseLong(fields.get("give_point"));
			balances.put(user, balance);
			reply.put("status", "1").put("user_account", balance);
		} else if (path.equals("/spend")) {
			long points = Long.parseLong(fields.get("spend_point"));
			if (points > balance) {
				return reply.put("status", "0").toString();
			}
			balance -= points;
			balances.put(user, balance);
			reply.put("status", "1").put("user_account", balance);
		} else if (path.equals("/total")) {
			reply.put("status", "1").put("user_account", balance).put("currency_name", currencyName).put("display", "1");
		} else if (path.equals("/online_params")) {
			String value = onlineParams.get(fields.get("p_key"));
			reply.put("status", "1").put("p_value", value == null ? "" : value);
		} else if (path.equals("/meta_data") || path.equals("/remove_ad")) {
			reply.put("status", has(fields, "c") ? "1" : "0");
		} else if (path.equals("/ad_step")) {
			reply.put("status", has(fields, "ad_id") && has(fields, "package_name") ? "1" : "0");
		}
		return reply.toString();
	}

	private static boolean has(Map<String, String> fields, String name) {
		return fields.get(name) != null && fields.get(name).length() > 0;
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (form == null) {
			return fields;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1) {
			body.write(buffer, 0, count);
		}
		return body.toString("UTF-8");
	}
}
