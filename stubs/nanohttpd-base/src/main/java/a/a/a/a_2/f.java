/*
 * Stand-in for the obfuscated request session class a.a.a.a_2.f of the HTTP server base a.a.a.b
 * (see b.java). Callers use f() for the client socket; the NanoHTTPD session is carried for the
 * base class.
 */
package a.a.a.a_2;

import java.net.Socket;

import fi.iki.elonen.NanoHTTPD;

/**
 * Pairs a NanoHTTPD session with the socket b recorded.
 */
public class f {
	private final NanoHTTPD.IHTTPSession session;
	private final Socket socket;

	public f(NanoHTTPD.IHTTPSession session, Socket socket) {
		this.session = session;
		this.socket = socket;
	}

	/** The client connection this request came in on. */
	public Socket f() {
		return socket;
	}

	public NanoHTTPD.IHTTPSession session() {
		return session;
	}
}
