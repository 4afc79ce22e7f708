/*
 * Stand-in for the obfuscated request method type a.a.a.a_2.g of the HTTP server base a.a.a.b
 * (see b.java); the names are NanoHTTPD's request methods.
 */
package a.a.a.a_2;

/**
 * b converts NanoHTTPD methods here by name.
 */
public enum g {
	GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
