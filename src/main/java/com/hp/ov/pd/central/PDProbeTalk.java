/*
 * Asks a probe host to trace the route to a destination, then keeps the raw reply and its parsed
 * PDTrace. talk() picks TCP or HTTP by the protocol code. Both paths send the same
 * destination-and-options request, built by AddOptions. talk() retries until a reply parses with
 * no errors or the destination's retry count runs out. Transport failures are stored in errorCode
 * and errorMsg rather than thrown, so a caller reads those getters when talk() returns null.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;
import com.hp.ov.cfa.util.ZURLToHTTP;
import com.hp.ov.pd.netpath.NPProbe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;

public class PDProbeTalk
{
    /**
     * Reply of the latest attempt in talk(); null when that attempt failed or talk() has not run.
     */
    private StringBuffer response = null;
    private ZLogging log = null;
    /**
     * Rebuilt only from a non-null reply, so after a failed final attempt it still describes an
     * earlier reply.
     */
    private PDTrace trace = null;
    private PDProbe probe = null;
    private PDDestination dest = null;
    /**
     * 10 selects TCP and 11 selects HTTP; any other code makes every attempt yield null. Both
     * constructors overwrite this default.
     */
    private int protocol = 11;
    /**
     * Stays 0 until a transport step fails: codes 12 to 16 come from the TCP path, 17 and 18 from
     * HTTP. It is not cleared between attempts, so it holds the latest failure.
     */
    private int errorCode = 0;
    private String errorMsg = null;
    private String options = null;

    /**
     * Appends one "&options=" parameter joining, with single spaces, the caller's options, the
     * destination's trace options and "-l" plus the timeout, dropping absent parts. Example:
     * options "-a", no destination options and timeout 5 add "&options=-a -l5". With all three
     * absent the request comes back unchanged.
     */
    private String AddOptions(String request)
    {
        String requestVar = request;
        String destOptionString = dest.getTraceOptions();
        int dTimeoutValue = dest.getTimeoutLimit();
        if (options != null || destOptionString != null || dTimeoutValue > 0) {
            requestVar += "&options=";
            boolean alreadyAddedSomething = false;
            if (options != null) {
                requestVar += options;
                alreadyAddedSomething = true;
            }
            if (destOptionString != null) {
                if (alreadyAddedSomething) {
                    requestVar += " ";
                }
                requestVar += destOptionString;
                alreadyAddedSomething = true;
            }
            if (dTimeoutValue > 0) {
                if (alreadyAddedSomething) {
                    requestVar += " ";
                }
                requestVar += ("-l" + dTimeoutValue);
            }
        }
        return requestVar;
    }

    /**
     * Sends the request as one newline-terminated line, then reads lines until the probe closes
     * the stream, adding "\n" back to each. Each failure step sets its own error code and returns
     * null.
     */
    private StringBuffer TalkTCPToProbe()
    {
        Socket socket = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        // Open a socket to the probe
        try {
            socket = new Socket(probe.getHostName(), probe.getTcpPort());
        } catch (Exception e) {
            errorCode = 12;
            errorMsg = "unable to establish TCP socket connection to probe " + probe.getHostName() + " : " + e;
            return null;
        }

        // Get the output stream to the probe
        try {
            writer = new OutputStreamWriter(socket.getOutputStream());
            String requestVar = "destination=" + dest.getHostName();
            requestVar = AddOptions(requestVar);
            writer.write(requestVar + "\n");
            writer.flush();
        } catch (Exception e) {
            errorCode = 13;
            errorMsg = "unable to write TCP to probe " + probe.getHostName() + " : " + e;
            // The socket is closed on these failure paths because the stream closes at the end are
            // never reached.
            try { socket.close(); } catch (Exception c) {}
            return null;
        }

        // Get the response from the probe
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (Exception e) {
            errorCode = 14;
            errorMsg = "unable to get reader for probe " + probe.getHostName() + " : " + e;
            try { socket.close(); } catch (Exception c) {}
            return null;
        }
        if (reader == null) {
            errorCode = 15;
            errorMsg = "null reader for probe " + probe.getHostName();
            return null;
        }
        StringBuffer buffer = new StringBuffer(4096);
        String str = null;
        try {
            while ((str = reader.readLine()) != null) {
                buffer.append(str + "\n");
            }
        } catch (Exception e) {
            errorCode = 16;
            errorMsg = "unable to read response from probe " + probe.getHostName() + " : " + e;
            try { socket.close(); } catch (Exception c) {}
            return null;
        }

        // Make sure we close all streams
        try {
            writer.close();
            reader.close();
        } catch (Exception e) {
        }
        return buffer;
    }

    /**
     * Sends the same request as the TCP path, but as the query string of netpath/netpath.req on
     * the probe's HTTP port; the reply body comes from getXMLBody.
     */
    private StringBuffer TalkHTTPToProbe()
    {
        URL url = null;
        ZURLToHTTP httpConn = null;
        String requestVar = null;

        // Create URL...
        try {
            requestVar = "http://" + probe.getHostName() + ":" + probe.getHttpPort() + "/" + "netpath/netpath.req?" + "destination=" + dest.getHostName();
            requestVar = AddOptions(requestVar);
            url = new URL(requestVar);
        } catch (Exception e) {
            errorCode = 17;
            errorMsg = probe.getHostName() + ": malformed URL : " + e;
            return null;
        }

        // Ask the destination a question using simple HTTP...
        httpConn = new ZURLToHTTP(true);
        StringBuffer buffer = null;
        boolean rc = httpConn.sendRequest(url, true);
        if (rc == true) {
            buffer = httpConn.getXMLBody();
            log.debug("(PDProbeTalk) got response for request : " + requestVar);
        } else {
            log.debug("(PDProbeTalk) got error for request : " + requestVar);
            // The helper's own error text is preferred; the generic message remains only when it
            // has none.
            errorCode = 18;
            buffer = httpConn.getErrorMessage();
            errorMsg = "An unknown error occurred trying to contact the probe at " + probe.getHostName();
            if (buffer != null) {
                errorMsg = probe.getHostName() + " : " + buffer.toString();
            }
            return null;
        }
        return buffer;
    }

    /**
     * Makes up to dest.getRetries() attempts; zero or fewer leaves response null without
     * contacting the probe. A reply is accepted only when PDTrace reports no parse error and no
     * error list. Any other outcome sleeps 3000 ms, even after the last attempt. The last reply is
     * returned even if it carried errors.
     */
    public StringBuffer talk()
    {
        for (int i = 0; i < dest.getRetries(); ++i) {
            response = null;

            switch (protocol) {
                case 10:
                    response = TalkTCPToProbe();
                    break;
                case 11:
                    response = TalkHTTPToProbe();
                    break;
                default:
                    break;
            }

            // Any error PDTrace records, such as a timed-out hop or an unreached destination,
            // makes getErrorCodes non-null and forces another try.
            if (response != null) {
                trace = new PDTrace(response, probe, dest);
                
                if ((trace.getParseErrorCode() == 0) && 
                    (trace.getErrorCodes() == null)) 
                {
                    break;
                }
            }
            log.debug("(PDProbeTalk) repsonse null for " + probe.getHostName() + ":" + dest.getHostName());
            NPProbe.mySleep(3000L);
        }

        return response;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public StringBuffer getResponse()
    {
        return response;
    }

    public PDTrace getTrace()
    {
        return trace;
    }

    public PDProbeTalk(ZLogging log, int protocolVar, PDProbe probe, PDDestination dest, String options)
    {
        this.log = log;
        this.options = options;
        this.protocol = protocolVar;
        this.probe = probe;
        this.dest = dest;
    }

    /**
     * Leaves options null, so only the destination's trace options and timeout reach the request.
     */
    public PDProbeTalk(ZLogging log, int protocolVar, PDProbe probe, PDDestination dest)
    {
        this.log = log;
        this.protocol = protocolVar;
        this.probe = probe;
        this.dest = dest;
    }
}
