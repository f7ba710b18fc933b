/*
 * Answers one client request, given as key=value parameters joined by '&', by building a single
 * XML reply in a shared buffer. handle() must run first: it loads the config, allocates the buffer
 * and writes the header. It then sends each parameter to a handler that checks the fields, changes
 * the probe/destination configuration or builds a destination report, and closes the reply with
 * </PD>. The report polls the probe live, then reads path history, baselines and recent log
 * entries through the shared database connection. Processing stops at the first unrecognized or
 * malformed parameter, a refused subscribe or an accepted subscribe, and only an accepted
 * subscription keeps the client socket open.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles a single client request and builds the XML response for it.
 */

public class PDClientHandler
{
	/**
	 * Taken from PDCentral in both constructors, so it is never null once an instance exists.
	 */
	private ZLogging log = null;

	/**
	 * Guards writeHeader so the header appears once per reply even though clientError and
	 * configMsg also call it; handle clears it at the end of each call.
	 */
	private boolean headerDone = false;
	/**
	 * Null until handle allocates it, so the append helpers and every handler may only run from
	 * within handle.
	 */
	private StringBuffer outBuffer = null;

	/**
	 * The whole request string; null makes handle answer with error 50, and the exact value exit
	 * shuts the server down.
	 */
	private String args = "";
	/**
	 * Collects each parameter read by handle, joined with the XML-escaped ampersand.
	 */
	private String escapedArgs = "";

	/**
	 * Fetched again at the start of each handle call; writeHeader reads the host name and IP from
	 * it, so it must be set before any output is written.
	 */
	private PDConfig config = null;

	/**
	 * 11 for the query-string constructor and 10 for the socket constructor; handle refuses
	 * subscribe when it is 11.
	 */
	private int commType;
	/**
	 * Starts true and becomes false only when a subscribe request hands clientSocket to
	 * PDListeners.
	 */
	private boolean closeClient = true;
	/**
	 * Set only by the socket constructor; the query-string constructor leaves it null, and its
	 * commType of 11 stops the subscribe path before the socket is used.
	 */
	private Socket clientSocket;

	/**
	 * One connection from PDCentral, used by the history and log queries in DestinationRequest.
	 */
	private Connection dbConn = null;

	/**
	 * constructor, just need the querystring
	 * @param theargs the request sent by the client
	 */
	public PDClientHandler(String theargs)
	{
		commType = 11;	// HTTP, subscriptions are refused.

		// Both constructors take the connection at creation time rather than when handle runs.
		dbConn = PDCentral.getDbConnection();

		log = PDCentral.getLog();
		log.debug("(PDClientHandler) got query " + theargs);
		// Decodes the URL-encoded pipe because request values are later split on '|'; for example
		// destination=p1%7Ch2 becomes destination=p1|h2, and a null query stays null.
		String replacedArgs = theargs == null ? null : theargs.replaceAll("%7C", "|");
		log.debug("(PDClientHandler) query after replace " + replacedArgs);

		args = replacedArgs;
	}

	/**
	 * constructor for a request that arrived on a client socket.
	 * @param theargs the request from the client
	 * @param s the client socket
	 */
	public PDClientHandler(String theargs, Socket s)
	{
		// Unlike the query-string constructor, the socket request is kept exactly as received,
		// with no %7C decoding.
		args = theargs;
		clientSocket = s;

		// Marks a socket client, the only kind that may subscribe.
		commType = 10;

		// get the db connection
		dbConn = PDCentral.getDbConnection();

		log = PDCentral.getLog();
	}

	/**
	 * add a string to the output response
	 */
	private void append(String text) { outBuffer.append(text); }


	/**
	 * add a string to the output response and add a new line to the end of it
	 */
	private void appendln(String text) { outBuffer.append(text + "\n"); }

