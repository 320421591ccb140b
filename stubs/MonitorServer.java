// Stand-in for the monitor server at monitor.example, which can't be had here. HTTPS on
// 127.0.0.1:443 with the self-signed certificate in stubs/monitor.p12; each file part of an upload is
// stored under the given folder at the request's file_path (200); no file part gets 400.
// Start it from the project folder: java stubs/MonitorServer.java <folder>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class MonitorServer {

	public static void main(String[] args) throws Exception {
		char[] password = "monitor".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/monitor.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/rest/2.0/channel/samonitor", exchange -> {
			Matcher filePath = Pattern.compile("file_path=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
			Path folder = Paths.get(args[0], filePath.find() ? filePath.group(1) : "");
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
			int status = 400;
			for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
				int content = part.indexOf("\r\n\r\n");
				Matcher fileName = Pattern.compile("filename=\"([^\"]+)\"").matcher(part.substring(0, content + 1));
				if (fileName.find()) {
					Files.createDirectories(folder);
					Files.write(folder.resolve(fileName.group(1)),
							part.substring(content + 4, part.length() - 2).getBytes(ISO_8859_1));
					status = 200;
				}
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Monitor stand-in on https://monitor.example, storing under " + args[0]);
	}
}
