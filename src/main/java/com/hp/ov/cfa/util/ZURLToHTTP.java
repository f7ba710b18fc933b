package com.hp.ov.cfa.util;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import java.net.URL;

/**
 * Sends a GET request through HTTPClient, so that the default timeout and
 * the proxy set on HTTPConnection apply, and keeps the XML body of the reply.
 */
public class ZURLToHTTP
{
	private StringBuffer	xmlBody			= null;
	private StringBuffer	errorMessage	= null;

	/**
	 * @param xml the reply is an XML document
	 */
	public ZURLToHTTP(boolean xml)
	{
	}

	/**
	 * @param url the request; spaces in it are sent encoded
	 * @param get the request is a GET
	 * @return true for a 200 reply, whose body getXMLBody returns
	 */
	public boolean sendRequest(URL url, boolean get)
	{
		try
		{
			HTTPResponse rsp = new HTTPConnection(url).Get(url.getFile().replaceAll(" ", "%20"));
			if (rsp.getStatusCode() != 200)
			{
				errorMessage = new StringBuffer(rsp.getStatusCode() + " " + rsp.getReasonLine());
				return false;
			}
			xmlBody = new StringBuffer(new String(rsp.getData(), "UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			errorMessage = new StringBuffer(e.toString());
			return false;
		}
	}

	public StringBuffer getXMLBody() { return xmlBody; }

	public StringBuffer getErrorMessage() { return errorMessage; }
}
