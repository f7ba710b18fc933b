package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDL2Node;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;
import com.hp.ov.cfa.util.ZURLToHTTP;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

/** Handles the processing of a path trace.

	This class will handle a trace for a certain path that has been returned from a probe.
	
	@see PDCentral
*/

public class PDPath
{
	/**
	 * Each instance handles one trace for one probe-destination pair, and every timestamp-derived
	 * value (day of week, bucket, stored times in milliseconds) comes from the timestamp given
	 * here.
	 */
	private PDProbe probe = null;
	private PDDestination dest = null;
	private PDConfig config = null;
	private ZLogging log = null;
	private PDTrace trace = null;
	private Connection dbConn = null;
	private Calendar timestamp = null;

	/**
	 * Constructor, sets configuration and logging objects, as well as 
	 * retrieves database connection.
	 *
	 * @param c
	 * @param l
	 * @param p
	 * @param d
	 * @param t
	 * @param ts
	 */
	public PDPath(PDConfig c,ZLogging l,PDProbe p,PDDestination d,PDTrace t,Calendar ts)
	{
		config = c;
		log = l;
		probe = p;
		dest = d;
		trace = t;
		timestamp = ts;

		// The connection comes from PDCentral rather than being opened here, and this class never
		// closes it.
		dbConn = PDCentral.getDbConnection();

	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal.
	 *
	 * @param value Object
	 * @return String
	 */
	private static String sqlString(Object value)
	{
		// String.valueOf turns a null value into the text null, and each quote is doubled so the
		// value stays inside its literal, e.g. a'b becomes a''b.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Method to obtain a new path id for this probe-destination pair.
	 * 
	 * @return int
	 */

	synchronized public int GetNewPathId()
	{
		Statement stmt = null,stmt1 = null,stmt2 = null;
		ResultSet rs = null,rs1 = null;
		int pathId = -1;
		boolean foundMatch = false;

		try 
		{
			// Find the first available path id

			stmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			stmt1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			// The table is read before the placeholder row is added; this scroll-insensitive
			// result is the "before" snapshot that the second read is compared against.
			rs = stmt.executeQuery("SELECT * FROM PATH_IDS");

			// Place a temporary insert to stop the possibility of reissuing the same path id for another thread
			stmt2 = dbConn.createStatement();
			// The placeholder row carries this pair's probe and destination with a NULL PATH_ID;
			// the path id this method returns is read back from PATH_IDS after this insert, not
			// chosen here.
			int result = stmt2.executeUpdate("INSERT INTO PATH_IDS VALUES ('" + sqlString(probe.getHostName()) + "','" + sqlString(dest.getHostName()) + "',NULL)");
			stmt2.close();

			// If we couldn't insert here then something went wrong with the database
			if(result == -1)
			{
				log.warning("(PDPath) db insert error for PATH_IDS");
				return -1;
			}

			// Now re issue the query
			rs1 = stmt1.executeQuery("SELECT * FROM PATH_IDS");

			foundMatch = false;

			// The returned id is the first PATH_ID in the second read that has no equal anywhere
			// in the first read. If the second read is empty, pathId stays -1; if every id already
			// existed, -1 is returned too.
			while(rs1.next())
			{
				pathId = rs1.getInt("PATH_ID");
				foundMatch = false;
				while(rs.next())
				{
					if(rs.getInt("PATH_ID") == pathId)
					{
						foundMatch = true;
						break;		// We've found a match
					}
				}

				// If we didn't find a match then we have our path id
				if(foundMatch == false)
					break;

				// Rewinding needs the scroll-insensitive type chosen when the statement was made;
				// without it the inner scan would see no rows after the first outer row.
				rs.beforeFirst();
			}
			if(foundMatch == true) return -1;
			else return pathId;
		}
		catch (Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
			return -1;
		}
		finally
		{
			// a statement that was never made is null here
			try { stmt.close(); stmt1.close(); } catch (Exception e) {}
		}
	
	}

	/**
	 * Method to update a particular path.
	 * 
	 * @param pathId int
	 * @return int
	 */

	synchronized public int UpdatePath(int pathId)
	{
		Statement stmt = null,stmt2=null;
		int result = 0;

		try
		{
			Vector h = trace.getHops();
			int len = h.size();

			// Now delete all the L2 information for this path id for the first n hops

			stmt = dbConn.createStatement();

			// All L2 rows of every hop are deleted before any are inserted, so the reinsert loop
			// below cannot leave duplicates. L3PATHS rows are left untouched here.
			for(int i = 0; i< len; i++)
			{
				PDTraceHop hop = (PDTraceHop)h.elementAt(i);

				result = stmt.executeUpdate("DELETE FROM L2DEVICES WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber());
				if(result == -1)
					log.warning("(PDPath) db delete error for L2DEVICES, path id " + pathId + " hop " + hop.getHopNumber());
			}
			stmt.close();

			// Now insert all the data for every hop anew
			stmt2 = dbConn.createStatement();
			for(int i = 0; i< len; i++)
			{

				// Now insert the l2 device objects
				PDTraceHop hop = (PDTraceHop)h.elementAt(i);
				Vector l2Nodes = hop.getL2Nodes();
				// A hop with no L2 node list keeps no L2 rows after this update.
				if(l2Nodes == null) continue;

				for(int j = 0, len1 = l2Nodes.size(); j < len1; j++)
				{
					PDL2Node node = (PDL2Node)(l2Nodes.elementAt(j));
					// The VALUES list has no column names, so its order must match the L2DEVICES
					// table order: path, hop, sequence, the three object ids, 0, name, port,
					// board, description, IP, ATM, frame relay, interface name.
					result = stmt2.executeUpdate("INSERT INTO L2DEVICES VALUES ("
								+ pathId + ","
								+ hop.getHopNumber() + ","
								+ node.getSequence() + ",'"
						   		+ sqlString(node.getETObjId()) + "','"
						   		+ sqlString(node.getNNMObjId()) + "','"
						   		+ sqlString(node.getParentObjId()) + "',0,'"
						   		+ sqlString(node.getName()) + "',"
						        + node.getPortNumber() + ","
								+ node.getBoardNumber() + ",'"
						   		+ sqlString(node.getDescription()) + "','"
						   		+ sqlString(node.getIPAddress()) + "',"
						   		+ node.getATM()
					   			+ "," + node.getFRAMERELAY() + ",'"
						   		+ sqlString(node.getInterfaceName()) + "')");

					if(result == -1)
					{
						log.warning("(PDPath) db insert error for L2DEVICES, path id " + pathId + " hop " + hop.getHopNumber());
					}
				}
		
			}
			stmt2.close();

			return 0;
		}
		catch (Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
			return -1;
		}
	
	}

	/**
	 * Method to add a l3 path to the database.
	 * 
	 * @param pathId int
	 * @return int
	 */

	synchronized public int AddL3Path(int pathId)
	{
		Statement stmt1 = null,stmt2=null;
		int result = 0;

		try
		{
			// Now insert the l3 path into the database
			stmt1 = dbConn.createStatement();
			stmt2 = dbConn.createStatement();

			Vector h = trace.getHops();
			int len = h.size();

			for(int i = 0; i< len; i++)
			{
				PDTraceHop hop = (PDTraceHop)h.elementAt(i);
				// Hop 0 gets no L3PATHS row, but its L2 devices are still stored below. An L3
				// insert error returns -1 with the rows of earlier hops already written.
				if(i>0){
					result = stmt1.executeUpdate("INSERT INTO L3PATHS VALUES ('" + sqlString(hop.getIpIn()) + "','" + sqlString(hop.getIpOut())
														   + "','" + sqlString(hop.getDns()) + "','" + sqlString(hop.getEtObjId()) + "','" + sqlString(hop.getNnmObjId()) +"','"+ 
														   sqlString(hop.getOutEtObjId()) +"','"+ sqlString(hop.getOutNnmObjId()) + "','" + sqlString(hop.getParentObjId()) + "','" + sqlString(hop.getDescription()) + 
														   "'," + hop.getOSPF() + "," + hop.getBGP() + "," + hop.getHSRP() + "," + hop.getMPLS() + "," + hop.getHopNumber() + "," +
														   pathId + ")");
	
					if(result == -1)
					{
						log.warning("(PDPath) db insert error for L3PATHS");
						return -1;
					}
				}

				// Insert any l2 devices

				Vector l2Nodes = hop.getL2Nodes();
				if(l2Nodes == null) continue;

				for(int j = 0, len1 = l2Nodes.size(); j < len1; j++)
				{
					PDL2Node node = (PDL2Node)(l2Nodes.elementAt(j));
					result = stmt2.executeUpdate("INSERT INTO L2DEVICES VALUES ("
								+ pathId + ","
								+ hop.getHopNumber() + ","
								+ node.getSequence() + ",'"
						   		+ sqlString(node.getETObjId()) + "','"
						   		+ sqlString(node.getNNMObjId()) + "','"
						   		+ sqlString(node.getParentObjId()) + "',0,'"
						   		+ sqlString(node.getName()) + "',"
						   		+ node.getPortNumber() + ","
								+ node.getBoardNumber() + ",'"
						   		+ sqlString(node.getDescription()) + "','"
						   		+ sqlString(node.getIPAddress()) + "',"
						   		+ node.getATM()
					   			+ "," + node.getFRAMERELAY() + ",'"
						   		+ sqlString(node.getInterfaceName()) + "')");

					if(result == -1)
					{
						log.warning("(PDPath) db insert error for L2DEVICES");
						// Only the remaining nodes of this hop are skipped; later hops are still
						// inserted and 0 is still returned.
						break;
					}
				}

			}

			return 0;
		}
		catch (Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
			return -1;
		}
		finally
		{
			// a statement that was never made is null here
			try { stmt1.close(); stmt2.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Method to get a l2 path from the et server.
	 * 
	 * @param hop1 PDTraceHop
	 * @param hop2 PDTraceHop
	 * @return PDL2Path
	 */

	synchronized public PDL2Path GetL2(PDTraceHop hop1,PDTraceHop hop2)
	{
		Vector et = config.getETServers();

		if(et == null)
		{
			log.debug("(PDPath) GetL2 no et servers (null)");
			return null;
		}
		else if(et.size() <= 0)
		{
			log.debug("(PDPath) GetL2 no et servers");
			return null;
		}

		String server = null;

		// Loop through all servers until we find one that works

		for(int i =0; i<et.size(); i++)
		{
			server = (String)(et.elementAt(i));
			URL u = null;
				
			try
			{
				// The request asks for the L2 path between the ingress addresses of the two hops,
				// always on port 7510.
				u = new URL("http://" + server +
					":7510/topology/NMTopoApi?api=getL2PathBetweenNodes&begin=" + hop1.getIpIn() + "&end=" + hop2.getIpIn());
			}
			catch(Exception e)
			{
				log.warning("(PDPath) (GetL2) " + server + ": malformed URL : " + e);
				continue;	
			}

			ZURLToHTTP t = new ZURLToHTTP(true);

			// The first server that answers wins; its body is wrapped without being parsed. Null
			// is returned when the list is empty or no server answers.
			if(t.sendRequest(u,true))
			{
				StringBuffer result = t.getXMLBody();
				log.debug("(PDPath) (GetL2) response for " + dest.getHostName() + " is " + result.toString());
				PDL2Path l2Path = new PDL2Path(result);
				return l2Path;
			}
			else
				continue;
		
		}

		return null;
	}

	/**
	 * Method to obtain and process the L2 paths for this trace.
	 * 
	 * @return int
	 */

	synchronized public int AddL2()
	{
		if(dest.getL2Flag() == false)
		{
			log.debug("(PDPath) AddL2 l2 flag off for dest " + dest.getHostName());
			return 0;
		}

		// Now for each hop along the L3 path

		Vector h = trace.getHops();
		int len = h.size();
		for(int i = 0; i<len; i++)
		{
			PDTraceHop hop1 = (PDTraceHop)h.elementAt(i);
			// This is for a 0.0.0.0 hop

			if(hop1.getIpIn().equalsIgnoreCase("0.0.0.0"))
				continue;

			int j = i+1;
			
			if(j >= len)
				break;

			PDTraceHop hop2 = (PDTraceHop)h.elementAt(j);

			if(hop2.getIpIn().equalsIgnoreCase("0.0.0.0"))
				continue;

			// Obtain the L2 path between 2 IP Addresses
			PDL2Path l2Path = GetL2(hop1,hop2);

			if(l2Path == null)
			{
				log.debug("(PDPath) AddL2 l2 path null for dest " + dest.getHostName());
				continue;
			}

			int retcode = l2Path.parse();

			log.debug("(PDPath) AddL2 l2 error code for dest " + dest.getHostName() + " is " + retcode); 

			// Only a parse result of 0 adds anything to the hops; other codes are logged above and
			// ignored.
			switch (retcode)
			{
				case(0):
				{
					Vector l2 = l2Path.getNodes();
					// Inside the switch this continue moves on to the next hop pair.
					if(l2 == null) continue;

					for(int k = 0; k< l2.size(); k++)
					{
						PDL2Node node = (PDL2Node)(l2.elementAt(k));

						// node considered invalid by ET Server if IP Address is NA
						if(!node.getIPAddress().equalsIgnoreCase("NA"))
						{
							// Determine if it's an edge node or not

							if(k == 0 && (node.getName().equalsIgnoreCase(hop1.getDns()) || node.getIPAddress().equalsIgnoreCase(hop1.getIpIn())))
								hop1.addETInfoOut(node);
							else if(node.getName().equalsIgnoreCase(hop2.getDns()) || node.getIPAddress().equalsIgnoreCase(hop2.getIpIn()))
							{
								hop2.addETInfo(node);
								break;		// We've finished with this trace
							}
							else
								hop1.addL2Node(node);
						}

					}
				
					break;
				
				}
				default:
					break;
			}

		}

		return 0;
	}

	/**
	 *  Method to get the path id for a 'traced' path
	 * 
	 * @return int
	 */

	synchronized public int GetPathId()
	{
		Statement stmt = null,stmt1 = null;
		ResultSet rs = null,rs1 = null;
		String l3Path = null,pathIdsL3Path = null;
		boolean foundMatch = false;
		int pathId = 0;

		try 
		{
			// Find the path ids for this probe-destination pair

			stmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			stmt1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery("SELECT * FROM PATH_IDS WHERE PROBE='" + sqlString(probe.getHostName()) + "'" + " AND " + "DESTINATION='" + sqlString(dest.getHostName()) + "'");
			
			foundMatch = false;

			// Now build the ip path

			l3Path = trace.buildIPPath();

			// This detects a pair with no stored ids, then rewinds so the loop below still sees
			// the first row.
			if(!rs.next())
				return -1;	// No match
			else
				rs.beforeFirst();

			// Now build what the path looks like for the path id
			while(rs.next())
			{
				pathId = rs.getInt("PATH_ID");
				// Running a new query on stmt1 replaces the previous rs1 for the prior path id.
				rs1 = stmt1.executeQuery("SELECT IP_IN,IP_OUT FROM L3PATHS WHERE PATH_ID=" + pathId);
				pathIdsL3Path = null;

				// Build the l3 path for the pathId
				while(rs1.next())
				{
					// The stored path is rebuilt as "in:out,in:out" in row order and must equal
					// trace.buildIPPath() exactly. A path id with no L3PATHS rows never matches.
					if(pathIdsL3Path != null)
						pathIdsL3Path = pathIdsL3Path + "," + rs1.getString("IP_IN") + ":" + rs1.getString("IP_OUT");
					else
						pathIdsL3Path = rs1.getString("IP_IN") + ":" + rs1.getString("IP_OUT");
				}

				if(pathIdsL3Path != null)
				{
					if(pathIdsL3Path.equals(l3Path))
						return pathId;	// We've found a match
				}
			}

			return -1;
		}
		catch (Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
			return -1;
		}
		finally
		{
			// a statement that was never made is null here
			try { stmt.close(); stmt1.close(); } catch (Exception e) {}
		}
	
	}


	/**
	 * Checks to see if a brownout condition exists.
	 * @param pathId int
	 * @param bucket  int
	 * @param hop PDTraceHop
	 * 
	 */
	private void BrownoutCheck(int pathId,int bucket,PDTraceHop hop)
	{
		double mean = 0.0;
		double deviation = 0.0;
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery("SELECT * FROM STATISTICS WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber() + " AND DOW=" + timestamp.get(Calendar.DAY_OF_WEEK) + " AND BUCKET=" + bucket);
			if(rs.next())
			{
				mean = rs.getDouble("MEANVALUE");
				deviation = rs.getDouble("DEVIATIONVALUE");

				// For example, mean 40, deviation 5 and 3 deviations give a threshold of 55, so a
				// first-hop time of 60 starts a brownout. Without a STATISTICS row nothing
				// happens.
				double threshold = mean + (config.getNumDeviations() * deviation);
				if(hop.getFirstHopTime() > threshold)
				{
					dest.setBrownout(true);
					dest.setBrownoutTimestamp(timestamp.getTime().getTime());
					PDBrownout b = new PDBrownout(threshold,config,log,probe,dest,trace,timestamp,bucket,pathId);
					b.start();
				}
			}
			stmt.close();
		}
		catch(Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
		}
	}

	/**
	 * Method to calculate and trim the statistical data held.
	 * @param pathId int
	 * @param bucket int
	 * @param hops Vector
	 */
	private void CalcAndTrimStats(int pathId,int bucket,Vector hops)
	{

		Statement stmt1 = null;
		ResultSet rs1 = null;
		int rows = 0;
		double min = -1,value = 0,max = 0,mean=0,deviation=0,sumOfSquares=0,sum=0;
		
		// Loop through each hop and calculate the statistics

		for(int i = 1; i< hops.size(); i++)
		{
			ArrayList tsArray = new ArrayList();

			PDTraceHop hop = (PDTraceHop)hops.elementAt(i);

			// Select all the records for a specific path, hop, day of week, and bucket number
	
			try 
			{
				stmt1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				rs1 = stmt1.executeQuery("SELECT * FROM MEASUREMENTS WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber() + " AND DOW=" + timestamp.get(Calendar.DAY_OF_WEEK) + " AND BUCKET=" + bucket + " ORDER BY TIMESTAMP DESC");

				// Count the number of rows, if not enough to do any work, then do nothing
				rows = 0;

				while(rs1.next())
					rows++;

				// Integer division: with a bucket size of 10, at least 5 rows are needed before
				// statistics are computed.
				if(rows < config.getBucketSize()/2)
				{
					stmt1.close();
					continue;
				}

				rs1.beforeFirst();

				min = -1;
				max = 0;mean=0;deviation=0;sumOfSquares=0;sum=0;
	
				int count = 0;

				while(rs1.next())
				{
					count++;

					// Rows come newest first, so the newest bucket-size values feed the statistics
					// and only the older ones are collected for deletion; with 10 kept and 13
					// found, the 3 oldest go.
					if(count > config.getBucketSize())
					{
						// Get the timestamp and add it to the list
						long time = rs1.getLong("TIMESTAMP");
						tsArray.add(new Long(time));
						continue;
					}

					value = rs1.getDouble("VALUE");
					sumOfSquares += value * value;
	
					// -1 marks min as not yet set.
					if(min == -1)
						min = value;
					else if(value < min)
						min = value;
	
					if(value > max)
						max = value;

					sum += value;
				}

				if(tsArray.size() > 0)
				{
					Statement stmt2 = dbConn.createStatement();
					int result=0;

					for(int j = 0; j<tsArray.size(); j++)
					{
						Long d = (Long)(tsArray.get(j));

						result = stmt2.executeUpdate("DELETE FROM MEASUREMENTS WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber() + " AND DOW=" + timestamp.get(Calendar.DAY_OF_WEEK) + " AND BUCKET=" + bucket + " AND TIMESTAMP=" + d.longValue());

						if(result == -1)
							log.warning("(PDPath) db delete error for MEASUREMENTS");
					}
					stmt2.close();
				}
	
			}
			catch(Exception e)
			{
				log.stackTrace(e);
				PDCentral.DBRestart("(PDPath) : " + e.getMessage());
				return;
			}

			// Calculate the mean (sum/n) and the standard deviation of the n values kept

			ResultSet rs2 = null;
			int n = Math.min(rows, config.getBucketSize());
			mean = sum/n;
			// Population deviation from the kept values: 2, 4 and 6 give mean 4 and sqrt(56/3 -
			// 16) ≈ 1.63. Math.max stops rounding from yielding a negative root.
			deviation = Math.sqrt(Math.max(0, sumOfSquares/n - mean*mean));

			// Insert a record if it doesn't exist, else update the existing one

			try 
			{
				// stmt1 is still open here, since it is only closed in the too-few-rows branch,
				// which skips this step.
				rs2 = stmt1.executeQuery("SELECT * FROM STATISTICS WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber() + " AND DOW=" + timestamp.get(Calendar.DAY_OF_WEEK) +
								" AND BUCKET=" + bucket);

				if(rs2.next() == false)
				{
					Statement stmt2 = dbConn.createStatement();
					int result = stmt2.executeUpdate("INSERT INTO STATISTICS VALUES (" + pathId + "," + hop.getHopNumber() + "," + timestamp.get(Calendar.DAY_OF_WEEK) +
									"," + bucket + "," + min + "," + max + "," + mean + "," +
									deviation + ")");
					stmt2.close();		
				}
				else
				{
					Statement stmt2 = dbConn.createStatement();
					// The existing row is replaced by a delete followed by an insert.
					int result = stmt2.executeUpdate("DELETE FROM STATISTICS WHERE PATH_ID=" + pathId + " AND HOP=" + hop.getHopNumber() + " AND DOW=" + timestamp.get(Calendar.DAY_OF_WEEK) +
										" AND BUCKET=" + bucket);

					result = stmt2.executeUpdate("INSERT INTO STATISTICS VALUES (" + pathId + "," + hop.getHopNumber() + "," + timestamp.get(Calendar.DAY_OF_WEEK) +
										"," + bucket + "," + min + "," + max + "," + mean + "," +
										deviation + ")");

					stmt2.close();		
				}				
				stmt1.close();
			}
			catch (Exception e)
			{
				log.stackTrace(e);
				PDCentral.DBRestart("(PDPath) : " + e.getMessage());
				return;
			}
		}

	}

	/**
	 * Method to add a trace for this probe-destination pair.
	 */

	public void AddTrace()
	{
		int result = 0,pathId = 0;

		// First of all, add to the l2 paths

		AddL2();

		try
		{
			pathId = GetPathId();

			// If this returns -1 then no path id exists
			if(pathId < 0)
			{
				// Obtain a new path id
				pathId = GetNewPathId();
	
				if(pathId == -1)
				{
					log.warning("(PDPath) unable to obtain path id.");
					return;
				}
	
				// Now add the L3 paths to the database
				if(AddL3Path(pathId) == -1)
					return;
			}
			else
				// Update the existing one
				UpdatePath(pathId);

			// Check to see if the path has changed from the recent trace

			Statement st1 = null,st2 = null;
			ResultSet r1 = null,r2 = null;
			int rt = -1;

			try 
			{
	
				// This check runs before this trace's measurements are inserted; afterwards the
				// current path id would always hold the newest timestamp.
				st1 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				st2 = dbConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				r1 = st1.executeQuery("SELECT PATH_ID FROM PATH_IDS WHERE PROBE='" + sqlString(probe.getHostName()) + "'" + " AND " + "DESTINATION='" + sqlString(dest.getHostName()) + "'");

				// Get the most recent timestamp for the pathid's
				int curId = -1;
				long curTime = 0,timeStamp=0;

				while(r1.next())
				{
					rt = r1.getInt("PATH_ID");
					r2 = st2.executeQuery("SELECT MAX(TIMESTAMP) FROM MEASUREMENTS WHERE PATH_ID=" + rt);
	
					if(r2.next())
					{
						// MAX over no rows gives SQL NULL, read as 0, so a path id without
						// measurements can never become curId.
						timeStamp = r2.getLong(1);
						if(timeStamp > curTime)
						{
							curTime = timeStamp;
							curId = rt;
						}
					}
				}

				if(curId != -1)
				{
					if(curId != pathId)
					{
						String message = "The path from " + probe.getHostName() + " to " + dest.getHostName() + " has changed from " +
										curId + " to " + pathId + ".";
						PDEvent event = new PDEvent(60000500,"Route Changed",message);
						event.addVarbind("Message",message);
						event.addVarbind("Probe",probe.getHostName());
						event.addVarbind("Destination",dest.getHostName());
						event.addVarbind("FromPathId",Integer.toString(curId));
						event.addVarbind("ToPathId",Integer.toString(pathId));
						event.send();

						// Write to the log file as well					
						PDLog pdlog = new PDLog(config,log,dbConn);
						try
						{
							pdlog.insert("INFO",60000500,message,probe.getHostName(),dest.getHostName());
						
						}
						catch( SQLException e)
						{
							log.stackTrace(e);
							PDCentral.DBRestart("(PDPath) : " + e.getMessage());
						}

					}
				}
				st1.close();
				st2.close();
			}
			catch(Exception e)
			{
				log.stackTrace(e);
				PDCentral.DBRestart("(PDPath) : " + e.getMessage());
			}


			// Now store the traced path into the database

			int dayOfWeek = timestamp.get(Calendar.DAY_OF_WEEK);
			// Two-hour buckets numbered 1 to 12; for example 13:xx falls in bucket 7.
			int bucket = (timestamp.get(Calendar.HOUR_OF_DAY)/2) + 1;

			Vector h = trace.getHops();
			int len = h.size();

			for(int i = 1; i< len; i++)
			{
				PDTraceHop hop = (PDTraceHop)h.elementAt(i);

				// Insert the measured time into the database

				Statement stmt1 = dbConn.createStatement();
				result = stmt1.executeUpdate("INSERT INTO MEASUREMENTS VALUES (" + pathId + "," + hop.getHopNumber() + "," + timestamp.getTime().getTime() + "," +
							dayOfWeek + "," + bucket + "," + hop.getFirstHopTime() + ")");
				stmt1.close();

				if(result == -1)
				{
					log.warning("(PDPath) db insert error for MEASUREMENTS");
					// Returning here also skips the listener report and the statistics update.
					return;
				}

				if(dest.getBrownoutFlag())
				{
					// The brownout check only looks at the last hop. An expired brownout is
					// cleared first, so a new check can run in the same trace.
					if(i == (len-1))
					{
						
						// Now determine if we need to turn off the brownout flag
						long bt = dest.getBrownoutTimestamp();
						if((timestamp.getTime().getTime() - bt) > config.getBrownoutInterval())
							dest.setBrownout(false);

						if(dest.getBrownout() == false)
						{
							// Find out if we're in a brownout interval
							BrownoutCheck(pathId,bucket,hop);
						}
					}
				}

			}

			// Send the trace as performance data to the listeners

			StringBuffer xml = new StringBuffer(4096);

			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xml.append("<PD>\n");
			xml.append("\t<PROBE>\n");
			xml.append("\t\t<DNS>" + probe.getHostName() + "</DNS>\n");
			xml.append("\t\t<IP_OUT>" + probe.getIpAddress() + "</IP_OUT>\n");
			xml.append("\t</PROBE>\n");
			xml.append("\t<DESTINATION name=\"" + dest.getHostName() + "\">\n");
			xml.append("\t\t<LAST_POLL>\n");
			xml.append("\t\t\t<PATH id =\"" + pathId + "\">\n");
			xml.append(trace.toXML().toString());
			xml.append("\t\t\t</PATH>\n");
			xml.append("\t\t</LAST_POLL>\n");
			xml.append("</PD>\n");

			PDListeners.sendPerformance(xml.toString());

			// Now calculate new statistics and trim the records beyond the bucket size
			CalcAndTrimStats(pathId,bucket,h);

		}
		catch (Exception e)
		{
			log.stackTrace(e);
			PDCentral.DBRestart("(PDPath) : " + e.getMessage());
		}


	}

}
