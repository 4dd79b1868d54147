/*
 * Stand-in for the loyalty portal, which can't be had here. It plays the portal's touch pages that the
 * app fetches natively over http://www.loyalty.example: the app reaches it through the standard proxy
 * setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT). It answers from what it is sent and what it
 * holds: ping.aspx, the coupon service Service.asmx and the cafes of cafes.txt beside this file.
 *
 * Start: java stubs/portal/Portal.java PORT (from the project's root); tests start it in-process.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {

	/** The card page that a recorded coupon shows */
	static final String CARD_PAGE = "https://www.loyalty.example/touch/default.aspx";

	/** Recorded coupons: nonce to the deviceID and code sent with it */
	public final Map<String, String> coupons = new ConcurrentHashMap<String, String>();

	private final HttpServer server;

	public Portal(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/touch/ping.aspx", exchange -> reply(exchange, "\r\n\r\nOK!\r\n"));
		server.createContext("/touch/Service.asmx", this::sendCoupon);
		server.createContext("/touch/Cafes.aspx", exchange -> reply(exchange,
				new String(Files.readAllBytes(Paths.get("stubs/portal/cafes.txt")), StandardCharsets.UTF_8)));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** 4: no login cookie; 6: a nonce already recorded; 1: recorded, with the card page */
	private void sendCoupon(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String nonce = element(request, "nonce");
		String answer;
		if (element(request, "cookie").isEmpty())
			answer = "<result>4</result>";
		else if (coupons.putIfAbsent(nonce, element(request, "deviceID") + "|" + element(request, "code")) != null)
			answer = "<result>6</result>";
		else
			answer = "<result>1</result><url>" + CARD_PAGE + "</url>";
		reply(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<SendCouponResponse xmlns=\"http://www.loyalty.example/\"><SendCouponResult>" + answer
				+ "</SendCouponResult></SendCouponResponse></soap:Body></soap:Envelope>");
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		Portal portal = new Portal(Integer.parseInt(args[0]));
		System.out.println("Portal stand-in on 127.0.0.1:" + portal.port());
	}
}
