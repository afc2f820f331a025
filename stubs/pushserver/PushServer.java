/*
 * STAND-IN for Google's push server, which these machines cannot reach: a small HTTP server on
 * this machine (localhost). It gives out registration ids (POST /register), takes the app's posts
 * at the path of googleCloudUrl and answers in the push service's form, counting success and
 * failure from the ids it knows, and keeps each delivered data object for its id until that id's
 * phone fetches it (GET /fetch?id=...). Delivering a fetched object to the phone is the host's part.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushServer
{
	private final HttpServer server;
	private final Map<String, List<JSONObject>> pending = new HashMap<>();
	private long multicastId;
	private long messageId;

	/**
	 * Listens on localhost at the port of sendUrl, taking posts at its path
	 */
	public PushServer(String sendUrl) throws IOException
	{
		URI uri = URI.create(sendUrl);
		server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext("/register", this::register);
		server.createContext("/fetch", this::fetch);
		server.createContext(uri.getPath(), this::send);
	}

	public PushServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void register(HttpExchange exchange) throws IOException
	{
		String senderId = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (senderId.isEmpty())
		{
			reply(exchange, 400, "Error=INVALID_SENDER");
			return;
		}
		String regId = "reg-" + UUID.randomUUID();
		synchronized (pending)
		{
			pending.put(regId, new ArrayList<>());
		}
		reply(exchange, 200, regId);
	}

	private void fetch(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		String regId = query == null ? "" : query.replaceFirst("^id=", "");
		JSONArray delivered = new JSONArray();
		synchronized (pending)
		{
			List<JSONObject> queue = pending.get(regId);
			if (queue == null)
			{
				reply(exchange, 404, "NotRegistered");
				return;
			}
			for (JSONObject data : queue)
			{
				delivered.put(data);
			}
			queue.clear();
		}
		reply(exchange, 200, delivered.toString());
	}

	private void send(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("key=") || auth.length() == "key=".length())
		{
			reply(exchange, 401, "Unauthorized");
			return;
		}
		JSONArray to;
		JSONObject data;
		try
		{
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			to = request.getJSONArray("registration_ids");
			data = request.optJSONObject("data");
		}
		catch (JSONException e)
		{
			reply(exchange, 400, "JSON_PARSING_ERROR: " + e.getMessage());
			return;
		}
		int success = 0;
		StringBuilder results = new StringBuilder();
		synchronized (pending)
		{
			for (int i = 0; i < to.length(); i++)
			{
				List<JSONObject> queue = pending.get(to.optString(i));
				results.append(i == 0 ? "" : ",");
				if (queue == null)
				{
					results.append("{\"error\":\"NotRegistered\"}");
				}
				else
				{
					success++;
					queue.add(data == null ? new JSONObject() : data);
					results.append("{\"message_id\":\"0:").append(++messageId).append("\"}");
				}
			}
			reply(exchange, 200, "{\"multicast_id\":" + (++multicastId) + ",\"success\":" + success + ",\"failure\":"
					+ (to.length() - success) + ",\"canonical_ids\":0,\"results\":[" + results + "]}");
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
