/*
 * Keeps two static lists of client sockets, one for events and one for performance data, and
 * writes each published string to every socket in the matching list as UTF-8. Sockets whose write
 * fails are closed and dropped, so later sends skip them.
 */
package com.hp.ov.pd.central;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * Listeners (clients) master
 */
final class PDListeners {

    private static Vector	eventListeners = new Vector();
    private static Vector	perfListeners = new Vector();

    /**
     * Add listener
     * @param s		Socket
     * @param type	Listener type (1 = events, 2 = performance, 3 = both)
     */
    public static void add(Socket s, int type) {
        // Type 3 falls from case 1 into case 2, so the socket joins both lists; type 1 stops at
        // the break, and any other type adds nothing.
        switch (type) {
        case 3:
        case 1:
            eventListeners.add(s);

            if (type != 3) break;

        case 2:
            perfListeners.add(s);
            break;
        }
    }

    /*
     * send - master send for both events and performance data
     */
    private static synchronized int send(Vector listeners, String str) {
        Socket s = null; int i = listeners.size() - 1;
        int err = 0;
        OutputStreamWriter out = null;

        // Walking from the end means removing a failed socket at index i leaves the indices still
        // to visit, all below i, unchanged.
        for (; i >= 0; i--) {
            s = (Socket)listeners.elementAt(i);
            out = null;

            try {
                out = new OutputStreamWriter(s.getOutputStream(), "UTF8");
                out.write(str, 0, str.length());
                out.flush();
            } catch (IOException ex) {
                try {
                    if (out != null)
                        out.close();
                    s.close();
                } catch (IOException ex2) {}

                // A failed socket is never retried.
                listeners.remove(s);

                out	= null;
                s	= null;

                err = -1;	// the other listeners still get it
            }
        }

        s	= null;
        return err;
    }

    /*
     * sendEvent
     */
    public static synchronized int sendEvent(String str) {
        return send(eventListeners, str);
    }

    /*
     * sendPerformance
     */
    public static synchronized int sendPerformance(String str) {
        return send(perfListeners, str);
    }
}
