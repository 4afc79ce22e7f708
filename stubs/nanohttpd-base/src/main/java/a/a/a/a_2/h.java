/*
 * Stand-in for the obfuscated response class a.a.a.a_2.h (with its status type h.a_3) of the HTTP
 * server base a.a.a.b (see b.java). Callers use the (status, mime, text) constructor, a() for a
 * short description of the response and a(name, value) to add a header; the response itself is a
 * NanoHTTPD response.
 */
package a.a.a.a_2;

import fi.iki.elonen.NanoHTTPD;

/**
 * Wraps one NanoHTTPD response; a_3 has just three statuses, so others go through the response
 * constructor.
 */
public class h {
	public enum a_3 {
		NO_CONTENT(NanoHTTPD.Response.Status.NO_CONTENT),
		NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND),
		INTERNAL_ERROR(NanoHTTPD.Response.Status.INTERNAL_ERROR);

		private final NanoHTTPD.Response.Status status;

		a_3(NanoHTTPD.Response.Status status) {
			this.status = status;
		}
	}

	private final NanoHTTPD.Response response;

	public h(a_3 status, String mimeType, String text) {
		this(NanoHTTPD.newFixedLengthResponse(status.status, mimeType, text));
	}

	public h(NanoHTTPD.Response response) {
		this.response = response;
	}

	/** Status line of the response, e.g. "200 OK". */
	public String a() {
		return response.getStatus().getDescription();
	}

	/** Adds a response header. */
	public void a(String name, String value) {
		response.addHeader(name, value);
	}

	public NanoHTTPD.Response response() {
		return response;
	}
}
