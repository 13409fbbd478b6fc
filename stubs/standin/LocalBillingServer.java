/*
 * Stand-in (replacement) for the outside servers the payment code calls, which are not rebuilt:
 * the billing server (tpbilling, mobileProxy), the card gateway (cardpro/req.jsp) and the
 * connection-test page. One small HTTP server on the loopback address, reached as the JVM's HTTP
 * proxy (proxyOn sets http.proxyHost/http.proxyPort, proxyOff restores them), so the code's fixed
 * host names are answered here and never called. It answers UNPAID unless a test's own call sets
 * it paid (setPaid). Plain ServerSocket: the card gateway's request line carries raw UTF-8.
 * Keep it running while the proxy setting is on: the JDK connects directly when its proxy refuses.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public final class LocalBillingServer {

	private static ServerSocket server;
	private static volatile boolean paid;
	private static final Map<Integer, JSONObject> billings = new HashMap<Integer, JSONObject>();
	private static int lastId;
	private static final Random random = new Random();
	private static String oldProxyHost;
	private static String oldProxyPort;

	private LocalBillingServer() {
	}

	/** Starts the server on a free loopback port unless it runs; returns the port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			final ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			server = s;
			Thread t = new Thread("LocalBillingServer") {
				public void run() {
					while (!s.isClosed()) {
						try {
							final Socket socket = s.accept();
							new Thread() {
								public void run() {
									serve(socket);
								}
							}.start();
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		return server.getLocalPort();
	}

	/** Stops the server, forgets its billings and answers unpaid again. */
	public static synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
			server = null;
		}
		synchronized (billings) {
			billings.clear();
			lastId = 0;
		}
		paid = false;
	}

	/** Makes this JVM's HTTP connections go through the server; starts it when needed. */
	public static synchronized void proxyOn() throws IOException {
		int port = start();
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Restores the proxy setting that proxyOn found. */
	public static synchronized void proxyOff() {
		restore("http.proxyHost", oldProxyHost);
		restore("http.proxyPort", oldProxyPort);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** For a test's own call only: whether payments are answered as paid. */
	public static void setPaid(boolean p) {
		paid = p;
	}

	public static boolean isPaid() {
		return paid;
	}

	/** A copy of the billing the server holds under that id, or null. */
	public static JSONObject billing(int id) {
		synchronized (billings) {
			JSONObject o = billings.get(id);
			try {
				return o == null ? null : new JSONObject(o.toString());
			} catch (Exception e) {
				return null;
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				head.write(c);
				byte[] b = head.toByteArray();
				int n = b.length;
				if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
					break;
				}
			}
			String[] lines = new String(head.toByteArray(), "UTF-8").split("\r\n");
			String[] requestLine = lines[0].split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
				}
			}
			int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			byte[] body = new byte[length];
			for (int read = 0; read < length;) {
				int r = in.read(body, read, length - read);
				if (r == -1) {
					break;
				}
				read += r;
			}
			String[] answer = answer(requestLine[0], requestLine[1], headers, new String(body, "UTF-8"));
			byte[] out = answer[1].getBytes("UTF-8");
			OutputStream os = socket.getOutputStream();
			os.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[2] + "; charset=utf-8\r\nContent-Length: "
					+ out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Returns status line, body and content type for a request. */
	static String[] answer(String method, String target, Map<String, String> headers, String body) throws Exception {
		String path = target;
		if (path.startsWith("http://")) {
			int slash = path.indexOf('/', 7);
			path = slash == -1 ? "/" : path.substring(slash);
		}
		String query = "";
		int q = path.indexOf('?');
		if (q != -1) {
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		String[] parts = path.split("/");
		String last = parts.length == 0 ? "" : parts[parts.length - 1];
		String before = parts.length < 2 ? "" : parts[parts.length - 2];

		if (path.endsWith("/cardpro/req.jsp")) {
			// the card gateway accepts a complete card order and leaves its result to the billing
			return text("200 OK", query.contains("p2_Order=") && !query.contains("pa8_cardNo=&") && !query.contains("pa9_cardPwd=&") ? "errorCode:1;" : "errorCode:-1;");
		}
		if (last.equals("randomCode") && before.equals("mobileProxy")) {
			return text("200 OK", String.valueOf(100000 + random.nextInt(900000)));
		}
		if (last.equals("order") && parts.length >= 3 && parts[parts.length - 3].equals("mobileProxy")) {
			return json("200 OK", new JSONObject().put("cliState", paid ? 1 : 0));
		}
		if (last.equals("tpbilling") && method.equals("POST")) {
			if (!headers.containsKey("auth")) {
				return json("401 Unauthorized", new JSONObject());
			}
			JSONObject bill = new JSONObject(body);
			synchronized (billings) {
				bill.put("id", ++lastId);
				billings.put(lastId, bill);
			}
			return json("201 Created", new JSONObject().put("id", bill.getInt("id")));
		}
		if (before.equals("tpbilling") && last.matches("\\d+")) {
			JSONObject bill;
			synchronized (billings) {
				bill = billings.get(Integer.parseInt(last));
			}
			if (bill == null) {
				return json("404 Not Found", new JSONObject());
			}
			if (method.equals("GET")) {
				JSONObject state = new JSONObject().put("id", bill.getInt("id"));
				if (paid) {
					state.put("serState", "1").put("balanceamt", "0");
				} else {
					state.put("serState", "2").put("failRemark", "未支付");
				}
				return json("200 OK", state);
			}
			if (!headers.containsKey("auth")) {
				return json("401 Unauthorized", new JSONObject());
			}
			JSONObject data = new JSONObject(body);
			synchronized (billings) {
				if (data.optInt("cliState") == 6) {
					// a payment starts: the server gives the billing its order id
					data.put("orderid", "tp" + bill.getInt("id") + "-" + System.currentTimeMillis());
				}
				for (java.util.Iterator<String> keys = data.keys(); keys.hasNext();) {
					String key = keys.next();
					bill.put(key, data.get(key));
				}
			}
			return json("200 OK", new JSONObject().put("orderid", bill.getString("orderid")));
		}
		if (method.equals("GET") && path.equals("/")) {
			// the connection-test page: the code looks for this marker text
			return new String[] { "200 OK", "<html><body>百度</body></html>", "text/html" };
		}
		return text("404 Not Found", "");
	}

	private static String[] json(String status, JSONObject o) {
		return new String[] { status, o.toString(), "application/json" };
	}

	private static String[] text(String status, String s) {
		return new String[] { status, s, "text/plain" };
	}
}
