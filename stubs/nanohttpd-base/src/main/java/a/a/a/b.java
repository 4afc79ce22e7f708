/*
 * Stand-in for the obfuscated HTTP file-server base class a.a.a.b that
 * com.pribenix.upnp.server.handler.AlbumArtHandler extends (the library itself is not served).
 * Written from its callers only: the constructor (host, port, root, quiet), the request hooks
 * a(f), a(f, h) and b(f, h), start b(), stop c(), the serve method a(uri, method, headers, parms,
 * files) and the file responder a(File, mime, headers). The HTTP work is handed on to NanoHTTPD
 * 2.3.1 (org.nanohttpd:nanohttpd).
 */
package a.a.a;

import a.a.a.a_2.f;
import a.a.a.a_2.g;
import a.a.a.a_2.h;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Starts one NanoHTTPD server per b() call and drops it on c(); each connection's handler thread
 * keeps its socket in a thread-local so serve can hand it to the f session. serve asks a(f), falls
 * back to a 404, calls the a(f, h) hook, then wraps the body so that b(f, h) runs once when that
 * stream is closed. The file responder answers a single byte range with 206, or 416 when the range
 * cannot be met. The root and quiet arguments are kept nowhere.
 */
public class b {
	private final String host;
	private final int port;
	private Server server = null;

	/** One NanoHTTPD per start; it remembers the client socket of the thread serving a request. */
	private class Server extends NanoHTTPD {
		private final ThreadLocal<Socket> socket = new ThreadLocal<Socket>();

		Server() {
			super(host, port);
		}

		@Override
		protected ClientHandler createClientHandler(final Socket acceptSocket, InputStream inputStream) {
			return new ClientHandler(inputStream, acceptSocket) {
				@Override
				public void run() {
					socket.set(acceptSocket);
					try {
						super.run();
					} finally {
						socket.remove();
					}
				}
			};
		}

		@Override
		public Response serve(IHTTPSession httpSession) {
			final f session = new f(httpSession, socket.get());
			h response = b.this.a(session);
			if (response == null) {
				response = new h(h.a_3.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Error 404, File not found.");
			}
			b.this.a(session, response);
			final h sent = response;
			InputStream data = response.response().getData();
			// NanoHTTPD closes the body stream once the response has been written.
			response.response().setData(new FilterInputStream(data) {
				private boolean closed = false;

				@Override
				public void close() throws IOException {
					if (in != null) {
						super.close();
					}
					if (!closed) {
						closed = true;
						b.this.b(session, sent);
					}
				}
			});
			return response.response();
		}
	}

	public b(String host, int port, File root, boolean quiet) {
		this.host = host;
		this.port = port;
	}

	/** Serves one request session; the default asks the serve method. */
	protected h a(f session) {
		Map<String, String> files = new HashMap<String, String>();
		return a(session.session().getUri(), g.valueOf(session.session().getMethod().name()),
				session.session().getHeaders(), session.session().getParms(), files);
	}

	/** Called before a response is sent. */
	protected void a(f session, h response) {
	}

	/** Called after a response was sent. */
	protected void b(f session, h response) {
	}

	/** Starts listening. */
	public void b() throws IOException {
		if (server == null) {
			Server s = new Server();
			s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			server = s;
		}
	}

	/** Stops listening and closes the open connections. */
	public void c() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Serves a request; nothing is served by default. */
	public h a(String uri, g method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		return new h(h.a_3.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Error 404, File not found.");
	}

	/** Answers with a file, honouring a single "Range: bytes=from-to" request header. */
	protected h a(File file, String mimeType, Map<String, String> headers) {
		try {
			long length = file.length();
			long from = 0;
			long to = length - 1;
			String range = headers != null ? headers.get("range") : null;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				String spec = range.substring("bytes=".length());
				int dash = spec.indexOf('-');
				try {
					if (dash > 0) {
						from = Long.parseLong(spec.substring(0, dash).trim());
						if (dash < spec.length() - 1) {
							to = Math.min(to, Long.parseLong(spec.substring(dash + 1).trim()));
						}
					} else if (dash == 0) {
						from = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
					}
					partial = true;
				} catch (NumberFormatException e) {
					from = 0;
				}
			}
			if (partial && (from >= length || from > to)) {
				h response = new h(NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
						NanoHTTPD.MIME_PLAINTEXT, ""));
				response.a("Content-Range", "bytes */" + length);
				return response;
			}
			InputStream in = new FileInputStream(file);
			long skipped = 0;
			while (skipped < from) {
				long n = in.skip(from - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			h response = new h(NanoHTTPD.newFixedLengthResponse(
					partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT : NanoHTTPD.Response.Status.OK,
					mimeType, in, to - from + 1));
			response.a("Accept-Ranges", "bytes");
			if (partial) {
				response.a("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			return response;
		} catch (IOException e) {
			return new h(h.a_3.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Error 404, File not found.");
		}
	}
}
