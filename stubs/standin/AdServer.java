// Stand-in for the game's ad server (AdManager's base address): answers from a JSON data file, logs every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The data file holds the startup answer (jsonver, application, settings, promotions) and the
 * in-house banner "campaigns"; an ad_image that is not a full URL is served by this server as a
 * placeholder image under images/. The counting paths answer 200 with no body.
 */
public class AdServer {
	private static final List<String> COUNTERS = List.of("api/incr_promo_impressions", "api/incr_promo_clicks",
			"api/stats", "api/get_advert_image", "api/increment_ad_requests", "api/get_promotion_image",
			"api/increment_promotion_clicks");
	private final HttpServer mServer;
	private final String mDataFile;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	/** Port 0 takes a free port (see getPort). */
	public AdServer(int port, String dataFile) throws IOException {
		mDataFile = dataFile;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
				args.length > 1 ? args[1] : "stubs/standin/ad-server.json");
		server.start();
		System.out.println("Ad server on " + server.getBaseAddress());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseAddress() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Every request so far, as "METHOD path?query body". */
	public List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body;
		mRequests.add(request);
		System.out.println("[ad server] " + request);
		try {
			if (path.equals("api/startup_request")) {
				JSONObject startup = readData();
				startup.remove("campaigns");
				answer(exchange, 200, startup.toJSONString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("api/campaigns")) {
				JSONArray campaigns = (JSONArray) readData().get("campaigns");
				for (Object campaign : campaigns) {
					JSONObject c = (JSONObject) campaign;
					if (!String.valueOf(c.get("ad_image")).startsWith("http"))
						c.put("ad_image", getBaseAddress() + "images/" + c.get("ad_image"));
				}
				JSONObject answer = new JSONObject();
				answer.put("campaigns", campaigns);
				answer(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("images/")) {
				answer(exchange, 200, placeholderPng(320, 50));
			} else {
				answer(exchange, COUNTERS.contains(path) ? 200 : 404, null);
			}
		} catch (Exception e) {
			System.out.println("[ad server] " + e);
			answer(exchange, 500, null);
		}
	}

	private JSONObject readData() throws Exception {
		return (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(Paths.get(mDataFile)), StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** A one-colour PNG. */
	private static byte[] placeholderPng(int width, int height) throws IOException {
		byte[] pixels = new byte[(width * 3 + 1) * height];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (i % (width * 3 + 1) == 0 ? 0 : 0x80);
		Deflater deflater = new Deflater();
		deflater.setInput(pixels);
		deflater.finish();
		byte[] buffer = new byte[pixels.length];
		byte[] compressed = Arrays.copyOf(buffer, deflater.deflate(buffer));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(png, "IDAT", compressed);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(type.getBytes(StandardCharsets.US_ASCII));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
