/*
 * Computes poll statistics for one probe/destination pair; all the work happens in the
 * constructor, and the getters only return the stored results. The constructor counts the pair's
 * rows in PATH_IDS. For each path it then reads the hop-1 MEASUREMENTS timestamps to get that
 * path's first poll, last poll and poll count. It also keeps running values for the earliest poll,
 * the latest poll and the total across all paths. Per-path values sit in parallel vectors that
 * share one index, which GetPathIndex resolves from a path id.
 */
package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.ZLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class PDPathUtilization {

 private String probeName;
 private String destName;
 private PDConfig config;
 private ZLogging log;

 private Connection dbConn;

 private int pathCount;
 private int totalPolls;
 private long firstTrekPoll;
 private long lastTrekPoll;

 /**
  * Stays null when the pair has no paths, so the element getters and GetPathIndex need
  * GetPathCount() > 0 first.
  */
 private Vector pathIds;
 private Vector pathPolls;
 private Vector pathPercentUtils;
 private Vector pathFirstPolls;
 private Vector pathLastPolls;

 public PDPathUtilization(PDConfig config, ZLogging log, String probeName, String destName)
 {
  this.config = config;
  this.log = log;

  this.probeName = probeName;
  this.destName = destName;

  dbConn = PDCentral.getDbConnection();

  //figure out how many paths there are
  try
  {
   ResultSet rs = null;
   ResultSet rs2 = null;

   PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM PATH_IDS WHERE PROBE=? AND DESTINATION=?",
                                                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   Statement stmt2 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

   stmt.setString(1, probeName);
   stmt.setString(2, destName);
   rs = stmt.executeQuery();

   while (rs.next())
    pathCount ++;

   if (pathCount == 0)
   {
    stmt.close();
    stmt2.close();
    return;
   }

   pathIds = new Vector(pathCount);
   pathPolls = new Vector(pathCount);
   pathPercentUtils = new Vector(pathCount);
   pathFirstPolls = new Vector(pathCount);
   pathLastPolls = new Vector(pathCount);

   long pathFirstPoll = 0;
   long pathLastPoll = 0;

   int pathPollCount = 0;

   // The scroll-insensitive result set lets the counting pass be rewound and reused instead of
   // running the query again.
   rs.beforeFirst();

   while (rs.next())
   {
    int pathId = rs.getInt("PATH_ID");

    pathIds.add(new Integer(pathId));

    //figure out the first, last, and count
    pathFirstPoll = 0;
    pathLastPoll = 0;

    rs2 = stmt2.executeQuery("SELECT TIMESTAMP FROM MEASUREMENTS WHERE PATH_ID="+pathId+
                            " AND HOP=1 ORDER BY TIMESTAMP ASC");

    if (rs2.next())
    {
     // Rows are sorted ascending, so the first row is the earliest and last() gives the latest;
     // both are divided by 1000, e.g. 5000 becomes 5.
     pathFirstPoll = (rs2.getLong("TIMESTAMP") / 1000);

     rs2.last();

     pathLastPoll = (rs2.getLong("TIMESTAMP") / 1000);
    }

    pathFirstPolls.add(new Long(pathFirstPoll));
    pathLastPolls.add(new Long(pathLastPoll));

    // A zero first poll means the path has no hop-1 measurements, so it is kept out of the overall
    // minimum and maximum.
    if (pathFirstPoll != 0)
    {
     if (firstTrekPoll != 0)
     {
      if (pathFirstPoll < firstTrekPoll)
       firstTrekPoll = pathFirstPoll;
     }
     else
      firstTrekPoll = pathFirstPoll;
    }

    if (pathLastPoll != 0)
    {
     if (lastTrekPoll != 0)
     {
      if (pathLastPoll > lastTrekPoll)
       lastTrekPoll = pathLastPoll;
     }
     else
      lastTrekPoll = pathLastPoll;
    }

    pathPollCount = 0;

    // The same result set is rewound and walked again to count its rows, which gives this path's
    // poll count.
    rs2.beforeFirst();

    while (rs2.next())
     pathPollCount ++;

    pathPolls.add(new Integer(pathPollCount));

    totalPolls += pathPollCount;
   }

   stmt.close();
   stmt2.close();
  }
  catch (Exception e)
  {
   log.stackTrace(e);
   PDCentral.DBRestart("(PDPathUtilization) : "+e.getMessage());
  }

  //percentages need the total poll count, so they are computed
  //once all paths have been counted

  if (pathIds != null)
  {
   for (int i=0; i<pathPolls.size(); i++)
   {
    Integer pollCount = (Integer)pathPolls.elementAt(i);

    // Runs after every path is counted, because it needs the final total; e.g. 3 polls out of 12
    // gives 25.0, and a zero total gives 0 instead of dividing by zero.
    float percent = totalPolls == 0 ? 0 : (float)(pollCount.floatValue()/totalPolls * 100.0);

    pathPercentUtils.add(new Float(percent));
   }
  }

  return;
 }

 public int GetPathCount()
 {
  return pathCount;
 }

 public int GetTotalPolls()
 {
  return totalPolls;
 }

 public long GetFirstTrekPoll()
 {
  return firstTrekPoll;
 }

 public long GetLastTrekPoll()
 {
  return lastTrekPoll;
 }

 public Vector GetPathIds()
 {
  return pathIds;
 }

 public Vector GetPathPolls()
 {
  return pathPolls;
 }

 public Vector GetPathPercentUtils()
 {
  return pathPercentUtils;
 }

 public Vector GetPathFirstPolls()
 {
  return pathFirstPolls;
 }

 public Vector GetPathLastPolls()
 {
  return pathLastPolls;
 }

 /**
  * The element must be a valid index into the parallel vectors, such as a value from GetPathIndex
  * other than -1; elementAt throws otherwise.
  */
 public int GetPathPollValue(int element)
 {
  Integer retVal = (Integer)pathPolls.elementAt(element);

  return retVal.intValue();
 }

 public float GetPathPercentUtilValue(int element)
 {
  Float retVal = (Float)pathPercentUtils.elementAt(element);

  return retVal.floatValue();
 }

 public long GetPathFirstPollValue(int element)
 {
  Long retVal = (Long)pathFirstPolls.elementAt(element);

  return retVal.longValue();
 }

 public long GetPathLastPollValue(int element)
 {
  Long retVal = (Long)pathLastPolls.elementAt(element);

  return retVal.longValue();
 }

 public int GetPathIndex(int pathId)
 {
  // Stays -1 if no stored id matches; the scan stops at the first match, so a duplicate id
  // resolves to its lowest index.
  int retVal = -1;

  for (int i=0; i<pathIds.size(); i++)
  {
   Integer test = (Integer)pathIds.elementAt(i);

   int testPathId = test.intValue();

   if (testPathId == pathId)
   {
    retVal = i;
    break;
   }
  }
  return retVal;
 }
}