	/**
	 * write out the header of the xml response message
	 */
	private synchronized void writeHeader()
	{
		// The first caller in a reply writes the XML declaration, the opening PD element and the
		// SERVER block; later calls do nothing until handle resets headerDone.
		if (!headerDone)
		{
			appendln("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			appendln("<PD>");
			appendln("<SERVER>");
			// Reads config, so this must not run before handle has loaded it.
			appendln("<DNS>" + config.getMyHostName() + "</DNS>");
			appendln("<IP_OUT>" + config.getMyIPAddress() +	"</IP_OUT>");
			appendln("</SERVER>");
			headerDone = true;
		}
	}

	/**
	 * write out the results of the config write attempt
	 * @param param which config request we're working on
	 * @param status success, or failure
	 */
	private synchronized void configMsg(String param, boolean status)
	{
		// Makes sure the header comes before the status element; the param argument does not
		// change the output.
		writeHeader();

			if (status)
				appendln("\t\t<CONFIGURATION_REQUEST>Success</CONFIGURATION_REQUEST>");
			else
				appendln("\t\t<CONFIGURATION_REQUEST>Errors Occurred</CONFIGURATION_REQUEST>");

	}

	/**
	 * write out an error message
	 * @param reason
	 * @param id
	 */
	private synchronized void clientError(String reason, int id)
	{
		// Codes used in this class are 50 empty request, 51 not key=value, 52 unknown key, 54
		// subscribe over HTTP, 55 bad or missing values and 56 probe or destination not found.
		writeHeader();

		appendln("\t\t<ERROR code=\"" + id + "\">");
		// Only the reason text is escaped; the code is an int, so it needs no escaping.
		appendln("\t\t\t<MESSAGE>" + PDConfig.escape(reason) + "</MESSAGE>");
		appendln("\t\t</ERROR>");
	}

	/**
	 * process a destintion add request.
	 * @param parts the substrings of the request.
	 * @param parameter the request string
	 */
	private void AddDestination(Vector parts, String parameter)
	{
		PDDestination dest = null;
		// Fields are positional: 0 probe, 1 destination, 2 frequency, 3 dns, 4 L2, 5 brownout, 6
		// retries, 7 timeout limit, 8 treat timeouts, 9 trace options. An optional field can be
		// left off the end or sent as the literal null to keep the PDDestination default. Every
		// failure writes an ERROR element plus a failing status and returns before the
		// configuration is touched.
		int items = parts.size();

		// Probe and destination are both required, so a list of one or zero items is rejected.
		if (items<2)
		{
			clientError("DESTINATION_ADD request requires values of the form probe|hostname[|frequency|dns|L2|brownout|retries|timeout limit|treat timeouts|trace options|comm type].", 55);
			configMsg(parameter,false);
			return;
		}

		String probe = (String)parts.elementAt(0);

		if (probe.equalsIgnoreCase("null"))
		{
			clientError("DESTINATION_ADD request - must specify the probe's dns name or ip address.",55);
			configMsg(parameter,false);
			return;
		}
		else
		{
			try
			{
				// A DNS lookup used only to reject names that do not resolve; the address is
				// discarded, and the lookup can block this handler.
				InetAddress.getByName(probe);
			} catch (UnknownHostException e)
			{
				clientError("DESTINATION_ADD request - Invalid probe name " + probe ,55);
				configMsg(parameter,false);
				return;
			}
		}

		// get the destination
		String destination = (String)parts.elementAt(1);

		if (destination.equalsIgnoreCase("null"))
		{
			clientError("DESTINATION_ADD request - must specify the destination's dns name or ip address.",55);
			configMsg(parameter,false);
			return;
		}
		else
		{
			try
			{
				InetAddress.getByName(destination);
			} catch (UnknownHostException e)
			{
				clientError("DESTINATION_ADD request - Invalid destination host name " +  destination,55);
				configMsg(parameter,false);
				return;
			}
		}

		// The destination object is built only after both names have resolved.
		dest = new PDDestination();
		dest.setHostName(destination);

		String temp;

		if (items>2)
		{
			temp = (String)parts.elementAt(2);

			if (!temp.equalsIgnoreCase("null"))
			{
				try
				{
					// Any int is accepted; for example 60 sets the frequency, while 60s fails the
					// parse and aborts the whole add.
					int freq = Integer.parseInt(temp);
					dest.setFrequency(freq);
				} catch (NumberFormatException e)
				{
					clientError("DESTINATION_ADD request - frequency is not a number " + temp,55);
					configMsg(parameter,false);
					return;
				}
			}
		}
		if (items>3)
		{
			temp = (String)parts.elementAt(3);


			if (!temp.equalsIgnoreCase("null"))
			{
				// Any value other than true, in any case, clears the flag; for example yes sets it
				// false, and only the literal null leaves the default.
				if (temp.equalsIgnoreCase("true"))
				{
					dest.setDnsFlag(true);
				}
				else
				{
					dest.setDnsFlag(false);
				}
			}
		}
		if (items>4)
		{
			temp = (String)parts.elementAt(4);

			if (!temp.equalsIgnoreCase("null"))
			{
				if (temp.equalsIgnoreCase("true"))
				{
					dest.setL2Flag(true);
				}
				else
				{
					dest.setL2Flag(false);
				}
			}
		}

		if (items>5)
		{
			temp = (String)parts.elementAt(5);

			if (!temp.equalsIgnoreCase("null"))
			{
				if (temp.equalsIgnoreCase("true"))
				{
					dest.setBrownoutFlag(true);
				}
				else
				{
					dest.setBrownoutFlag(false);
				}
			}
		}

		if (items>6)
		{
			temp = (String)parts.elementAt(6);

			if (!temp.equalsIgnoreCase("null"))
			{

				try
				{
					// As with frequency, a value that is not a number aborts the add instead of
					// being skipped.
					int retries = Integer.parseInt(temp);
					dest.setRetries(retries);
				} catch (NumberFormatException e)
				{
					clientError("DESTINATION_ADD request - retries is not a number " + temp,55);
					configMsg(parameter,false);
					return;
				}
			}
		}

		if (items>7)
		{
			temp = (String)parts.elementAt(7);

			if (!temp.equalsIgnoreCase("null"))
			{

				try
				{
					int limit = Integer.parseInt(temp);
					dest.setTimeoutLimit(limit);
				} catch (NumberFormatException e)
				{
					clientError("DESTINATION_ADD request - timeout limit is not a number " + temp,55);
					configMsg(parameter,false);
					return;
				}

			}
		}

		if (items>8)
		{
			temp = (String)parts.elementAt(8);

			if (!temp.equalsIgnoreCase("null"))
			{
				try
				{
					int treat = Integer.parseInt(temp);

					// Only 1, 2 or 3 are accepted; for example 4 parses but is rejected with code
					// 55, and x fails as not a number.
					if (treat ==1 || treat == 2 || treat == 3)
						dest.setTreatTimeouts(treat);
					else
					{
						clientError("DESTINATION_ADD request - treat timeouts must be 1, 2, or 3" + temp,55);
						configMsg(parameter,false);
						return;
					}

				} catch (NumberFormatException e)
				{
					clientError("DESTINATION_ADD request - treat timeouts is not a number " + temp,55);
					configMsg(parameter,false);
					return;
				}
			}
		}

		if (items>9)
		{
			temp = (String)parts.elementAt(9);

			// An empty tenth field and the literal null both leave the trace options unset.
			if (temp.length()>0)
			{
				if (!temp.equalsIgnoreCase("null"))
				{
					dest.setTraceOptions(temp);
				}
			}
		}


		// Reached only when every supplied field is valid, so the configuration changes only for a
		// fully accepted request.
		config.addDestination(probe,dest);
		configMsg(parameter,true);
		return;
	}

	/**
	 * process the destination remove request.
	 * @param parts the substrings from the request
	 * @param parameter the request sent
	 */
	private void RemoveDestination(Vector parts, String parameter)
	{
		// Same probe|hostname layout as an add, but the names are not resolved here; they are
		// passed to the config exactly as given.
		int items = parts.size();

		if (items<2)
		{
			clientError("DESTINATION_REMOVE request requires values of the form probe|hostname.", 55);
			configMsg(parameter,false);
			return;
		}

		String probe = (String)parts.elementAt(0);

		if (probe.equalsIgnoreCase("null"))
		{
			clientError("DESTINATION_REMOVE request - must specify the probe's dns name or ip address.",55);
			configMsg(parameter,false);
			return;
		}

		String destination = (String)parts.elementAt(1);

		if (destination.equalsIgnoreCase("null"))
		{
			clientError("DESTINATION_REMOVE request - must specify the destination's dns name or ip address.",55);
			configMsg(parameter,false);
			return;
		}

		// A negative result is a failure: -1 means the probe is unknown and -2 means the
		// destination is unknown. Any other negative value writes only the failing status, with no
		// ERROR element.
		int ret = config.deleteDestination(probe,destination);

		if (ret<0)
		{
			switch (ret)
			{
				case -1:
					clientError("DESTINATION_REMOVE request - did not find probe " + probe,55);
					break;
				case -2:
					clientError("DESTINATION_REMOVE request - did not find destination " + destination,55);
					break;
			}

			configMsg(parameter,false);
			return;

		}
		else
		{
			configMsg(parameter,true);
			return;
		}
	}

	/**
	 * process a probe add request
	 * @param parts the substrings from the request
	 * @param parameter the request string
	 */
	private void AddProbe(Vector parts, String parameter)
	{
		PDProbe probe = null;
		int items = parts.size();

		// Only an empty list fails here; field 0 is the probe name, 1 the tcp port and 2 the http
		// port.
		if (items<1)
		{
			clientError("PROBE_ADD request requires values of the form name[|tcp port|http port].",55);
			configMsg(parameter,false);
			return;
		}

		String probeIP = (String)parts.elementAt(0);

		if (probeIP.equalsIgnoreCase("null"))
		{
			clientError("PROBE_ADD request - must specify the probe's dns name or ip address.",55);
			configMsg(parameter,false);
			return;
		}
		else
		{
			try
			{
				// The name must resolve, as for destinations, but the probe keeps the name as
				// given.
				InetAddress.getByName(probeIP);
			} catch (UnknownHostException e)
			{
				clientError("PROBE_ADD request - Invalid probe name " + probeIP ,55);
				configMsg(parameter,false);
				return;
			}
		}

		probe = new PDProbe();
		probe.setHostName(probeIP);

		String temp;
		Object[] msgargs;
		MessageFormat form;


		if (items>1)
		{
			temp = (String)parts.elementAt(1);

			if (!temp.equalsIgnoreCase("null"))
			{
				try
				{
					// Parsing and setting in one step means a bad port aborts before the probe is
					// added; the port range is not checked here.
					probe.setTcpPort(Integer.parseInt(temp));

				} catch (NumberFormatException e)
				{
					msgargs = new Object[] {temp};
					form = new MessageFormat("PROBE_ADD request - tcp port is not a number: {0}");
					clientError(form.format(msgargs),55);
					configMsg(parameter,false);
					return;
				}
			}
		}

		if (items>2)
		{
			temp = (String)parts.elementAt(2);

			if (!temp.equalsIgnoreCase("null"))
			{
				try
				{
					probe.setHttpPort(Integer.parseInt(temp));

				} catch (NumberFormatException e)
				{
					msgargs = new Object[] {temp};
					form = new MessageFormat("PROBE_ADD request - http port is not a number: {0}");
					clientError(form.format(msgargs),55);
					configMsg(parameter,false);
					return;
				}
			}
		}

		// Runs only after the name and any ports are valid.
		config.addProbe(probe);
		configMsg(parameter,true);
		return;
	}


	/**
	 * process a destination request.
	 * @param parts the substrings from the request
	 * @param parameter the request sent
	 */
	private void DestinationRequest(Vector parts, String parameter)
	{
		// This report writes no CONFIGURATION_REQUEST element; its failures are ERROR elements
		// only, with code 55 for missing fields and 56 for a pair not in the config.
		int items = parts.size();
		Object[] msgargs;
		MessageFormat form;

		if (items<2)
		{
			clientError("destination request requires values of the form probe name|hostname (or ip address).  Where | is a separator (not the OR symbol)",55);
			return;
		}

		String probe = (String)parts.elementAt(0);

		if (probe.equalsIgnoreCase("null"))
		{
			clientError("destination request - must specify the probe's dns name or ip address.",55);
			return;
		}

		String destination = (String)parts.elementAt(1);

		if (destination.equalsIgnoreCase("null"))
		{
			clientError("destination request - must specify the destination's dns name or ip address.",55);
			return;
		}

		// we now have a probe and destination combo.  See if they are in our config

		PDProbe pdprobe = config.findProbe(probe);

		// Both probe and destination must already be in the configuration before any polling or
		// database work starts.
		if (pdprobe == null)
		{
			msgargs = new Object[] {probe};
			form = new MessageFormat("destination request - probe not found : {0}");
			clientError(form.format(msgargs),56);
			return;
		}

		PDDestination dest = pdprobe.findDestination(destination);

		if (dest == null)
		{
			msgargs = new Object[] {destination};
			form = new MessageFormat("destination request - destination not found : {0}");
			clientError(form.format(msgargs),56);
			return;
		}

		// we've got enough info.  write out the header for the response

		PDPathUtilization util = new PDPathUtilization(config,log,probe,destination);

		appendln("<PROBE>");
		appendln("<DNS>" + pdprobe.getHostName() + "</DNS>");
		appendln("<IP_OUT>" + pdprobe.getIpAddress() + "</IP_OUT>");
		appendln("</PROBE>");
		appendln("<DESTINATION name=\"" + destination + "\">");
		appendln("</DESTINATION>");
		appendln("<POLLING_FREQUENCY>" + dest.getFrequency() + "</POLLING_FREQUENCY>");
		appendln("<POLLS_ATTEMPTED>" + util.GetTotalPolls() + "</POLLS_ATTEMPTED>");
		appendln("<CURRENT>");

		// do timestamp/bucket work

		Calendar todaysDate = Calendar.getInstance(); // get a calendar object
		// Current time in whole seconds; it fills both timestamps of the current path and sets the
		// 24-hour log window.
		long unixtime = todaysDate.getTime().getTime() / 1000;
		int dow = todaysDate.get(Calendar.DAY_OF_WEEK);
		int hour = todaysDate.get(Calendar.HOUR_OF_DAY);
		// For example hours 0 and 1 give bucket 1, hour 13 gives 7 and hour 23 gives 12; together
		// with the day of week this picks the STATISTICS baseline row.
		int bucket = (hour/2) + 1;  // two-hour buckets, numbered from 1

		PDTrace trace = null;
		// we poll one time to see what the destination looks like

		PDProbeTalk talk = new PDProbeTalk(log,11,pdprobe,dest,"-q5");
		// The live poll uses the option string -q5; talk returns null when the probe cannot be
		// reached, and getErrorMsg then explains why.
		StringBuffer lastPoll = null;
		// This status is later written on every history path's hop 0. It stays NORMAL after a good
		// poll or a timed-out trace, stays CRITICAL when the probe is unreachable, and becomes
		// MAJOR on a parse failure.
		String status = "NORMAL";
		String first;
		String last;

		lastPoll = talk.talk();

		// Path id 1000 always marks the live result; its MATCHING element is left empty and
		// utilization is 0.
		if (lastPoll == null)
		{
			status = "CRITICAL";
			first = Long.toString(unixtime);
			last = Long.toString(unixtime);
			appendln("<PATH id=\"1000\" status=\"" + status + "\">");
			appendln("<FIRST_TIMESTAMP>" + first + "</FIRST_TIMESTAMP>");
			appendln("<LAST_TIMESTAMP>" + last + "</LAST_TIMESTAMP>");
			appendln("<MATCHING>");	// create empty tag
			appendln("</MATCHING>");
			appendln("<PERCENT_UTILIZATION>0</PERCENT_UTILIZATION>");
			appendln("<ERROR>ERROR:could not communicate with probe - " + talk.getErrorMsg() + "</ERROR>");
			appendln("</PATH>");
		}
		else
		{
			// A reply arrived but may still be missing or fail to parse, which is handled as a
			// fatal error for this poll.
			trace = talk.getTrace();
			// we've got something...pass it off to trace parsing routines

			if (trace == null || (trace != null && trace.getParseErrorCode()!=0))
			{
				// we have an error condition that is fatal
				status = "CRITICAL";
				first = Long.toString(unixtime);
				last = Long.toString(unixtime);
				appendln("<PATH id=\"1000\" status=\"" + status + "\">");
				appendln("<FIRST_TIMESTAMP>" + first + "</FIRST_TIMESTAMP>");
				appendln("<LAST_TIMESTAMP>" + last + "</LAST_TIMESTAMP>");
				appendln("<MATCHING>");	// create empty tag
				appendln("</MATCHING>");
				appendln("<PERCENT_UTILIZATION>0</PERCENT_UTILIZATION>");
				appendln("<ERROR>ERROR:bad response from probe : " + (trace != null ? trace.getParseErrorMsg() : null) + "</ERROR>");
				appendln("</PATH>");
				// Set after the CRITICAL element is written, so MAJOR only shows up on the history
				// hop 0 elements.
				status = "MAJOR";
			}
			else
			{
				// it was a parsed trace object
				if (trace.getLastTimedOut())
				{
					appendln("<PATH id=\"1000\" status=\"CRITICAL\">");
				}
				else
					appendln("<PATH id=\"1000\" status=\"" + status + "\">");

				// The current path has no history, so both timestamps are the moment of this
				// request.
				first = Long.toString(unixtime);
				last = Long.toString(unixtime);
				appendln("<FIRST_TIMESTAMP>" + first + "</FIRST_TIMESTAMP>");
				appendln("<LAST_TIMESTAMP>" + last + "</LAST_TIMESTAMP>");


				if (trace.getLastTimedOut())
				{
					appendln("<MATCHING>");	// create empty tag
					appendln("</MATCHING>");
					appendln("<PERCENT_UTILIZATION>0</PERCENT_UTILIZATION>");
					appendln("<ERROR>ERROR:destination not reached</ERROR>");
				}
				else
				{
					appendln("<MATCHING>");	// create the tag
					// Matches the live trace against known layer-3 paths, adds layer-2 data, and
					// returns -1 when no stored path matches, which leaves MATCHING empty and
					// utilization 0.
					PDPath m_path = new PDPath(config,log,pdprobe, dest,trace,todaysDate); // test the layer 3
					m_path.AddL2(); // test the L2
					int pathid = m_path.GetPathId();
					if (pathid != -1)
					{
						appendln(Integer.toString(pathid));
					}
					appendln("</MATCHING>");

					if (pathid != -1)
					{
						appendln("<PERCENT_UTILIZATION>");
						// The path id is mapped to its index in util; when the id is not there, a
						// 0 is written without a newline before the closing tag.
						int index = util.GetPathIndex(pathid);

						if (index != -1)
						{
							appendln(Float.toString(util.GetPathPercentUtilValue(index)));
						}
						else
						{
							append("0");
						}
						appendln("</PERCENT_UTILIZATION>");
					}
					else
					{
						appendln("<PERCENT_UTILIZATION>0</PERCENT_UTILIZATION>");
					}
				}
				// The parsed trace is embedded in the current path both when it timed out and when
				// it did not.
				appendln(trace.toXML().toString());
				appendln("</PATH>");
			}
		}

		appendln("</CURRENT>");
		appendln("<ALL_HISTORY>");


		try
		{

			// Four statements are needed because the L3 result set stays open while the
			// measurement, L2 and statistics queries run, and running a new query on a Statement
			// closes its previous ResultSet. The scrollable type is also what lets isLast work on
			// the L3 rows.
			Statement l2stmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Statement measurmentStmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Statement statStmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			Statement l3stmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			appendln("<PATH_COUNT>" + util.GetPathCount() + "</PATH_COUNT>");

			// The loop index i is also used as the index into util's value lists, so these ids
			// must be in the same order as util's other values.
			Vector pathids = util.GetPathIds();

			if (pathids != null)
			{

				Integer pathId = null;

				// walk thru and print them....

				// !!! path id 1000 is current, the rest are the history

				for (int i = 0; i < pathids.size(); i++)
				{
					pathId = (Integer) pathids.elementAt(i);

					appendln("<PATH id=\"" + pathId.intValue() + "\">");
					appendln("<FIRST_TIMESTAMP>" + util.GetPathFirstPollValue(i) + "</FIRST_TIMESTAMP>");
					appendln("<LAST_TIMESTAMP>" + util.GetPathLastPollValue(i) + "</LAST_TIMESTAMP>");
					appendln("<PERCENT_UTILIZATION>" + util.GetPathPercentUtilValue(i) + "</PERCENT_UTILIZATION>");
					appendln("<HOP_LIST>");


					// Hop 0 is built from the probe itself rather than from L3PATHS, so most of
					// its fields are written as NA.
					appendln("<HOP number=\"0\" device_type=" + "\"Host\"" + " status=\"" + status + "\">");
					appendln("<DNS>" + probe + "</DNS>");
					appendln("<IP_IN>NA</IP_IN>");
					appendln("<IP_OUT>" + pdprobe.getIpAddress() + "</IP_OUT>");
					appendln("<IN_ET_OBJ_ID>NA</IN_ET_OBJ_ID>");
					appendln("<OUT_ET_OBJ_ID>NA</OUT_ET_OBJ_ID>");
					appendln("<IN_NNM_OBJ_ID>NA</IN_NNM_OBJ_ID>");
					appendln("<OUT_NNM_OBJ_ID>NA</OUT_NNM_OBJ_ID>");
					appendln("<PARENT_OBJ_ID>NA</PARENT_OBJ_ID>");
					appendln("<DESCRIPTION>NA</DESCRIPTION>");
					appendln("<IS_OSPF>0</IS_OSPF>");
					appendln("<IS_BGP>0</IS_BGP>");
					appendln("<IS_HSRP>0</IS_HSRP>");
					appendln("<IS_MPLS>0</IS_MPLS>");
					appendln("<L2DEVICES>");


					// look up l2 information for probe
					ResultSet l2rs = l2stmt.executeQuery("SELECT * FROM L2DEVICES WHERE PATH_ID=" + pathId + " AND HOP=0 ORDER BY SEQUENCE ASC");

					while (l2rs.next())
					{
						appendln("<L2NODE>");
						appendln("<SEQUENCE>" + l2rs.getInt("SEQUENCE") + "</SEQUENCE>");
						appendln("<NNM_OBJ_ID>" + l2rs.getString("NNM_OBJ_ID") + "</NNM_OBJ_ID>");
						appendln("<ET_OBJ_ID>" + l2rs.getString("ET_OBJ_ID") + "</ET_OBJ_ID>");
						appendln("<PARENT_OBJ_ID>" + l2rs.getString("PARENT_OBJ_ID") + "</PARENT_OBJ_ID>");
						appendln("<NAME>" + l2rs.getString("NAME") + "</NAME>");
						appendln("<DESCRIPTION>" + l2rs.getString("DESCRIPTION") + "</DESCRIPTION>");
						appendln("<IP_ADDRESS>" + l2rs.getString("IP_ADDRESS") + "</IP_ADDRESS>");
						appendln("<INTERFACE_NAME>" + l2rs.getString("INTERFACE_NAME") + "</INTERFACE_NAME>");
						appendln("<BOARD_NUMBER>" + l2rs.getInt("BOARD") + "</BOARD_NUMBER>");
						appendln("<PORT_NUMBER>" + l2rs.getInt("PORT") + "</PORT_NUMBER>");
						appendln("<IS_ATM>" + l2rs.getInt("IS_ATM") + "</IS_ATM>");
						appendln("<IS_FRAMERELAY>" + l2rs.getInt("IS_FRAMERELAY") + "</IS_FRAMERELAY>");
						appendln("</L2NODE>");
					}

					appendln("</L2DEVICES>");
					appendln("</HOP>");

					// now for a path, continue the HOP_LIST
					// get the l3 and l2 information for it and create the information
					// including one ping measurement

					ResultSet l3rs = l3stmt.executeQuery("SELECT * FROM L3PATHS WHERE PATH_ID=" + pathId +
							" ORDER BY HOP ASC");

					// for each path, walk it down by hop

					while (l3rs.next())
					{
						String device_type;
						String l3status = "UNKNOWN";
						// get this host
						String host = l3rs.getString("IP_IN");

						// talk to it...and see it responds
						PDDestination l3dest = new PDDestination();
						l3dest.setHostName(host);
						PDProbeTalk l3talk = new PDProbeTalk(log,11,pdprobe, l3dest,"-I -f30 -n");

						if (l3talk.talk()!=null)
						{
							PDTrace l3trace = l3talk.getTrace();
							if (l3trace == null || (l3trace != null && l3trace.getParseErrorCode()!=0) || l3trace.getLastTimedOut())
								l3status = "CRITICAL";
							else
								l3status = "NORMAL";
						}


						int mhop = l3rs.getInt("HOP");

						// The last row, the highest hop, is labelled Unknown and every earlier hop
						// is labelled Router.
						if (l3rs.isLast())
						{
							device_type = "Unknown";
							appendln("<HOP number=\"" + mhop + "\" device_type=" + "\"" + device_type + "\"" + " status=\"" + l3status + "\">");
						}
						else
						{
							device_type = "Router";
							appendln("<HOP number=\"" + mhop + "\" device_type=" + "\"" + device_type + "\"" + " status=\"" + l3status + "\">");
						}

						// look up and write out the most recent ping measurement

						ResultSet pingrs = measurmentStmt.executeQuery("SELECT * FROM MEASUREMENTS" +
								" WHERE PATH_ID=" + pathId +
								" AND HOP=" + mhop +
								" ORDER BY TIMESTAMP DESC");
						// get the first one (may not be one)

						if (pingrs.next())
						{
							appendln("<PING_LIST>");

							appendln("<PING>" + pingrs.getDouble("VALUE") + "</PING>");

							appendln("</PING_LIST>");

						}

						// DNS and DESCRIPTION are escaped because they may hold text; the other
						// columns are written as stored.
						appendln("<DNS>" + PDConfig.escape(l3rs.getString("DNS")) +"</DNS>");
						appendln("<IP_IN>" + l3rs.getString("IP_IN")+ "</IP_IN>");
						appendln("<IP_OUT>" + l3rs.getString("IP_OUT") + "</IP_OUT>");
						appendln("<IN_ET_OBJ_ID>" + l3rs.getString("ET_OBJ_ID") + "</IN_ET_OBJ_ID>");
						appendln("<OUT_ET_OBJ_ID>" + l3rs.getString("OUT_ET_OBJ_ID") + "</OUT_ET_OBJ_ID>");
						appendln("<IN_NNM_OBJ_ID>" + l3rs.getString("NNM_OBJ_ID") + "</IN_NNM_OBJ_ID>");
						appendln("<OUT_NNM_OBJ_ID>" + l3rs.getString("OUT_NNM_OBJ_ID") + "</OUT_NNM_OBJ_ID>");
						appendln("<PARENT_OBJ_ID>" + l3rs.getString("PARENT_OBJ_ID") + "</PARENT_OBJ_ID>");
						appendln("<DESCRIPTION>" + PDConfig.escape(l3rs.getString("DESCRIPTION")) + "</DESCRIPTION>");
						appendln("<IS_OSPF>" + l3rs.getInt("IS_OSPF") + "</IS_OSPF>");
						appendln("<IS_BGP>" + l3rs.getInt("IS_BGP") + "</IS_BGP>");
						appendln("<IS_HSRP>" + l3rs.getInt("IS_HSRP") + "</IS_HSRP>");
						appendln("<IS_MPLS>" + l3rs.getInt("IS_MPLS") + "</IS_MPLS>");
						appendln("<L2DEVICES>");

						l2rs = l2stmt.executeQuery("SELECT * FROM L2DEVICES WHERE PATH_ID=" + pathId +
								" AND HOP=" + mhop + " ORDER BY SEQUENCE ASC");

						while (l2rs.next())
						{
							appendln("<L2NODE>");
							appendln("<SEQUENCE>" + l2rs.getInt("SEQUENCE") + "</SEQUENCE>");
							appendln("<NNM_OBJ_ID>" + l2rs.getString("NNM_OBJ_ID") + "</NNM_OBJ_ID>");
							appendln("<ET_OBJ_ID>" + l2rs.getString("ET_OBJ_ID") + "</ET_OBJ_ID>");
							appendln("<PARENT_OBJ_ID>" + l2rs.getString("PARENT_OBJ_ID") + "</PARENT_OBJ_ID>");
							appendln("<NAME>" + l2rs.getString("NAME") + "</NAME>");
							appendln("<DESCRIPTION>" + l2rs.getString("DESCRIPTION") + "</DESCRIPTION>");
							appendln("<IP_ADDRESS>" + l2rs.getString("IP_ADDRESS") + "</IP_ADDRESS>");
							appendln("<INTERFACE_NAME>" + l2rs.getString("INTERFACE_NAME") + "</INTERFACE_NAME>");
							appendln("<BOARD_NUMBER>" + l2rs.getInt("BOARD") + "</BOARD_NUMBER>");
							appendln("<PORT_NUMBER>" + l2rs.getInt("PORT") + "</PORT_NUMBER>");
							appendln("<IS_ATM>" + l2rs.getInt("IS_ATM") + "</IS_ATM>");
							appendln("<IS_FRAMERELAY>" + l2rs.getInt("IS_FRAMERELAY") + "</IS_FRAMERELAY>");
							appendln("</L2NODE>");
						}

						appendln("</L2DEVICES>");


						// write out the basline data

						appendln("<BASELINE>");

						// The baseline is keyed by path, hop, day of week and the two-hour bucket
						// of the current time, so it reflects the same time slot on the same
						// weekday.
						ResultSet baseRs = statStmt.executeQuery("SELECT * FROM STATISTICS WHERE PATH_ID=" + pathId +
								" AND HOP=" + mhop +
								" AND DOW=" + dow +
								" AND BUCKET=" + bucket);

						if (baseRs.next())
						{
							appendln("<MIN>" + baseRs.getDouble("MINVALUE") + "</MIN>");
							appendln("<MAX>" + baseRs.getDouble("MAXVALUE") + "</MAX>");
							appendln("<MEAN>" + baseRs.getDouble("MEANVALUE") + "</MEAN>");
							// Written as an upper bound, the mean plus three deviations; for
							// example a mean of 20.0 and a deviation of 2.5 give 27.5.
							double deviation = baseRs.getDouble("MEANVALUE") +  3.0 * baseRs.getDouble("DEVIATIONVALUE");
							appendln("<DEVIATION>" + deviation + "</DEVIATION>");
						}

						appendln("</BASELINE>");

						appendln("</HOP>");
					} // for each physical hop

					appendln("</HOP_LIST>");
					appendln("</PATH>");

				} // for each path
			} // if any paths

			l2stmt.close();
			measurmentStmt.close();
			statStmt.close();
			l3stmt.close();
		}
		catch (Exception e)
		{
			// Any exception here is logged and a database restart is requested. ALL_HISTORY is
			// still closed below, so the reply keeps its structure even if it holds only part of
			// the history.
			log.stackTraceAlways(e);
			PDCentral.DBRestart("(PDClientHandler) : " + e.getMessage());
		}

		appendln("</ALL_HISTORY>");

		try
		{

			// Probe and destination are bound as parameters instead of being joined into the SQL
			// text.
			PreparedStatement logs = dbConn.prepareStatement("SELECT * FROM LOG WHERE PROBE=?" +
					" AND DESTINATION=?" +
					" AND TIMESTAMP > ?",
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			logs.setString(1, probe);
			logs.setString(2, destination);
			// The LOG timestamps are in milliseconds, so the one-day window is converted; for
			// example unixtime 1000000 gives (1000000-86400)*1000 = 913600000.
			logs.setLong(3, (unixtime-86400)*1000);

			ResultSet lrs = logs.executeQuery();

			boolean found = false;

			while (lrs.next())
			{
				// The list element is opened only when the first row arrives, so when there are no
				// log rows no list element is written.
				if (!found)
				{
					found = true;
					appendln("<ERRORS_AND_WARNINGS_LIST>");
				}

				// Only the message text is escaped; the date and type columns are written as
				// stored.
				appendln("<ERROR_OR_WARNING>" + lrs.getString("READABLE_DATE") + " - " + lrs.getString("TYPE") +
						" - " + PDConfig.escape(lrs.getString("MESSAGE")) + "</ERROR_OR_WARNING>");
			}

			if (found)
				appendln("</ERRORS_AND_WARNINGS_LIST>");

			logs.close();


		} catch (Exception e)
		{
			log.stackTraceAlways(e);
			PDCentral.DBRestart("(PDClientHandler) : " + e.getMessage());
		}
	}

	/**
	 * Method to handle the client request.
	 * @return the response (or null if it is an exit request).
	 */
	public StringBuffer handle()
	{

		// get the config class instance...
		config = PDCentral.getConfig();
		// A new 128 KiB buffer is made for each call, and the caller gets that buffer as the
		// reply.
		outBuffer = new StringBuffer(1024 * 128);

		writeHeader();

		if (args!=null)
		{
			// The whole request must equal exit, in any case. Creating the exit file is the
			// shutdown signal; the method returns null and no reply is sent.
			if (args.equalsIgnoreCase("exit"))
			{
				// the exit key turns off PD
				File exit = new File(config.getExitFile());
				try
				{
					exit.createNewFile();
				} catch (IOException e)
				{
					// we're going to shutdown...the error is unimportant
				}
				return null;
			}

			// there is an argument

			StringTokenizer st = new StringTokenizer(args,"&"); // split it by ampersand
			String parameter;

			while (st.hasMoreTokens())
			{
				// Lets other threads run between parameters, since a destination report can take a
				// long time.
				Thread.yield();
				try
				{
					parameter = st.nextToken();	// we have a parameter=value pair
				} catch (NoSuchElementException e)
				{
					break; // we're done!
				}

				// rebuild this up so we can drop it in an xml message if necessary
				if (escapedArgs==null)
				{
					// Adds the current parameter to the accumulated string.
					escapedArgs = parameter;
				}
				else
				{
					escapedArgs = escapedArgs + "&amp;" + parameter;
				}

				// Only the first two tokens are used, so a=b=c gives the value b. A missing value,
				// as in a or =x, where the tokenizer skips the leading '=', throws and is reported
				// as error 51.
				StringTokenizer st2 = new StringTokenizer(parameter,"=");

				try
				{
					String key = st2.nextToken();	// the key
					String value = st2.nextToken(); // the value associated with the key

					// Keys are matched case-insensitively; a key that is handled continues with
					// the next parameter, even when its handler reported a failure.
					if (key.equalsIgnoreCase("destination"))
					{
						Vector parts = PDCentral.bustUpString(value,"|");
						DestinationRequest(parts,key);
						continue;
					}

					if (key.equalsIgnoreCase("PROBE_ADD"))
					{
						Vector parts = PDCentral.bustUpString(value,"|");
						AddProbe(parts,key);
						continue;
					}

					if (key.equalsIgnoreCase("PROBE_REMOVE"))
					{
						// The value is the probe name exactly as given, and Success is written
						// without reading any result from deleteProbe.
						config.deleteProbe(value);
						configMsg(key,true);
						continue;
					}

					if (key.equalsIgnoreCase("DESTINATION_ADD"))
					{
						Vector parts = PDCentral.bustUpString(value,"|");
						AddDestination(parts,key);
						continue;
					}

					if (key.equalsIgnoreCase("DESTINATION_REMOVE"))
					{
						Vector parts = PDCentral.bustUpString(value,"|");
						RemoveDestination(parts,key);
						continue;
					}

					if (key.equalsIgnoreCase("configuration_get"))
					{
						StringBuffer tempoutput = config.readFile();
						if (tempoutput!=null)
						{
							// Skips past the first ?> and one more character so the config file's
							// own XML declaration does not end up nested inside PD.
							appendln(tempoutput.substring(tempoutput.indexOf("?>") + 3));
						}
						else
						{
							clientError("Could not read the config file.",55);
						}
						continue;
					}

					if (key.equalsIgnoreCase("subscribe"))
					{
						if (commType==11)
						{
							// Ends all parameter processing, so nothing after a refused subscribe
							// is handled.
							clientError("Cannot subscribe via HTTP, only TCP",54);
							break;
						}

						if (value.equalsIgnoreCase("events"))
						{
							// ok add the client socket to the vector
							PDListeners.add(clientSocket,1);
							closeClient = false; // keep the socket open...
							break;
						}

						if (value.equalsIgnoreCase("performance"))
						{
							PDListeners.add(clientSocket,2);
							closeClient = false; // keep the socket open...
							break;
						}

						if (value.equalsIgnoreCase("all"))
						{
							PDListeners.add(clientSocket,3);
							closeClient = false; // keep the socket open...
							break;
						}

						// An unknown subscribe value is skipped silently with no error, and
						// processing goes on.
						continue; // unrecognized
					}

					// Reached only for unknown keys; after error 52 the break below stops the
					// loop, so later parameters are ignored.
					Object[] msgargs = new Object[] {parameter};
					MessageFormat form = new MessageFormat("argument is not recognized : {0}");
					clientError(form.format(msgargs),52);
				}
				catch (NoSuchElementException e)
				{
					// ? some parameter does not have a value
					Object[] msgargs = new Object[] {parameter};
					MessageFormat form = new MessageFormat("argument is not in the key=value format : {0}");
					clientError(form.format(msgargs),51);
				}

				// stop processing after an error
				break;

			} // for each parameter
		}
		else
		{
			// A null request string from the query-string constructor lands here.
			clientError("Empty request???",50);
		}

		appendln("</PD>");
		// Allows the same instance to write a fresh header on a later handle call.
		headerDone = false;		// reset it for the next cycle.

		// The whole reply is logged at debug level, which can be large for a destination report.
		log.debug("(PDClientHandler) response " + outBuffer.toString());

		return outBuffer;
	}

	/**
	 * return if we need to close the client side socket or not
	 * @return yes or no
	 */
	public boolean getCloseClient()
	{
		// for subscrition requests, we do not close the socket down
		return closeClient;
	}

}
