/*
 * Runs an embedded Jetty HTTP server on its own thread, serving one servlet class under a context
 * path and request pattern that are fixed at construction.
 */
package com.hp.ov.pd.central;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * This is the HTTP client-side receptacle for PathDiagnostics (TM)
 */
public class PDHTTPServer extends Thread {

    /**
     * Default of 80 is always replaced by the constructor's argument.
     */
    private int 		port = 80;
    private String  	contextPath	= null;
    private String		requests	= null;
    private String		servletClass= null;

    /*
     * Constructor
     */
    public PDHTTPServer(int port, String contextPath, String requests, String servletClass) {
        this.port	    = port;
        this.contextPath= contextPath;
        this.requests	= requests;
        this.servletClass=servletClass;
    }

    /*
     *  main thread
     */
    public void run() {
        try {
            HttpServer server = new HttpServer();
            SocketListener listener = new SocketListener();
            listener.setPort(port);
            server.addListener(listener);

            HttpContext context = new HttpContext();
            context.setContextPath(contextPath);
            server.addContext(context);

            ServletHandler servletHandler = new ServletHandler();
            // Registers the servlet under the name "Request", with requests as its path spec
            // inside the context.
            servletHandler.addServlet("Request", requests, servletClass);
            context.addHandler(servletHandler);

            // Listener and context are attached first so they start along with the server.
            server.start();
        } catch (Exception ex) {
            // Start-up failures, such as a bound port, are only printed; the thread then ends
            // without notifying anyone.
            System.out.println("HTTP server failed to start. Exception : " + ex);
        }
    }
}
