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
    private int parseErrorCode = 0;
    private String parseErrorMsg = null;
    private Vector hops = null;
    private Vector errorCodeList = null;
    private Vector errorMsgList = null;
    private Vector errorTypeList = null;
    private boolean lastTimedOut = false;
    private PDDestination dest = null;
    
    class FilterNodes implements NodeFilter 
    {
        // Accept element and text nodes, skip the rest
        public short acceptNode(org.w3c.dom.Node n) 
        {
            if ((n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) || 
                (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE))
            {
                return NodeFilter.FILTER_ACCEPT;
            } 
            else 
            {
                return NodeFilter.FILTER_SKIP;
            }
        }
    }
    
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
        errorMsgList.add(new String(msg));
        errorTypeList.add(new String(type));
    }
    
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
            if (nList.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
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
                    if (node2.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    try {
                        h.addHopTime(Double.parseDouble(data));
                    } catch (NumberFormatException e) {
                        h.setBadHop(true);
                        addError(21, "bad hop value - " + data, "ERROR");
                    }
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
                    if (node2.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    addError(21, "tracing error - " + data, "ERROR");
                    break;
                }
            }
        }
    }
    
    private void parseHOP_PING_LIST(NodeList nList, PDTraceHop h)
    {
        if (nList == null) {
            return;
        }
        
        int i;
        Node node = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            if (nList.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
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
            if (nList.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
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
                    if (node2.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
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
                    if (node2.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    h.setIpIn(new String(data));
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
                    if (node2.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
                        continue;
                    }
                    data = node2.getNodeValue();
                    h.setDns(new String(data));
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
    
    private void parseHOPLIST(NodeList nList)
    {
        if (nList == null) {
            return;
        }
        
        int i;
        Node node = null;
        
        for (i = 0; i < nList.getLength(); ++i)
        {
            if (nList.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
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
                        case 2:
                            // Leave the timed-out hop out of the list
                            continue;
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
            buf += (new StringBuffer().append(hop.getIpIn()).append(":").append(hop.getIpOut()).toString());
        }
        return buf;
    }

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
                deviceType = "Host";
            } else if (i == (hops.size() - 1)) {
                deviceType = "Unknown";
            } else {
                deviceType = "Router";
            }
            buffer.append(new StringBuffer().append("<HOP number=\"").append(hop.getHopNumber()).append("\" device_type=\"").append(deviceType).append("\" status=\"NORMAL\">\n").toString());
            buffer.append("<PING_LIST>\n");
            ArrayList times = hop.getHopTimes();
            if (times != null)
            {
                for (int j = 0; j < times.size(); ++j)
                {
                    Double d = (Double)times.get(j);
                    val = new StringBuffer().append("<PING>").append(d.doubleValue()).append("</PING>\n").toString();
                    buffer.append(val);                          
                }
            }
            buffer.append("</PING_LIST>\n");
            buffer.append(new StringBuffer().append("<MIN>").append(hop.getMin()).append("</MIN>\n").toString());
            buffer.append(new StringBuffer().append("<MAX>").append(hop.getMax()).append("</MAX>\n").toString());
            buffer.append(new StringBuffer().append("<MEAN>").append(hop.getAvg()).append("</MEAN>\n").toString());
            buffer.append(new StringBuffer().append("<DNS>").append(PDConfig.escape(hop.getDns())).append("</DNS>\n").toString());
            buffer.append(new StringBuffer().append("<IP_IN>").append(hop.getIpIn()).append("</IP_IN>\n").toString());
            buffer.append(new StringBuffer().append("<IP_OUT>").append(hop.getIpOut()).append("</IP_OUT>\n").toString());
            buffer.append(new StringBuffer().append("<IN_ET_OBJ_ID>").append(hop.getEtObjId()).append("</IN_ET_OBJ_ID>\n").toString());
            buffer.append(new StringBuffer().append("<OUT_ET_OBJ_ID>").append(hop.getOutEtObjId()).append("</OUT_ET_OBJ_ID>\n").toString());
            buffer.append(new StringBuffer().append("<IN_NNM_OBJ_ID>").append(hop.getNnmObjId()).append("</IN_NNM_OBJ_ID>\n").toString());
            buffer.append(new StringBuffer().append("<OUT_NNM_OBJ_ID>").append(hop.getOutNnmObjId()).append("</OUT_NNM_OBJ_ID>\n").toString());
            buffer.append(new StringBuffer().append("<PARENT_OBJ_ID>").append(hop.getParentObjId()).append("</PARENT_OBJ_ID>\n").toString());
            buffer.append(new StringBuffer().append("<DESCRIPTION>").append(PDConfig.escape(hop.getDescription())).append("</DESCRIPTION>\n").toString());
            buffer.append(new StringBuffer().append("<IS_OSPF>").append(hop.getOSPF()).append("</IS_OSPF>\n").toString());
            buffer.append(new StringBuffer().append("<IS_BGP>").append(hop.getBGP()).append("</IS_BGP>\n").toString());
            buffer.append(new StringBuffer().append("<IS_HSRP>").append(hop.getHSRP()).append("</IS_HSRP>\n").toString());
            buffer.append(new StringBuffer().append("<IS_MPLS>").append(hop.getMPLS()).append("</IS_MPLS>\n").toString());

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
                    buffer.append(new StringBuffer().append("<SEQUENCE>").append(l2node.getSequence()).append("</SEQUENCE>\n").toString());
                    buffer.append(new StringBuffer().append("<NNM_OBJ_ID>").append(l2node.getNNMObjId()).append("</NNM_OBJ_ID>\n").toString());
                    buffer.append(new StringBuffer().append("<ET_OBJ_ID>").append(l2node.getETObjId()).append("</ET_OBJ_ID>\n").toString());
                    buffer.append(new StringBuffer().append("<PARENT_OBJ_ID>").append(l2node.getParentObjId()).append("</PARENT_OBJ_ID>\n").toString());
                    buffer.append(new StringBuffer().append("<NAME>").append(l2node.getName()).append("</NAME>\n").toString());
                    buffer.append(new StringBuffer().append("<DESCRIPTION>").append(l2node.getDescription()).append("</DESCRIPTION>\n").toString());
                    buffer.append(new StringBuffer().append("<IP_ADDRESS>").append(l2node.getIPAddress()).append("</IP_ADDRESS>\n").toString());
                    buffer.append(new StringBuffer().append("<INTERFACE_NAME>").append(l2node.getInterfaceName()).append("</INTERFACE_NAME>\n").toString());
                    buffer.append(new StringBuffer().append("<BOARD_NUMBER>").append(l2node.getBoardNumber()).append("</BOARD_NUMBER>\n").toString());
                    buffer.append(new StringBuffer().append("<PORT_NUMBER>").append(l2node.getPortNumber()).append("</PORT_NUMBER>\n").toString());
                    buffer.append(new StringBuffer().append("<IS_ATM>").append(l2node.getATM()).append("</IS_ATM>\n").toString());
                    buffer.append(new StringBuffer().append("<IS_FRAMERELAY>").append(l2node.getFRAMERELAY()).append("</IS_FRAMERELAY>\n").toString());
                    buffer.append("</L2NODE>\n");
                }
            }
            buffer.append("</L2DEVICES>\n");

            buffer.append("</HOP>\n");
        }
        
        buffer.append("</HOP_LIST>\n");
        
        return buffer;
    }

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
            parseErrorMsg = new StringBuffer().append("Unable to parse netpath response - ").append(e).toString();
            return;
        } catch (IOException e) {
            parseErrorCode = 31;
            parseErrorMsg = "IO Exception : " + e.getMessage();
            return;
        }

        DocumentImpl doc = (DocumentImpl)parser.getDocument();
        Node rootNode = doc.getDocumentElement();

        NodeFilter filter = new FilterNodes();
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
            
            if (nodeName.equals("ERROR"))
            {                
                NodeList nList = node.getChildNodes();
                if (nList == null) {
                    continue;
                }
                for (i = 0; i < nList.getLength(); ++i)
                {
                    node2 = nList.item(i);
                    if (node2.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
                    {
                        data = node2.getNodeValue();
                        addError(22, data, "ERROR");
                    }
                }
                continue;
            }

            if (nodeName.equals("HOPLIST"))
            {
                hops = new Vector();
            
                // Create hop 0, which is the probe host
                
                PDTraceHop hop = new PDTraceHop();
                hop.setIpIn(probe.getIpAddress());
                hop.setDns(probe.getHostName());
                hop.setHopNumber(0);
                hops.add(hop);
            
                // Now parse the hops
            
                parseHOPLIST(node.getChildNodes());
            }
        }
        
        if (lastTimedOut) {
            addError(23, "destination not reached", "ERROR");
        }
    }
}
