package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;
import com.hp.ov.pd.netpath.NPProbe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

/**
* The PDProbeRequest class is a
* thread class which implements the actual trace
* request that takes place for
* a single destination.  This object uses the
* PDProbeTalk object to connect to the probe.
* The PDTrace and PDPath objects are used to
* form and aggregate traces into paths.
*
* @see     Thread
* @see     PDProbeTalk
* @see     PDTrace
* @see     PDPath
*
*/
public class PDProbeRequest extends Thread {

 private ZLogging             log;
 private PDProbe              probe;
 private PDDestination        dest;
 private PDTrace              trace;
 private PDConfig             config;
 private String               probeName;
 private String               destName;
 private Connection           dbConn;
 private Calendar             timestamp;
 private long                 milliseconds;
 //=================================================
 // constructor
 //=================================================
 /**
 * Constructor.  Upon invocation, takes in
 * references to probe and destination
 * objects.
 *
 * @param	config	Reference to config file object
 * @param	l		Reference to logging object
 * @param	probe	Reference to probe object
 * @param	dest	Reference to destination object
 * @see		PDProbe
 */
 public PDProbeRequest(PDConfig config, ZLogging l, PDProbe probe, PDDestination dest) {
  this.config      = config;
  log              = l;
  this.probe       = probe;
  this.dest        = dest;
 }
 //=================================================
 // private helper function
 //=================================================
 /**
  * Writes the given talk error, or else the
  * errors of the current trace, to the LOG table.
  *
  */
 private void LogError(int errCode, String errMsg) {
  // Relies on dbConn, probeName and destName, and on trace when there is no talk error, all set in
  // run().
  PDLog logEntry = new PDLog(config, log, dbConn);
  int result = 0;
  int i = 0;
  if ((errCode != 0) && (errMsg != null)) {
   try {
    result = logEntry.insert("ERROR", errCode, errMsg, probeName, destName);
    if (result == -1) {
     log.warning("(PDProbeRequest) db insert error for LOG");
    }
   } catch (Exception e) {
    log.stackTrace(e);
    PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
   }
  } else {
   // A parse error replaces the error lists: only it is logged, as one ERROR row.
   int traceErrCode = trace.getParseErrorCode();
   if (traceErrCode == 0) {
    Vector traceErrCodes = trace.getErrorCodes();
    Vector traceErrTypes = trace.getErrorTypes();
    Vector traceErrMessages = trace.getErrorMessages();
    try {
     int icode = 0;
     String sType = null;
     String sMessage = null;
     // The code, type and message vectors are parallel; one index gives one error.
     for (i = 0; i < traceErrCodes.size(); i++) {
      icode = ((Integer)traceErrCodes.elementAt(i)).intValue();
      sType = (String)traceErrTypes.elementAt(i);
      sMessage = (String)traceErrMessages.elementAt(i);
      // Code 20 is never written to LOG. Both checks are independent, so a code 21 is logged and
      // also raised as an event.
      if (icode != 20) {
       result = logEntry.insert(sType, icode, sMessage, probeName, destName);
       if (result == -1) {
        log.warning("(PDProbeRequest) db insert error for LOG");
        // A failed insert stops the loop, so later errors are skipped, including any code 21
        // event.
        break;
       }
      }
      if (icode == 21) {
       String message = sMessage + " : occurred between probe "+probeName+" and destination "+destName;
       PDEvent event = new PDEvent(60000504, "Trace error", message);
       event.addVarbind("Message", message);
       event.addVarbind("Probe", probeName);
       event.addVarbind("Destination", destName);
       event.addVarbind("State", "Trace Error");
       event.send();
       event = null;
      }
     }
    } catch (Exception e) {
     log.stackTrace(e);
     PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
    }
   } else {
    try {
     result = logEntry.insert("ERROR", traceErrCode, trace.getParseErrorMsg(), probeName, destName);
     if (result == -1) {
      log.warning("(PDProbeRequest) db insert error for LOG");
     }
    } catch (Exception e) {
     log.stackTrace(e);
     PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
    }
    return;
   }
  }
 }
 //=================================================
 // private helper function
 //=================================================
 /**
  * Updates the reachability of the destination.
  * After a trace error the destination is traced
  * again; if that also fails, it is marked
  * unreachable and an event naming the expected
  * next hops is sent.  Without an error, a
  * destination marked unreachable is marked
  * reachable again.
  *
  * @param	errorFound Has a trace error occurred this poll.
  */
 private void blackout(boolean errorFound) {
  ResultSet status = null;
  PDProbeTalk newTalk;
  PDTrace newTrace;
  int pathId;
  boolean unreachable = true;
  boolean entryFound = false;
  PreparedStatement stmt = null;
  int nextHop = -10;
  Vector pathIds = null;
  Vector hopDns = null;
  Vector hopIps = null;
  String ip = null;
  Vector hops = null;
  // After an error, the destination is traced again after ten seconds with its own option string.
  // Only a failed retrace marks it unreachable, and a null reply from the retrace leaves the
  // status as it is.
  if (errorFound) {
   NPProbe.mySleep(10000L);
   newTalk = new PDProbeTalk(log, 11, probe, dest, "-I -f30 -n");
   if (newTalk.talk() != null) {
    newTrace = newTalk.getTrace();
   } else {
    return;
   }
   // Failure is no trace, a parse error, or a last hop that timed out.
   if ((newTrace == null) || (newTrace.getParseErrorCode() != 0) || (newTrace.getLastTimedOut() == true)) {
    try {
     PreparedStatement query = dbConn.prepareStatement("SELECT * FROM DESTINATION_STATUS WHERE PROBE=? AND DESTINATION=?",
                                     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
     query.setString(1, probeName);
     query.setString(2, destName);
     status = query.executeQuery();
     // unreachable stays true when there is no row or REACHABLE is nonzero, so the event fires
     // only on the change to unreachable.
     if (status.next()) {
      entryFound = true;
      // already marked unreachable, nothing to report
      if (status.getInt("REACHABLE") == 0) {
       unreachable = false;
      }
     }
     query.close();
     if (unreachable == true) {
      if (entryFound == true) {
       //update the unreachable bit....
       stmt = dbConn.prepareStatement("UPDATE DESTINATION_STATUS SET REACHABLE=0 WHERE PROBE=? AND DESTINATION=?");
       stmt.setString(1, probeName);
       stmt.setString(2, destName);
       stmt.executeUpdate();
       stmt.close();
      } else {
       // Values are bound by position: probe, destination, reachable flag.
       stmt = dbConn.prepareStatement("INSERT INTO DESTINATION_STATUS VALUES (?,?,0)");
       stmt.setString(1, probeName);
       stmt.setString(2, destName);
       stmt.executeUpdate();
       stmt.close();
      }
      // Committed before the next-hop search, so the status change stands even if that search
      // fails.
      dbConn.commit();
      //now figure out what the next expected hop should be...
      //go through each path, and find out where the packet died...
      nextHop = trace.lastGoodHop();
      //no hop answered at all
      if (nextHop == -1) {
       // No hop answered, so the expected next hop of each known path is its hop 1.
       try {
        /// get all pathids for this probe/dest pair
        query = dbConn.prepareStatement("SELECT PATH_ID FROM PATH_IDS WHERE PROBE=? AND DESTINATION=?",
                                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        query.setString(1, probeName);
        query.setString(2, destName);
        ResultSet paths = query.executeQuery();
        Statement query1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet firstHop = null;
        // pick out the first hop for each path, and include in our query results
        while (paths.next()) {
         pathId = paths.getInt("PATH_ID");
         firstHop = query1.executeQuery("SELECT * FROM L3PATHS WHERE PATH_ID="+pathId+" AND HOP=1");
         // Paths without a hop-1 row in L3PATHS are left out.
         if (firstHop.next()) {
          // pathIds, hopIps and hopDns grow together and stay parallel; they stay null when no
          // path qualifies.
          if (pathIds == null) {
           pathIds = new Vector(1);
          }
          pathIds.add(new Integer(pathId));
          ip = firstHop.getString("IP_IN");
          if (hopIps == null) {
           hopIps = new Vector(1);
          }
          hopIps.add(ip);
          String dns = firstHop.getString("DNS");
          if (hopDns == null) {
           hopDns = new Vector(1);
          }
          hopDns.add(dns);
         }
        }
        query.close();
        query1.close();
       } catch (Exception e) {
        log.stackTrace(e);
        PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
       }
      }
      else {
       //the first "nextHop" hops of a historical path have to match
       //this trace; the hop after them is the expected next hop
       try {
        // get all the pathids for this probe/dest pair
        query = dbConn.prepareStatement("SELECT PATH_ID FROM PATH_IDS WHERE PROBE=? AND DESTINATION=?",
                                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        query.setString(1, probeName);
        query.setString(2, destName);
        ResultSet paths = query.executeQuery();
        Statement query1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        //hops MUST start at 1, 0 is an illegal value
        int index = 1;
        ResultSet hops2 = null;
        //whether the path matched the trace up to the last good hop
        boolean allMatch = false;
        hops = trace.getHops();
        while (paths.next()) {
         allMatch = true;
         pathId = paths.getInt("PATH_ID");
         hops2 = query1.executeQuery("SELECT * FROM L3PATHS WHERE PATH_ID="+pathId+" ORDER BY HOP ASC");
         // Rows are consumed by position, not by HOP value, so they must run from 1 without gaps.
         // For nextHop 3, path hops 1 to 3 are compared with trace hops 1 to 3, and path hop 4
         // becomes the expected next hop.
         for (index = 1; index <= nextHop; index ++) {
          //looks like we ran out of hops, break from for loop
          if (hops2.next() == false) {
           // A path shorter than the matched part of the trace cannot match.
           allMatch = false;
           break;
          } else {
           //bad, not a match
           ip = ((PDTraceHop)hops.elementAt(index)).getIpIn();
           if (hops2.getString("IP_IN").equals(ip) == false) {
            allMatch = false;
            break;
           }
           //still a match, go for another loop
          }
         }
         if (allMatch) {
          //looks like we have a match, be ready on the NEXT hop, in case it dies too!
          if (hops2.next()) {
           if (pathIds == null) {
            pathIds = new Vector(1);
           }
           pathIds.add(new Integer(pathId));
           ip = hops2.getString("IP_IN");
           if (hopIps == null) {
            hopIps = new Vector(1);
           }
           hopIps.add(ip);
           String dns = hops2.getString("DNS");
           if (hopDns == null) {
            hopDns = new Vector(1);
           }
           hopDns.add(dns);
          }
         }
        }
        query.close();
        query1.close();
       } catch (Exception e) {
        log.stackTrace(e);
        PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
       }
      }
      // Entries are joined by ";", e.g. "Path Id 4, dns a, ip b;Path Id 9, dns c, ip d".
      String hopString = "";
      if (hopIps != null) {
       int x = 0;
       Integer pathIdx = null;
       String dnsString = null;
       String ipString = null;
       for (x = 0; x < pathIds.size(); x++) {
        if (x > 0) {
         hopString = hopString + ";";
        }
        pathIdx = (Integer)pathIds.elementAt(x);
        dnsString = (String)hopDns.elementAt(x);
        ipString = (String)hopIps.elementAt(x);
        hopString = hopString + "Path Id " + pathIdx + ", dns " + dnsString + ", ip " + ipString;
       }
      } else {
       hopString = hopString + "unable to find next hop (no matching historical paths).";
      }
      String message = "Destination "+destName+" is unreachable from probe "+probeName+". "+
                " Expected next hop(s) is "+hopString;
      PDEvent event = new PDEvent(60000502, "Destination Unreachable", message);
      event.addVarbind("Message", message);
      event.addVarbind("Probe", probeName);
      event.addVarbind("Destination", destName);
      event.addVarbind("State", "Unreachable");
      event.send();
      event = null;
      PDLog logEntry = new PDLog(config, log, dbConn);
      // Only a SQLException is handled here; other failures reach the outer catch, which also
      // restarts the database.
      try {
       logEntry.insert("INFO", 60000502, message, probeName, destName);
      } catch (SQLException e) {
       log.stackTrace(e);
       PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
      }
      logEntry = null;
     }
    } catch (Exception e) {
     e.printStackTrace();
     log.stackTrace(e);
     PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
    }
   }
  } else {
   // After a successful poll, only a stored REACHABLE=0 row is flipped and reported; no row is
   // created for a destination that was never unreachable.
   PreparedStatement query = null;
   try {
    query = dbConn.prepareStatement("SELECT * FROM DESTINATION_STATUS WHERE PROBE=? AND DESTINATION=?",
                                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    query.setString(1, probeName);
    query.setString(2, destName);
    status = query.executeQuery();
    if (status.next()) {
     if (status.getInt("REACHABLE") == 0) {
      stmt = dbConn.prepareStatement("UPDATE DESTINATION_STATUS SET REACHABLE=1 WHERE PROBE=? AND DESTINATION=?");
      stmt.setString(1, probeName);
      stmt.setString(2, destName);
      stmt.executeUpdate();
      stmt.close();
      dbConn.commit();
      String message = "Destination "+destName+" is now reachable from probe "+probeName;
      PDEvent event = new PDEvent(60000501, "Destination Reachable", message);
      event.addVarbind("Message", message);
      event.addVarbind("Probe", probeName);
      event.addVarbind("Destination", destName);
      event.addVarbind("State", "Reachable");
      event.send();
      event = null;
      PDLog logEntry = new PDLog(config, log, dbConn);
      try {
       logEntry.insert("INFO", 60000501, message, probeName, destName);
      } catch (SQLException e) {
       log.stackTrace(e);
       PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
      }
      logEntry = null;
     }
    }
    query.close();
   } catch (Exception e) {
    log.stackTrace(e);
    PDCentral.DBRestart("(PDProbeRequest) : "+e.getMessage());
   }
  }
 }
 //=================================================
 // run method
 //=================================================
 /**
 * This is the thread's run method.  All
 * poll request/response processing happens
 * here.
 *
 * @see     PDPath
 * @see     PDTrace
 * @see     PDProbeTalk
 */
 public void run() {
  PDPath path = null;
  StringBuffer reply = null;
  // Taken before the probe talk, so the path is stamped with the poll's start time.
  timestamp = Calendar.getInstance();
  milliseconds = timestamp.getTime().getTime();
  probeName = probe.getHostName();
  destName = dest.getHostName();
  log.debug("(PDProbeRequest) starting for dest "+destName);
  dbConn = PDCentral.getDbConnection();
  // whether a trace error occurred, set to true on trace errors
  boolean errorFound = false;
  PDProbeTalk clientTalk = new PDProbeTalk(log, 11, probe, dest);
  reply = clientTalk.talk();
  // we got a reply
  if (reply != null) {
   log.debug("(PDProbeRequest) response for dest "+destName+reply.toString());
   trace = clientTalk.getTrace();
   // trace was successful (no parse error, no error codes)
   if ((trace.getParseErrorCode() == 0) && (trace.getErrorCodes() == null)) {
    log.debug("(PDProbeRequest) creating path for dest "+destName);
    path = new PDPath(config, log, probe, dest, trace, timestamp);
    path.AddTrace();
   } else {
    log.debug("(PDProbeRequest) trace error for dest "+destName+" "+trace.getParseErrorMsg());
    LogError(0, null);
    if ((trace.getErrorCodes() != null) || (trace.getParseErrorCode() != 0)) {
     errorFound = true;
    }
   }
   // Runs after every reply, so it both detects loss and restores reachability.
   blackout(errorFound);
  } else {
   log.debug("(PDProbeRequest) talk response null for dest "+destName);
   // With no reply, the talk error is logged and reachability is left unchanged.
   LogError(clientTalk.getErrorCode(), clientTalk.getErrorMsg());
  }
 }
}
