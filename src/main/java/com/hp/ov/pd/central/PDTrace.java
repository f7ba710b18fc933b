/*
 * Turns a probe's XML trace reply into a list of PDTraceHop objects plus error records, and
 * renders the hops back as XML or as comma-separated paths. The constructor does all the parsing:
 * it walks every element, collects ERROR text, and on HOPLIST seeds hop 0 with the probe itself
 * before the nested parse methods fill each hop. Every problem goes through addError into three
 * parallel vectors, which stay null while nothing is wrong; PDProbeTalk treats a non-null list as
 * a failed attempt. The destination's settings decide how timed-out hops are kept and whether
 * addresses replace names.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDL2Node;
import com.hp.ov.cfa.util.PDProbe;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeIteratorImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PDTrace 
{
    /**
     * 30 when the XML cannot be parsed, 31 on an I/O error; a nonzero value means hops was never
     * built.
     */
    private int parseErrorCode = 0;
    private String parseErrorMsg = null;
    /**
     * Index 0 holds the probe host whenever the list exists; it is null after a parse failure or
     * when no HOPLIST element appears.
     */
    private Vector hops = null;
    /**
     * The three error vectors run in parallel: one index holds a single error's code, message and
     * type. All stay null until the first error.
     */
    private Vector errorCodeList = null;
    private Vector errorMsgList = null;
    private Vector errorTypeList = null;
    /**
     * Reflects only the most recently kept hop, so a later hop that answered clears it; it decides
     * whether error 23 is added.
     */
    private boolean lastTimedOut = false;
    private PDDestination dest = null;
    
    /**
     * Filter for the constructor's iterator; FILTER_SKIP hides a node but still lets its children
     * be visited.
     */
    class FilterNodes implements NodeFilter 
    {
        // Accept element and text nodes, skip the rest
        public short acceptNode(Node n) 
        {
            if ((n.getNodeType() == Node.ELEMENT_NODE) || 
                (n.getNodeType() == Node.TEXT_NODE))
            {
                return NodeFilter.FILTER_ACCEPT;
            } 
            else 
            {
                return NodeFilter.FILTER_SKIP;
            }
        }
    }
    
    /**
     * Creates each vector on first use and appends to all three together, keeping their indices
     * aligned.
     */
    private void addError(int code, String msg, String type)
    {
        if (errorCodeList == null) {
            errorCodeList = new Vector(1);
        }
        if (errorMsgList == null) {
            errorMsgList = new Vector(1);
        }
        if (errorTypeList == null) {
            errorTypeList = new Vector(1);
        }
        errorCodeList.add(new Integer(code));
        errorMsgList.add(msg);
        errorTypeList.add(type);
    }
    
    /**
     * Reads one HOP_PING element, using only the first text child of HOP_PING_VALUE or
     * HOP_PING_ERROR. Double.parseDouble ignores surrounding whitespace, so " 12.5 " adds 12.5.
     * Text that is not a number marks the hop bad and records error 21 instead of a time.
     */
    private void parseHOP_PING(NodeList nList, PDTraceHop h)
    {
        if (nList == null) {
            return;
        }
        
        int i, j;
        Node node = null;
        Node node2 = null;
        String data = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            // Whitespace text and comments between elements are skipped here.
            if (nList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            String nodeName = nList.item(i).getNodeName();
            if (nodeName == null) {
                continue;
            }
            
            if (nodeName.equals("HOP_PING_VALUE"))
            {
                node = nList.item(i);
                
                NodeList nList2 = node.getChildNodes();
                if (nList2 == null) {
                    continue;
                }
                
                for (j = 0; j < nList2.getLength(); ++j)
                {
                    node2 = nList2.item(j);
                    if (node2.getNodeType() != Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    try {
                        h.addHopTime(Double.parseDouble(data));
                    } catch (NumberFormatException e) {
                        h.setBadHop(true);
                        addError(21, "bad hop value - " + data, "ERROR");
                    }
                    // Stopping after the first text child keeps split text from adding a second
                    // time or a second error.
                    break;
                }
            }

            if (nodeName.equals("HOP_PING_ERROR"))
            {
                node = nList.item(i);
                
                NodeList nList2 = node.getChildNodes();
                if (nList2 == null) {
                    continue;
                }
                
                for (j = 0; j < nList2.getLength(); ++j)
                {
                    node2 = nList2.item(j);
                    if (node2.getNodeType() != Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    // A ping failure reported by the probe becomes error 21 but, unlike a bad
                    // value, does not mark the hop bad.
                    addError(21, "tracing error - " + data, "ERROR");
                    break;
                }
            }
        }
    }
    
    /**
     * Hands every HOP_PING child to parseHOP_PING with the same hop, so all pings of one hop
     * accumulate on it.
     */
    private void parseHOP_PING_LIST(NodeList nList, PDTraceHop h)
    {
        if (nList == null) {
            return;
        }
        
        int i;
        Node node = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            if (nList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            String nodeName = nList.item(i).getNodeName();
            if (nodeName == null) {
                continue;
            }
            
            if (nodeName.equals("HOP_PING"))
            {
                node = nList.item(i);
                parseHOP_PING(node.getChildNodes(), h);
            }
        }
    }
        
    /**
     * Fills one hop from its child elements, taking the first text child of each. HOP_NUMBER goes
     * through Integer.parseInt, which does not trim, so " 3" marks the hop bad with error 21.
     * Address and name are stored as they are.
     */
    private void parseHOP(NodeList nList, PDTraceHop h)
    {
        if (nList == null) {
            return;
        }
        int i, j;
        Node node = null;
        Node node2 = null;
        String data = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            if (nList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            String nodeName = nList.item(i).getNodeName();
            if (nodeName == null) {
                continue;
            }
            
            if (nodeName.equals("HOP_NUMBER"))
            {
                node = nList.item(i);
                
                NodeList nList2 = node.getChildNodes();
                if (nList2 == null) {
                    continue;
                }
                
                for (j = 0; j < nList2.getLength(); ++j)
                {
                    node2 = nList2.item(j);
                    if (node2.getNodeType() != Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    try {
                        h.setHopNumber(Integer.parseInt(data));
                    } catch (NumberFormatException e) {
                        h.setBadHop(true);
                        addError(21, "bad hop value - " + data, "ERROR");
                    }
                    break;
                }
            }

            // When HOP_ADDRESS is absent, ipIn stays null, which parseHOPLIST treats as a
            // timed-out hop.
            if (nodeName.equals("HOP_ADDRESS"))
            {
                node = nList.item(i);
                
                NodeList nList2 = node.getChildNodes();
                if (nList2 == null) {
                    continue;
                }
                
                for (j = 0; j < nList2.getLength(); ++j)
                {
                    node2 = nList2.item(j);
                    if (node2.getNodeType() != Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    h.setIpIn(data);
                    break;
                }
            }

            if (nodeName.equals("HOP_NAME"))
            {
                node = nList.item(i);
                
                NodeList nList2 = node.getChildNodes();
                if (nList2 == null) {
                    continue;
                }
                
                for (j = 0; j < nList2.getLength(); ++j)
                {
                    node2 = nList2.item(j);
                    if (node2.getNodeType() != Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    h.setDns(data);
                    break;
                }
            }

            if (nodeName.equals("HOP_PING_LIST"))
            {
                node = nList.item(i);
                parseHOP_PING_LIST(node.getChildNodes(), h);
            }
        }
    }
    
    /**
     * Turns each HOP element into a new PDTraceHop appended after hop 0, applying the
     * destination's timeout mode and DNS flag before adding it.
     */
    private void parseHOPLIST(NodeList nList)
    {
        if (nList == null) {
            return;
        }
        
        int i;
        Node node = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            if (nList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            String nodeName = nList.item(i).getNodeName();
            if (nodeName == null) {
                continue;
            }
            
            if (nodeName.equals("HOP"))
            {
                node = nList.item(i);
                
                PDTraceHop hop = new PDTraceHop();
                
                parseHOP(node.getChildNodes(), hop);
                
                // An address that is null or "NA" in any letter case marks a hop that timed out.
                String curHopIp = hop.getIpIn();
                
                // Additional processing of hops by the agent
                
                if ((curHopIp == null) || (curHopIp.equalsIgnoreCase("NA")))
                {
                    
                    // The current hop timed out...
                    
                    switch (dest.getTreatTimeouts())
                    {
                        case 1:
                            addError(20, "hop timeout", "ERROR");
                            hop.setIpIn("0.0.0.0");
                            hop.setDns("TIMED_OUT");
                            break;
                        // This continue leaves the switch and moves the loop to the next element,
                        // so the hop is never added and cannot change lastTimedOut.
                        case 2:
                            // Leave the timed-out hop out of the list
                            continue;
                        // Mode 3 sets the same placeholder without an error; any other mode keeps
                        // the hop with its null or "NA" address.
                        case 3:
                            hop.setIpIn("0.0.0.0");
                            hop.setDns("TIMED_OUT");
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // The dns isn't necessarily resolved, so use this ip
                    
                    if ((dest.getDnsFlag() == false)) 
                    {
                        hop.setDns(hop.getIpIn());
                    }
                }
                // Set again for every kept hop, so only the final one counts.
                if (hop.allHopsTimedOut()) {
                    lastTimedOut = true;
                } else {
                    lastTimedOut = false;
                }
                hops.add(hop);
            }
        }
    }

    
    public Vector getHops()
    {
        return hops;
    }

    /**
     * Joins "ipIn:ipOut" for hop 1 onward, skipping the probe host, with commas between entries.
     * Example: probe, A, B gives "A-in:A-out,B-in:B-out", and hop 0 alone gives "". A null address
     * shows as "null" through string concatenation.
     */
    public String buildIPPath()
    {
        if (hops == null) {
            return null;
        }
        
        String buf = "";
        for (int i = 1; i < hops.size(); ++i)
        {
            if (i > 1) {
                buf += ",";
            }
            PDTraceHop hop = (PDTraceHop)hops.elementAt(i);
            buf += hop.getIpIn() + ":" + hop.getIpOut();
        }
        return buf;
    }

    /**
     * Uses the same order as buildIPPath, but each entry is the hop's name, else its in-address,
     * else "NA".
     */
    public String buildDnsPath()
    {
        if (hops == null) {
            return null;
        }
        
        String buf = "";
        for (int i = 1; i < hops.size(); ++i)
        {
            if (i > 1) {
                buf += ",";
            }
            PDTraceHop hop = (PDTraceHop)hops.elementAt(i);
            String dns = hop.getDns();
            if (dns == null) {
                String ip = hop.getIpIn();
                if (ip == null) {
                    buf += "NA";
                } else {
                    buf += ip;
                }
            } else {
                buf += dns;
            }
        }
        return buf;
    }

    /**
     * Includes hop 0, so a trace with one router returns 2.
     */
    public int getHopCount ()
    {
        if (hops == null) {
            return 0;
        }
        return hops.size();
    }

    public int getParseErrorCode()
    {
        return parseErrorCode;
    }
    
    public String getParseErrorMsg()
    {
        return parseErrorMsg;
    }
    
    public Vector getErrorCodes()
    {
        return errorCodeList;
    }
    
    public Vector getErrorTypes()
    {
        return errorTypeList;
    }

    public Vector getErrorMessages()
    {
        return errorMsgList;
    }

    public boolean getLastTimedOut ()
    {
        return lastTimedOut;
    }
    
    public int lastGoodHop()
    {
        int hop = -1;
        if (hops != null) {
            for (int i = 1; i < hops.size(); ++i) {
                PDTraceHop h = (PDTraceHop)hops.elementAt(i);
                if (h.getIpIn().equals("0.0.0.0")) {
                    break;
                } else {
                    hop = i;
                }
            }
            return hop;
        } else {
            return hop;
        }
    }

    /**
     * Writes one HOP element per hop, hop 0 included, with its ping times, statistics, addresses,
     * object ids, routing flags and any layer 2 nodes. Only the hop's DNS and DESCRIPTION pass
     * through PDConfig.escape. When hops is null the result is an empty HOP_LIST.
     */
    public StringBuffer toXML()
    {
        StringBuffer buffer = new StringBuffer(4096);
        
        String val = "";
        String deviceType = "";
        PDTraceHop hop = null;

        buffer.append("<HOP_LIST>\n");
        
        if (hops == null) {
            buffer.append("</HOP_LIST>\n");
            return buffer;
        }
    
        for (int i = 0; i < hops.size(); ++i)
        {
            hop = (PDTraceHop)hops.elementAt(i);
            
            // the first hop is the probe host, the last one is unknown, the rest are routers
            if (i == 0) {
                // This test runs before the last-hop test, so a trace holding only hop 0 labels it
                // Host, not Unknown.
                deviceType = "Host";
            } else if (i == (hops.size() - 1)) {
                deviceType = "Unknown";
            } else {
                deviceType = "Router";
            }
            // Status is written as NORMAL for every hop, timed-out or bad ones included.
            buffer.append("<HOP number=\"" + hop.getHopNumber() + "\" device_type=\"" + deviceType + "\" status=\"NORMAL\">\n");
            buffer.append("<PING_LIST>\n");
            // When getHopTimes returns null, the PING_LIST is written empty.
            ArrayList times = hop.getHopTimes();
            if (times != null)
            {
                for (int j = 0; j < times.size(); ++j)
                {
                    Double d = (Double)times.get(j);
                    val = "<PING>" + d.doubleValue() + "</PING>\n";
                    buffer.append(val);                          
                }
            }
            buffer.append("</PING_LIST>\n");
            buffer.append("<MIN>" + hop.getMin() + "</MIN>\n");
            buffer.append("<MAX>" + hop.getMax() + "</MAX>\n");
            buffer.append("<MEAN>" + hop.getAvg() + "</MEAN>\n");
            buffer.append("<DNS>" + PDConfig.escape(hop.getDns()) + "</DNS>\n");
            buffer.append("<IP_IN>" + hop.getIpIn() + "</IP_IN>\n");
            buffer.append("<IP_OUT>" + hop.getIpOut() + "</IP_OUT>\n");
            buffer.append("<IN_ET_OBJ_ID>" + hop.getEtObjId() + "</IN_ET_OBJ_ID>\n");
            buffer.append("<OUT_ET_OBJ_ID>" + hop.getOutEtObjId() + "</OUT_ET_OBJ_ID>\n");
            buffer.append("<IN_NNM_OBJ_ID>" + hop.getNnmObjId() + "</IN_NNM_OBJ_ID>\n");
            buffer.append("<OUT_NNM_OBJ_ID>" + hop.getOutNnmObjId() + "</OUT_NNM_OBJ_ID>\n");
            buffer.append("<PARENT_OBJ_ID>" + hop.getParentObjId() + "</PARENT_OBJ_ID>\n");
            buffer.append("<DESCRIPTION>" + PDConfig.escape(hop.getDescription()) + "</DESCRIPTION>\n");
            buffer.append("<IS_OSPF>" + hop.getOSPF() + "</IS_OSPF>\n");
            buffer.append("<IS_BGP>" + hop.getBGP() + "</IS_BGP>\n");
            buffer.append("<IS_HSRP>" + hop.getHSRP() + "</IS_HSRP>\n");
            buffer.append("<IS_MPLS>" + hop.getMPLS() + "</IS_MPLS>\n");

            // Layer 2 device info
            buffer.append("<L2DEVICES>\n");

            Vector l2nodes = hop.getL2Nodes();
            if (l2nodes != null)
            {
                int num = l2nodes.size();
                for (int l2i = 0; l2i < num; l2i++)
                {
                    PDL2Node l2node = (PDL2Node)l2nodes.elementAt(l2i);

                    buffer.append("<L2NODE>\n");
                    buffer.append("<SEQUENCE>" + l2node.getSequence() + "</SEQUENCE>\n");
                    buffer.append("<NNM_OBJ_ID>" + l2node.getNNMObjId() + "</NNM_OBJ_ID>\n");
                    buffer.append("<ET_OBJ_ID>" + l2node.getETObjId() + "</ET_OBJ_ID>\n");
                    buffer.append("<PARENT_OBJ_ID>" + l2node.getParentObjId() + "</PARENT_OBJ_ID>\n");
                    buffer.append("<NAME>" + l2node.getName() + "</NAME>\n");
                    buffer.append("<DESCRIPTION>" + l2node.getDescription() + "</DESCRIPTION>\n");
                    buffer.append("<IP_ADDRESS>" + l2node.getIPAddress() + "</IP_ADDRESS>\n");
                    buffer.append("<INTERFACE_NAME>" + l2node.getInterfaceName() + "</INTERFACE_NAME>\n");
                    buffer.append("<BOARD_NUMBER>" + l2node.getBoardNumber() + "</BOARD_NUMBER>\n");
                    buffer.append("<PORT_NUMBER>" + l2node.getPortNumber() + "</PORT_NUMBER>\n");
                    buffer.append("<IS_ATM>" + l2node.getATM() + "</IS_ATM>\n");
                    buffer.append("<IS_FRAMERELAY>" + l2node.getFRAMERELAY() + "</IS_FRAMERELAY>\n");
                    buffer.append("</L2NODE>\n");
                }
            }
            buffer.append("</L2DEVICES>\n");

            buffer.append("</HOP>\n");
        }
        
        buffer.append("</HOP_LIST>\n");
        
        return buffer;
    }

    /**
     * All parsing happens here. On a parse or I/O failure it returns early, with only
     * parseErrorCode and parseErrorMsg set and no hops or error list.
     */
    public PDTrace(StringBuffer buffer, PDProbe probe, PDDestination dest)
    {
        this.dest = dest;
        
        DOMParser parser = new DOMParser();

        // Keep the parser from loading external entities and DTDs
        String[] offFeatures = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // When the parser rejects a feature name, it keeps its default for that feature and
        // parsing still goes ahead.
        for (int f = 0; f < offFeatures.length; f++) {
            try {
                parser.setFeature(offFeatures[f], false);
            } catch (SAXException e) {
            }
        }

        StringReader stream = new StringReader(buffer.toString());

        try {
            parser.parse(new InputSource(stream));
        } catch (SAXException e) {
            parseErrorCode = 30;
            parseErrorMsg = "Unable to parse netpath response - " + e;
            return;
        } catch (IOException e) {
            parseErrorCode = 31;
            parseErrorMsg = "IO Exception : " + e.getMessage();
            return;
        }

        DocumentImpl doc = (DocumentImpl)parser.getDocument();
        Node rootNode = doc.getDocumentElement();

        NodeFilter filter = new FilterNodes();
        // Visits only element nodes, the root included, in document order at any depth, so ERROR
        // and HOPLIST are found wherever they sit.
        NodeIteratorImpl iterator = new NodeIteratorImpl(doc, rootNode, NodeFilter.SHOW_ELEMENT, filter, true);
        
        Node node = null;
        Node node2 = null;
        String data = null;
        int i;
        
        while ((node = iterator.nextNode()) != null)
        {
            String nodeName = node.getNodeName();
            
            if (nodeName == null) {
                continue;
            }
            
            // Each text child becomes its own error 22, so text split around a nested element
            // gives several entries.
            if (nodeName.equals("ERROR"))
            {                
                NodeList nList = node.getChildNodes();
                if (nList == null) {
                    continue;
                }
                for (i = 0; i < nList.getLength(); ++i)
                {
                    node2 = nList.item(i);
                    if (node2.getNodeType() == Node.TEXT_NODE)
                    {
                        data = node2.getNodeValue();
                        addError(22, data, "ERROR");
                    }
                }
                continue;
            }

            if (nodeName.equals("HOPLIST"))
            {
                // A second HOPLIST replaces the hops built from an earlier one, but errors already
                // recorded remain.
                hops = new Vector();
            
                // Create hop 0, which is the probe host
                
                PDTraceHop hop = new PDTraceHop();
                // Hop 0 stands for the probe itself, so routers start at index 1, which the path
                // builders and lastGoodHop rely on.
                hop.setIpIn(probe.getIpAddress());
                hop.setDns(probe.getHostName());
                hop.setHopNumber(0);
                hops.add(hop);
            
                // Now parse the hops
            
                parseHOPLIST(node.getChildNodes());
            }
        }
        
        // Depends on the final kept hop only: if that hop did not answer, the destination counts
        // as unreached.
        if (lastTimedOut) {
            addError(23, "destination not reached", "ERROR");
        }
    }
}
