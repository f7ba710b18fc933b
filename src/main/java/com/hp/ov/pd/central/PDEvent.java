package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.event.PmdEventSession;

import java.util.Date;
import java.util.Vector;

/**
 * Container to hold event info for publishing
 **/
public class PDEvent {

    private long eventOid = 0;

    private String eventDescription = "";

    private String eventMessage = "";

    private Vector varKeys = new Vector();

    private Vector varValues = new Vector();

    private PmdEventSession pmd = null;


    /**
     *	Constructor
     *
     * @param	oid		Event OID
     * @param	desc	Event description
     * @param	msg		Event message text
     **/
    public PDEvent(int oid, String desc, String msg) {
        // The int OID is widened to long, so any int value is stored unchanged.
        eventOid = oid;
        eventDescription = desc;
        eventMessage = msg;
        pmd = new PmdEventSession("PD", null, null);
    }

    /**
     *	Adds a key/value pair to the varbinds list
     *
     * @param	key		Key name for the varbind
     * @param	value	Value for the varbind
     *
     * @return	0 on success,
     *			-1 on failure
     **/
    public int addVarbind(String key, String value) {
        //  Verify values
        if (key == null || value == null)
            return -1;

        //  Add to vectors
        varKeys.add(key);
        // Keys and values are always added as a pair, so index i in both vectors names the same
        // varbind; a null key or value adds nothing.
        varValues.add(value);

        return 0;
    }

    /**
     *	Sends an event with the information contained herein
     *
     * @return 	0 on success,
     *			-1 on failure
     **/
    public int send() {
        PDConfig config = PDCentral.getConfig();

        //  Send trap
        String[] values = new String[varValues.size()];
        varValues.toArray(values);
        // The trap carries only the values, in insertion order, without their keys. Its result is
        // not checked; send returns only the listener outcome.
        pmd.sendEvent(eventOid, config.getMyHostName(), values);

        //  Send event to client listeners
        StringBuffer xmlBuf = new StringBuffer(1024);

        //  Header
        xmlBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlBuf.append("<EVENT>\n");

        //  Timestamp
        Date curTime = new Date();
        // Milliseconds are cut to whole seconds, e.g. 5999 ms becomes 5.
        xmlBuf.append("\t<TIMESTAMP>" + (curTime.getTime() / 1000) + "</TIMESTAMP>\n");

        //  Origination
        xmlBuf.append("\t<SOURCE>\n");
        xmlBuf.append("\t\t<DNS>" + config.getMyHostName() + "</DNS>\n");
        xmlBuf.append("\t\t<IP>" + config.getMyIPAddress()  + "</IP>\n");
        xmlBuf.append("\t</SOURCE>\n");
        xmlBuf.append("\t<APPLICATION>netpath</APPLICATION>\n");

        //  Event details
        xmlBuf.append("\t<OID>" + eventOid + "</OID>\n");
        xmlBuf.append("\t<DESCRIPTION>" + eventDescription + "</DESCRIPTION>\n");
        xmlBuf.append("\t<MESSAGE_TEXT>\n");
        // Only the message text and the varbind values go through PDConfig.escape; the other
        // fields are appended as given.
        xmlBuf.append("\t\t<STRING>" + PDConfig.escape(eventMessage) + "</STRING>\n");
        xmlBuf.append("\t</MESSAGE_TEXT>\n");

        //  Varbinds
        xmlBuf.append("\t<VARBINDS>\n");

        // The num attribute is the zero-based position, the same order the values had in the trap.
        for (int i = 0; i < varKeys.size(); i++) {
            xmlBuf.append("\t<VAR num = \"" + i + "\">\n");
            xmlBuf.append("\t\t<KEY>\n");
            xmlBuf.append("\t\t\t<STRING>" + varKeys.elementAt(i) + "</STRING>\n");
            xmlBuf.append("\t\t</KEY>\n");
            xmlBuf.append("\t\t<VALUE>\n");
            xmlBuf.append("\t\t\t<STRING>" + PDConfig.escape(varValues.elementAt(i)) + "</STRING>\n");
            xmlBuf.append("\t\t</VALUE>\n");
            xmlBuf.append("\t</VAR>\n");
        }

        xmlBuf.append("\t</VARBINDS>\n");

        //  Footer
        xmlBuf.append("</EVENT>\n");

        // 	Send it out (and forget it)
        int err = PDListeners.sendEvent(xmlBuf.toString());
        xmlBuf = null;
        return err;
    }
}
