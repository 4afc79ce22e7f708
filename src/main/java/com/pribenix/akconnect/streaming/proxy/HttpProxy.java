/*
 * Runs a local Jetty HTTP server that hands out proxy URLs. Each registered path prefix is served
 * by its own TransparentProxy servlet, which forwards to an upstream URL. initialize must be
 * called once before getInstance, and start must run before createProxyUrl returns anything but
 * null. The targets map, guarded by its own monitor, is shared by two users: createProxyUrl fills
 * it, and the CONNECT filter installed in start lets tunnels through only to the host and port of
 * a registered upstream.
 */
package com.pribenix.akconnect.streaming.proxy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pribenix.upnp.log.LogUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.servlets.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpProxy {
	public static class TransparentProxy extends ProxyServlet.Transparent {

		@Override
		protected HttpClient createHttpClientInstance() {
			SslContextFactory sslContextFactory = new SslContextFactory(false);
			return new HttpClient(sslContextFactory);
		}

		@Override
		protected void customizeExchange(
				HttpExchange exchange,
				HttpServletRequest clientRequest) {
			// The client's Host header names this proxy's own host and port, taken from the URL
			// createProxyUrl returned; removing it keeps it from being sent on to the upstream
			// server.
			HttpFields sourceFields = exchange.getRequestFields();
			sourceFields.remove("Host");
		}
	}

	private final String logTag = LogUtil.getTag(getClass());

	private static HttpProxy instance = null;
	private final int port;
	private String host = null;

	private Server server = null;
	private ServletContextHandler contextHandler = null;

	/**
	 * Maps each registered path prefix to its upstream URL, in insertion order; every read and
	 * write locks on this map.
	 */
	private final LinkedHashMap<String, String> targets = new LinkedHashMap<>();

	private HttpProxy(final int port) {
		this.port = port;
	}

	public static HttpProxy getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Not initialized. You must call HTTPProxy.initialize() before getInstance()");
		}

		return instance;
	}

	@Nullable
	public String createProxyUrl(
			String containerType, String id, String ext, String urls, boolean hasStack) {
		// Null means no URL. The server must be running after start, and the container type, id
		// and upstream URLs must be non-empty; ext may be null or empty.
		if (server == null
				|| !server.isRunning()
				|| host == null
				|| host.isEmpty()
				|| containerType == null
				|| containerType.isEmpty()
				|| id == null
				|| id.isEmpty()
				|| urls == null
				|| urls.isEmpty()) {
			return null;
		}

		synchronized (targets) {
			containerType = containerType.toLowerCase();
			if (ext == null || ext.isEmpty()) {
				ext = "";
			} else {
				ext = "." + ext.toLowerCase();
			}

			String prefix;
			long padding = System.currentTimeMillis();

			// find a path that is not registered yet
			while (true) {
				// Example: type "Album", id "7", ext "FLAC" and a clock of 5000 give
				// "/album/7/5000.flac". If that prefix is already registered the loop tries 5001,
				// and so on until a free one is found.
				prefix = "/" + containerType + "/" + id + "/" + padding + ext;
				if (targets.get(prefix) == null) {
					break;
				}

				++padding;
			}

			String url = "http://" + host + ":" + port + prefix;
			// With hasStack, every earlier servlet is stopped and all servlets, mappings and
			// targets are dropped. Only the URL made by this call stays served, and earlier URLs
			// stop resolving.
			if (hasStack) {
				ServletHandler servletHandler = contextHandler.getServletHandler();
				if (servletHandler != null) {
					for (String item : targets.keySet()) {
						ServletMapping servletMapping = servletHandler.getServletMapping(item);
						if (servletMapping == null) {
							continue;
						}

						String servletName = servletMapping.getServletName();
						if (servletName == null) {
							continue;
						}

						ServletHolder servletHolder = servletHandler.getServlet(servletName);
						if (servletHolder == null) {
							continue;
						}

						try {
							servletHolder.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					servletHandler.setServlets(null);
					servletHandler.setServletMappings(null);
				}

				targets.clear();
			}

			targets.put(prefix, urls);

			// Jetty's transparent proxy strips Prefix from the request path and appends the rest
			// to ProxyTo, so a request for exactly the prefix goes to the upstream URL as given.
			ServletHolder servletHolder = contextHandler.addServlet(TransparentProxy.class, prefix);
			servletHolder.setInitParameter("ProxyTo", urls);
			servletHolder.setInitParameter("Prefix", prefix);
			servletHolder.setAsyncSupported(true);

			return url;
		}
	}

	/**
	 * Only the first call creates the instance; later calls change nothing, even with another
	 * port.
	 */
	public static synchronized void initialize(final int port) {
		if (instance == null) {
			instance = new HttpProxy(port);
		}
	}

	public void start(@NonNull String host) throws Exception {
		// A second start keeps the first server and its host; the host passed now is ignored.
		if (server != null) {
			if (LogUtil.isEnabled()) {
				LogUtil.debug(logTag, "Proxy server already has been running.");
			}

			return;
		}

		this.host = host;
		server = new Server();

		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		server.addConnector(connector);

		HandlerCollection handlerCollection = new HandlerCollection();
		server.setHandler(handlerCollection);

		// Given the collection as parent, the context registers itself there, so it comes before
		// the CONNECT handler added next.
		contextHandler = new ServletContextHandler(handlerCollection, "/", ServletContextHandler.SESSIONS);
		handlerCollection.addHandler(new ConnectHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				// A CONNECT request names its destination as host:port in the request URI;
				// anything not matching a registered upstream gets 403 and stops here.
				if ("CONNECT".equalsIgnoreCase(request.getMethod())
						&& !isRegisteredDestination(request.getRequestURI())) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					baseRequest.setHandled(true);
					return;
				}
				super.handle(target, baseRequest, request, response);
			}
		});

		server.start();
	}

	private boolean isRegisteredDestination(String serverAddress) {
		if (serverAddress == null) {
			return false;
		}
		synchronized (targets) {
			for (String proxyTo : targets.values()) {
				try {
					URI uri = new URI(proxyTo);
					if (uri.getHost() == null) {
						continue;
					}
					int targetPort = uri.getPort();
					if (targetPort < 0) {
						// An upstream URL without an explicit port counts as 443 for https and 80
						// for any other scheme, so an https target on host h matches the
						// destination "h:443".
						targetPort = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
					}
					if (serverAddress.equalsIgnoreCase(uri.getHost() + ":" + targetPort)) {
						return true;
					}
				} catch (URISyntaxException e) {
					// An upstream URL that cannot be parsed is skipped and the search goes on.
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void stop() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing both fields lets a later start build a new server and context.
			server = null;
			contextHandler = null;
		}
	}
}
