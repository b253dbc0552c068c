/*
 * Stand-in for the dictation service at https://www.dictation-service.example/UserClass.asmx,
 * which can't be had here: a small HTTPS server answering the two SOAP 1.1 methods the app calls.
 * - UserAuthenticate(UserName, Password): "1" for an account it was started with, else "0".
 * - FileStatus(FileName, FileYear): from its storage folder, FileYear/FileName with a transcript
 *   beside it (the same name ending in .txt) gives "1", without one "0", and absent "2".
 * It listens on 127.0.0.1:443; runs reach it through a hosts file and a trust store (README).
 */
package dictationservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DictationService implements HttpHandler {

	private final File storage;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private HttpsServer server;

	/** Accounts are given as "user:password". */
	public DictationService(File storage, String... accounts) {
		this.storage = storage;
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
	}

	/** Serves HTTPS on 127.0.0.1:443 with the PKCS12 key store named by -Dservice.keystore. */
	public void start() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("service.keystore"));
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/UserClass.asmx", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		String method = action.substring(action.lastIndexOf('/') + 1);
		String result;
		if (method.equals("UserAuthenticate")) {
			String password = accounts.get(value(request, "UserName"));
			result = password != null && password.equals(value(request, "Password")) ? "1" : "0";
		} else if (method.equals("FileStatus")) {
			File upload = new File(new File(storage, value(request, "FileYear")), value(request, "FileName"));
			File transcript = new File(upload.getParentFile(), upload.getName().replaceFirst("\\.[^.]*$", "") + ".txt");
			result = !upload.isFile() ? "2" : transcript.isFile() ? "1" : "0";
		} else {
			reply(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown SOAPAction "
					+ action + "</faultstring></soap:Fault>");
			return;
		}
		reply(exchange, 200, "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ result + "</" + method + "Result></" + method + "Response>");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The text of the request's first element of that name, whatever its prefix. */
	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		if (!m.find()) {
			return "";
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Arguments: the storage folder, then accounts as user:password. */
	public static void main(String[] args) throws Exception {
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		new DictationService(new File(args[0]), accounts).start();
		System.out.println("Dictation service stand-in on https://127.0.0.1:443/UserClass.asmx");
	}
}
