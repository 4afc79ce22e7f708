/*
 * Stand-in for the working Jetty servlet container of Cling's Android stream server: the served
 * fork's JettyServletContainer is one shared instance whose addConnector opens no socket, so a
 * UPnP stack on it answers no HTTP (descriptions, control, GENA callbacks). This one opens the
 * connector it is asked for and serves one stack. Relocated to
 * org.fourthline.cling.transport.impl.jetty by the shade build.
 */
package org.jupnp.transport.impl.jetty;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

public class ListeningServletContainer implements ServletContainerAdapter {

    protected Server server = new Server();

    @Override
    public synchronized void setExecutorService(ExecutorService executorService) {
        // The Jetty server keeps its own thread pool.
    }

    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port < 0 ? 0 : port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        if (server.getHandler() != null) {
            return;
        }
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        if (contextPath != null && contextPath.length() > 0) {
            handler.setContextPath(contextPath);
        }
        handler.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(handler);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (!server.isStarted() && !server.isStarting()) {
            try {
                server.start();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        if (!server.isStopped() && !server.isStopping()) {
            try {
                server.stop();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
