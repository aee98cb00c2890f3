package calendarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for a calendar web server, for trying remote calendars over http on loopback: GET
 * serves a file of the folder, POST and PUT store the request body as that file.
 * Run: java stubs/java/calendarserver/CalendarServer.java PORT FOLDER
 */
public class CalendarServer implements HttpHandler {

	private File folder;

	public CalendarServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new CalendarServer(folder));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) {
		try {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (exchange.getRequestMethod().equals("GET")) {
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/calendar");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} else {
				Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
				exchange.sendResponseHeaders(200, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/");
	}
}
