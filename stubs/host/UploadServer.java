/*
 * Stand-in for the upload server behind digiSignUploadURL and the URL that
 * generateXMLDigitalSignature posts to. Listens on 127.0.0.1 and answers 200 to each POST:
 * of a multipart/form-data one it saves the part signed_file in its folder and prints the other
 * fields; of any other it saves the body (the signed XML) under the last part of the URL's path.
 * Usage: UploadServer <port> [folder]
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class UploadServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println("Upload server on http://127.0.0.1:" + args[0] + "/");
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			try (InputStream in = exchange.getRequestBody()) {
				if (type != null && type.startsWith("multipart/form-data")) {
					MIMEMessage message = new MIMEMessage(in, type.substring(type.indexOf("boundary=") + 9));
					for (MIMEPart part : message.getAttachments()) {
						String disposition = part.getHeader("Content-Disposition").get(0);
						String name = value(disposition, "name");
						if (name.equals("signed_file"))
							part.moveTo(new File(folder, value(disposition, "filename")));
						else
							System.out.println(name + ": " + new String(part.readOnce().readAllBytes(), "UTF-8"));
					}
				} else {
					File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String value(String disposition, String key) {
		Matcher matcher = Pattern.compile("(^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
		return matcher.find() ? matcher.group(2) : null;
	}
}
