// The setting that points the code's https://*.example URLs, unchanged, at the stub server
// (stubs.StubServer) on 127.0.0.1: the JVM loads this handler for https when started with
// -Djava.protocol.handler.pkgs=stubs.url, and it opens http://127.0.0.1:<stubs.port> with the
// same path and query.
package stubs.url.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String port = System.getProperty("stubs.port");
		if (!url.getHost().endsWith(".example") || port == null) {
			throw new IOException("no stub server for " + url.getHost());
		}
		return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
	}

	@Override
	protected int getDefaultPort() {
		return 443;
	}
}
