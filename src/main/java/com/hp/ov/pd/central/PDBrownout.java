/*
 * Runs as a thread that checks whether a suspected slowdown on a probe-to-destination path
 * persists and, if so, reports where along the path it appears. run first takes
 * config.getNumSamples() fresh traces one minute apart and counts those whose final hop answered
 * slower than limit. If that count exceeds config.getBadSamples(), it walks the hops of firstTrace
 * and compares each hop's time with the STATISTICS row for the same path, hop, weekday of
 * firstTimestamp and bucket. It sends a PDEvent and writes a log row through the shared database
 * connection, or otherwise clears the destination's brownout flag.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;
import com.hp.ov.pd.netpath.NPProbe;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Vector;

/******************************************************

    Companion thread for PDDestination.  It resamples the path
    to the destination and, if it is still slow, uses the per-hop
    statistics of the first trace to try to isolate where in the
    network there is some slowness.

******************************************************/
public class PDBrownout extends Thread
  {
  private ZLogging      log          = null;
  private PDConfig      config       = null;
  private PDProbe       probe        = null;
  private PDDestination dest         = null;
  private PDTrace       trace        = null;
  private PDTrace       firstTrace   = null;
  /**
   * Only its day of week is used, to pick which stored statistics apply to firstTrace.
   */
  private Calendar      firstTimestamp = null;
  private int           bucket       = 0;
  private int           pathID       = 0;
  /**
   * Time threshold that the final hop of each resample must exceed for that sample to count as
   * slow.
   */
  private double        limit        = 0;

  public PDBrownout(double limit,
                    PDConfig      config,
                    ZLogging log,
                    PDProbe      probe,
                    PDDestination dest,
                    PDTrace      firstTrace,
                    Calendar      firstTimestamp,
                    int           bucket,
                    int           pathID)
    {
    this.limit   = limit;
    this.config  = config;
    this.log     = log;
    this.probe   = probe;
    this.dest    = dest;
    this.firstTrace = firstTrace;
    this.firstTimestamp = firstTimestamp;
    this.bucket  = bucket;
    this.pathID  = pathID;
    }


  public void run()
    {
PDProbeTalk     talk = null;
StringBuffer    talkResponse = null;
Vector          hops  = null;
Vector          hops2 = null;
PDTraceHop      thisHop = null;
PDTraceHop      thatHop = null;
PDTraceHop      otherHop = null;
ResultSet       rs = null;
double          meanValue = 0;
double          deviationValue = 0;
double          value = 0;
String          message = null;
String          thisHopIP = null;
String          thisHopDNS = null;
String          thatHopIP = null;
String          thatHopDNS = null;
int             badSamples = 0;
Connection      con = null;
Statement       stmt = null;



    for (int i=0; i<config.getNumSamples(); i++)
      {
      talk = new PDProbeTalk(log, 11,
                             probe, dest, "-I -f30 -n");
      talkResponse = talk.talk();

      if (talkResponse != null)
        {
        trace = new PDTrace(talkResponse, probe, dest);
        hops = trace.getHops();
        // The last hop stands for the whole path; a sample counts only if the trace did not end in
        // a timeout and that hop's time is over limit.
        thisHop = (PDTraceHop)hops.elementAt(hops.size()-1);
        if ( !trace.getLastTimedOut() && 
             (thisHop.getFirstHopTime() > limit) )
          badSamples++;
        }

      // Sleeps after every sample, including the last, so the sampling phase takes about
      // getNumSamples() minutes.
      NPProbe.mySleep(60000L);
      }
 
    // Strictly greater: with getBadSamples() of 3, at least 4 slow samples are needed to report a
    // brownout.
    if (badSamples > config.getBadSamples())
      {

      con = PDCentral.getDbConnection();
      try
        {
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                   ResultSet.CONCUR_READ_ONLY);
        otherHop = null;
        hops2 = firstTrace.getHops();
        // Starts at index 1, so the element at index 0 is never compared with the statistics.
        for (int h=1; h<hops2.size(); h++)
          {
          thisHop = (PDTraceHop)hops2.elementAt(h);

          rs = stmt.executeQuery("SELECT * FROM STATISTICS " +
                                 "WHERE PATH_ID=" + pathID +
                                 " AND HOP=" + thisHop.getHopNumber() +
                                 " AND DOW=" + firstTimestamp.get(Calendar.DAY_OF_WEEK) +
                                 " AND BUCKET=" + bucket);
          if (rs.next())
            {
            meanValue = rs.getDouble("MEANVALUE");
            deviationValue = rs.getDouble("DEVIATIONVALUE");
            // Norm is mean plus a configured number of deviations; for example, mean 20, deviation
            // 5 and getNumDeviations() 2 give 30, so a hop time of 35 is flagged.
            value = meanValue + (config.getNumDeviations()*deviationValue);

            if (thisHop.getFirstHopTime() > value)
              {
              // For the first compared hop there is no earlier hop in the list, so the probe's
              // host name stands for both the IP and DNS name of the segment start.
              if (h==1)
                {
                thisHopIP  = probe.getHostName();
                thisHopDNS = probe.getHostName();
                thatHopIP  = thisHop.getIpIn();
                thatHopDNS = thisHop.getDns();
                }
              else
                {
                otherHop = (PDTraceHop)hops2.elementAt(h-1);
                thisHopIP  = otherHop.getIpIn();
                thisHopDNS = otherHop.getDns();
                thatHopIP  = thisHop.getIpIn();
                thatHopDNS = thisHop.getDns();
                }
              // Only the first hop over its norm is reported; later hops are not checked.
              break;
              }
            }
          else
            {
            log.warning("(PDBrownout) no stats for path ??? " + pathID +
                        ", hop = " + thisHop.getHopNumber() +
                        ", dow = " + firstTimestamp.get(Calendar.DAY_OF_WEEK) +
                        ", buckt = " + bucket);
            }
          }
        stmt.close();
        }
      catch (Exception e)
        {
        // Any failure during the lookup goes to DBRestart, and the hop fields may stay null, which
        // the fallback below then handles.
        PDCentral.DBRestart("(PDBrownout) : " + e.getMessage());
        }

      // When no hop exceeded its norm or the lookup failed, the slowdown is attributed to the
      // segment between the last two hops of firstTrace.
      if ((thisHopIP==null) || (thisHopDNS==null) || (thatHopIP==null) || (thatHopDNS==null))
        {
        hops = firstTrace.getHops();
        thatHop = (PDTraceHop)hops.elementAt(hops.size()-1);
        thatHopIP = thatHop.getIpIn();
        thatHopDNS = thatHop.getDns();
        thisHop = (PDTraceHop)hops.elementAt(hops.size()-2);
        thisHopIP  = thisHop.getIpIn();
        thisHopDNS = thisHop.getDns();
        }
          
      message = "Brownout for path from probe " + probe.getHostName() + 
                " to destination " + dest.getHostName() + "." +
                "  Slowdown occurring between " + 
                thisHopIP + ":" + thisHopDNS + 
                " and " +
                thatHopIP + ":" + thatHopDNS;
      PDEvent e = new PDEvent(60000503,
                            "Brownout is occurring on path to destination",
                            message);
      e.addVarbind("Message", message);
      e.addVarbind("Probe", probe.getHostName());
      e.addVarbind("Destination", dest.getHostName());
      e.addVarbind("thisHopIp", thisHopIP);
      e.addVarbind("thisHopDns", thisHopDNS);
      e.addVarbind("thatHopIp", thatHopIP);
      e.addVarbind("thatHopDns", thatHopDNS);
      e.send();
      e = null;

      // Add this message to our log.
      PDLog dbLog = new PDLog(config, log, con);
      try {
         dbLog.insert("INFO", 60000503, message,
                      probe.getHostName(), dest.getHostName());
      }
      catch (SQLException dbe) {
        PDCentral.DBRestart("(PDBrownout) : " + dbe.getMessage());
      }
      dbLog = null;
      }

    else
      { // this destination is ok again.
      // Reached when too few resamples were slow, so the flag is cleared without sending an event.
      dest.setBrownout(false);
      } 
    }
  }
