// Stand-in for the game's resource download server: a small static file server on 127.0.0.1
// (JDK com.sun.net.httpserver) that serves one folder, with byte ranges and no compression.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final File root;
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	private ResourceServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Serves root on 127.0.0.1:port; port 0 takes a free port. */
	public static ResourceServer start(File root, int port) throws IOException {
		ResourceServer rs = new ResourceServer(root, port);
		rs.server.start();
		return rs;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The Range headers of the requests so far, in order. */
	public List<String> ranges() {
		return ranges;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			File file = new File(root, URI.create(ex.getRequestURI().getRawPath()).getPath()).getCanonicalFile();
			boolean inRoot = file.getPath().startsWith(root.getPath() + File.separator);
			if (!inRoot || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long start = 0;
			long end = length - 1;
			int status = 200;
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				ranges.add(range);
				Matcher m = RANGE.matcher(range.trim());
				if (m.matches()) {
					start = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						end = Math.min(Long.parseLong(m.group(2)), length - 1);
					}
					if (start >= length || start > end) {
						ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
						ex.sendResponseHeaders(416, -1);
						return;
					}
					status = 206;
					ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
				}
			}
			long count = end - start + 1;
			// The server writes Content-Length itself; -1 stands for an empty body (0 would mean chunked).
			ex.sendResponseHeaders(status, count > 0 ? count : -1);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(start);
				byte[] buf = new byte[64 * 1024];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					count -= n;
				}
			}
		} finally {
			ex.close();
		}
	}
}
