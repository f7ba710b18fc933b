package com.hp.ov.pd.central;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the Servlet to handle HTTP client connections
 */
public class PDHTTPRequestServlet extends HttpServlet {

    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        // POST is served exactly like GET, so only the query string reaches the handler; a request
        // body is not read.
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        String pathInfo = req.getPathInfo();
        if (pathInfo != null) {
            if (pathInfo.endsWith("Exception"))
            // Assume this is a request to simulate an exception.
            // The path after the leading '/' names the exception; no
            // class is loaded for it
                throw new ServletException(pathInfo.substring(1));
        }

        res.setContentType("text/html");

        //  extract content string
        String content = req.getQueryString();

        //  send for parsing
        PDClientHandler handler = new PDClientHandler(content);
        // A null result still flushes, leaving an empty body.
        StringBuffer buf = handler.handle();

        //  write result
        PrintWriter p = res.getWriter();
        if (buf != null)
            p.println(buf.toString());
        p.flush();
        // This commits the response, so status and headers go out now.
        res.flushBuffer();

        buf = null;
        p = null;
        handler = null;
        content = null;
    }
}
