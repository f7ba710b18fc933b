package com.hp.ov.pd.central;

import HTTPClient.HTTPConnection;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.cfa.util.ZLogging;
import com.hp.ov.pd.netpath.NPProbe;

import hp.ov.util.PasswordNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds process-wide state in static fields. The accessors synchronize on the class, which is the
 * same lock that bustUpString and DBRestart hold.
 */
public class PDCentral
{
	private static ZLogging	log					= null;
	private static PDConfig	config				= null;
	private static Connection dbConn			= null;
	private static final long	sleepInterval		= 10000; // one tick every 10 seconds
	private static int checkpointCounter		= 0;
	private static long lastDBCheck				= 0;
	private static boolean jdbcLoaded = false;
	
	public synchronized static ZLogging getLog()
	{
		return log;
	}
	
	public synchronized static PDConfig getConfig()
	{
		return config;
	}
	
	public synchronized static void setConfig(PDConfig c)
	{
		config = c;
	}
	
	public synchronized static Connection getDbConnection()
	{
		return dbConn;
	}
		
    /**
     * Splits on the given delimiters plus tab, newline and carriage return, and keeps the
     * delimiters as tokens. Only a "|" token counts as a field separator, and two in a row add the
     * string "null". With dels "|", "a||b" gives [a, null, b] and "||a" gives [null, a]. A single
     * leading or trailing "|" adds nothing. A whitespace delimiter trims to "" and is added as an
     * empty entry, so "a\tb" gives [a, "", b]. Any other character in dels is added as its own
     * entry.
     */
    public static synchronized Vector bustUpString( String busty , String dels )
    {
    	Vector bustyVec=null;
    	StringTokenizer bustTok = new StringTokenizer( busty , dels+"\t\n\r" , true );
    	int maxtok = bustTok.countTokens();
    	int lastTokenDel = 0;
    	String zTok = null;
    	bustyVec = new Vector();
    	for( int ctr=0; ctr<maxtok; ctr++ )
    	{
    		Thread.yield();
    		try
    		{
    			zTok = bustTok.nextToken().trim();
    		}
    		// have to catch a throw statement within a try/block, so can't
    		// just check hasMoreTokens at beginning of loop
    		catch( NoSuchElementException nseEx )
    		{
    			// The loop is bounded by countTokens, so this returns only if the tokenizer yields
    			// fewer tokens than it counted.
    			return bustyVec;
    		}
    		
    		// The comparison is always against "|", even when dels names other characters.
    		if( zTok.equals( "|" ) )
    		{
    			if( lastTokenDel == 1 )
    				bustyVec.add( "null" );
    			else
    				lastTokenDel = 1;					
    		}
    		
    		else
    		{
    			bustyVec.add( zTok );
    			lastTokenDel = 0;
    		}
    	}
    	
    	return bustyVec;
    }

	/**
	 * Inspect the process (thread) list to determine if threads under this
	 * PD were successful in terminating.  Attempts to 'join' the threads are
	 * made, blocking up to 30 seconds waiting on the thread's success.  If 
	 * the thread has not successfully terminated at this time, it is abandoned
	 * in order to give the exit process some timely completion.
	 */
	private static void WaitOnThreads()
	{
		// use exactThreadCount+10 as limit, lest any threads start while we're
		// processing
		Thread [] allThreads = new Thread[Thread.currentThread().getThreadGroup().activeCount()+10];
		// enumerate silently drops threads beyond the array length. Only threads in this thread's
		// group are seen.
		int count = Thread.currentThread().getThreadGroup().enumerate( allThreads );

		for( int ctr=0; ctr<count; ctr++ )
		{
			String zName = allThreads[ctr].getName();
			if( zName.startsWith( "npptrace" , 0 ) || 
				zName.startsWith( "central_client" , 0 ) )
			{
				try 
				{
					log.info( "Waiting on thread "+zName );
					// Waits up to 30 seconds for each matching thread, so the total wait grows
					// with the number of trace and client threads.
					allThreads[ctr].join( 30000 );
				}
				// don't care to handle anything other than an interrupt as 
				// if the thread died abnormally of something, well, its problem
				// will be to handle the anomaly then, not us
				catch( InterruptedException iEx ) {}
			}
		}
	}
	
	/**
	 * With manual false, this exits only while the exit file exists. Once it starts it never
	 * returns, because it ends in System.exit(0). Order: wait on threads, stop the database, stop
	 * an external probe, remove the file.
	 */
	private static void ShouldWeExit( boolean manual )
	{
	   	File efFile = new File( config.getExitFile() );
	   	if( manual || efFile.exists() )
	   	{
	   		// if not manual, then the exit file must still exist
	   		log.info( "Exiting via semaphore file, waiting on threads..." );
	   		WaitOnThreads();
	   		
	   		// stop the database
				if( config.useExternalDB() )
				{
					Runtime runtime = Runtime.getRuntime();
					try
					{
						Process p=null;
						log.info( "Stopping external DB" );
						String startupScript = config.getStartupScript();
						// exec(String) takes the whole command as one string, so the Windows path
						// is wrapped in quotes before the option is appended.
						if (config.isWindows()) {
							// quote script name on Windows
							startupScript = "\""+startupScript+"\"";
						}
						p = runtime.exec( startupScript + " -stopDB" );
				        // capture stderr from database stop, read until timeout or exit
				        InputStreamReader stderrInputStreamReader = new InputStreamReader(p.getErrorStream());
				        BufferedReader errorBufferedReader = new BufferedReader(stderrInputStreamReader);
						
				        String lineRead = null;
				        if(errorBufferedReader != null)
				        {
				           	int timeCount = 0;
		                	boolean processRunning = false;
				            try
		                    {
				                while(true)
				                {
				                    // don't hang on input read
				                    if(errorBufferedReader.ready())
				                    {
				                        lineRead = errorBufferedReader.readLine();
				                        // we're ready but there is no more input
				                        if(lineRead == null)
				                        	break;				                            
				                        log.debug("DB output : " + lineRead);
				                        lineRead = null;
				                        // reset timeCount
				                        timeCount = 0;
				                    }
				                    else
				                    {
		                                // don't hang forever - whenever we're not ready to read, check to
		        					    // see if the process is still alive
			                            try
			                            {
			                                p.exitValue();
			                                processRunning = false;   // process exited, but no more input
			                            }
			                            catch(IllegalThreadStateException exitEx)
			                            {
			                                processRunning = true; 	
			                            }
		
		                                if(!processRunning)
		                                	break;

		                                // process still running; wait a limited time for more input
		                                if(timeCount > 10)
		                                {
		                                	log.debug("stderr input timed out ");
		                                	break;
		                                }
		                                timeCount++;
		                                try
		                                {
		                                    Thread.sleep(375);
		                                }
		                                catch(InterruptedException iE)
		                                {
		                                    // ignore
		                                }
				                    }
				                }
				                
				                stderrInputStreamReader.close();
				                errorBufferedReader.close();
				                stderrInputStreamReader = null;
				                errorBufferedReader = null;
				            } 
				            catch (IOException e) 
				            {
				            }
				        }
				        
				        // capture stdout from database stop, read until timeout or exit
				        stderrInputStreamReader = new InputStreamReader(p.getInputStream());
				        errorBufferedReader = new BufferedReader(stderrInputStreamReader);
						
				        if(errorBufferedReader != null)
				        {
				           	int timeCount = 0;
		                    boolean processRunning = false;
				            try
		                    {
				                while(true)
				                {
				                    // don't hang on input read
				                    if(errorBufferedReader.ready())
				                    {
				                        if((lineRead = errorBufferedReader.readLine()) == null)
				                            break;  // we're ready but there is no more input
				                        timeCount = 0;
				                        lineRead = null;
				                    }
				                    else
				                    {
		                                // don't hang forever - whenever we're not ready to read, check to
		        					    // see if the process is still alive
			                            try
			                            {
			                                p.exitValue();
			                                processRunning = false;   // process exited, but no more input
			                            }
			                            catch(IllegalThreadStateException exitEx)
			                            {
			                                processRunning = true; 	
			                            }
		
		                                if(!processRunning)
		                                	break;

		                                // process still running; wait a limited time for more input
		                                if(timeCount > 10)
		                                {
		                                	log.debug("std input timed out ");
		                                	break;
		                                }
		                                timeCount++;
		                                try
		                                {
		                                    Thread.sleep(375);
		                                }
		                                catch(InterruptedException iE)
		                                {
		                                    // ignore
		                                }
				                    }
				                }
				                
				                stderrInputStreamReader.close();
				                errorBufferedReader.close();
				                stderrInputStreamReader = null;
				                errorBufferedReader = null;
				            } 
				            catch (IOException e) 
				            {
				            }
				        }
					}
					catch( IOException io )
					{
						log.warning( "(PDCentral) unable to stop external database.  "+io );
					}			
				}
				else
				{
					try 
					{
						log.info( "Stopping embedded DB" );
						Statement statement = dbConn.createStatement();
						// In HSQLDB this statement closes the database, so dbConn cannot be used
						// after it.
						statement.executeUpdate( "SHUTDOWN COMPACT" );
					}
					catch( Exception e )
					{
						log.warning( "(PDCentral) WARNING: unable to stop embedded database.  "+e );
					}
				}
			
				if( config.useExternalPROBE() )
				{
					Runtime runtime = Runtime.getRuntime();
					try
					{
						log.info( "Stopping external probe" );
						// The array form passes the script path as a single argument, so it needs
						// no quoting, unlike the string command for the database.
						runtime.exec( new String[] { config.getStartupScript(), "-stopProbe" } );
					}
					catch( IOException io )
					{
						log.warning( "(PDCentral) unable to stop external database.  "+io );
					}			
				}

	   		// deleteOnExit retries the removal at JVM exit if the immediate delete failed.
	   		efFile.delete();
	   		efFile.deleteOnExit();
	   		log.info( "exiting" );
	   		System.exit( 0 );
	   	}		
	}
	
	/**
	 * An external probe is started by the startup script, and a launch failure ends the process
	 * with status 1. Otherwise an NPProbe is built in this JVM from the command-line arguments.
	 */
	private static void InitLocalProbe( String args[] )
	{
		if( config.useExternalPROBE() )
		{
			Runtime runtime = Runtime.getRuntime();
			try
			{
				log.info( "Starting external local probe" );
				runtime.exec( new String[] { config.getStartupScript(), "-startProbe" } );
			}
			catch( IOException io )
			{
				log.warning( "(PDCentral) unable to run netpath probe startup script.  "+io );
				System.exit( 1 );
			}
		}
		else
		{
			log.info( "Starting embedded local probe" );
			new NPProbe( args );
		}

		// This 10-second pause happens in both modes, before any listener thread is started.
		NPProbe.mySleep( 1000*10 );
	}

	/**
	 * Only a message containing "Connection is broken" leads to a reconnect. Any other message is
	 * logged as a warning. Reconnects are at least 121 wall-clock seconds apart, and
	 * broken-connection messages inside that window are dropped without logging. lastDBCheck
	 * starts at 0, so the first such message always reconnects. exMsg must not be null.
	 */
	public synchronized static void DBRestart(String exMsg)
	{
		if(exMsg.indexOf("Connection is broken") >= 0)	
		{
			Date todaysDate = Calendar.getInstance().getTime();
			long todaysSeconds = todaysDate.getTime() / 1000;

			// reconnect at most once every two minutes
			if( (todaysSeconds - lastDBCheck) > 120)
			{
				PDCentral.InitDB();
				lastDBCheck = todaysSeconds;
			}
		}
		else
		{
			log.warning(exMsg);
		}
	}
		
	/**
	 * Not synchronized itself: DBRestart calls it under the class lock, but the startup call does
	 * not take it. Every connection failure ends the process with status 1, so on return dbConn is
	 * non-null.
	 */
	public static void InitDB()
	{

		Process p=null;

		// The driver class is loaded once per JVM, and later reconnects skip this step.
		if (!jdbcLoaded) {
			try {
				Class.forName("org.hsqldb.jdbcDriver");
			}
			catch (Exception e)
			{
				log.error( "(PDCentral) failed to load HSQLDB JDBC driver." );
				log.stackTrace( e );
				System.exit( 1 );
			}
			jdbcLoaded = true;
		}
		
		if( config.useExternalDB() )
		{
			// Makes two attempts 3 seconds apart to reach an already running server before the
			// startup script is tried.
			dbConn = null;
			for( int ctr=0; ctr<2; ctr++)
			{
				try
				{
					dbConn = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost", "sa", "");
				}
				catch( Exception ex )
				{
					log.debug( "InitDB() get connection exception " + ex);
				}
				if( dbConn != null )
					break;
			
				NPProbe.mySleep( 3000 );
			}
			
			if( dbConn == null )
			{
				Runtime runtime = Runtime.getRuntime();
				try
				{
					String startupScript = config.getStartupScript();
					if (config.isWindows()) {
					   startupScript = "\"" + startupScript + "\""; 
					}
					// Same quoting rule as in ShouldWeExit. Both output streams of the start
					// script are drained with the same limit of 11 idle polls at 375 ms, and here
					// both are logged.
					p = runtime.exec( startupScript + " -startDB" );

					// capture stderr from database start, read until timeout or exit
			        InputStreamReader stderrInputStreamReader = new InputStreamReader(p.getErrorStream());
			        BufferedReader errorBufferedReader = new BufferedReader(stderrInputStreamReader);
			        String lineRead = null;
			        
			        if(errorBufferedReader != null)
			        {
			           	int timeCount = 0;
			            boolean processRunning = false;
			            try
			            {
			                while(true)
			                {
			                    // don't hang on input read
			                    if(!errorBufferedReader.ready())
			                    {
		                            // don't hang forever - whenever we're not ready to read, check to
		    					    // see if the process is still alive
		                            try
		                            {
		                                p.exitValue();
		                                processRunning = false;   // process exited, but no more input
		                            }
		                            catch(IllegalThreadStateException exitEx)
		                            {
		                                processRunning = true;
		                            }
	
		                            if(!processRunning)
		                                break;

		                            // process still running; wait a limited time for more input
		                            if(timeCount > 10)
		                            {
		                                log.debug("stderr input timed out ");
		                                break;
		                            }
		                            timeCount++;
		                            try
		                            {
		                                Thread.sleep(375);
		                            }
		                            catch(InterruptedException iE)
		                            {
		                                // ignore
		                            }
		                        }
		                        else if((lineRead = errorBufferedReader.readLine()) == null)
		                        {
		                            break;  // we're ready but there is no more input
		                        }
		                        else
		                        {
		                            timeCount = 0;	 // reset timeCount
		                            log.debug( "DB output : " + lineRead);
		                            lineRead = null;
		                        }
			                }
			            
			                stderrInputStreamReader.close();
			                errorBufferedReader.close();
			                stderrInputStreamReader = null;
			                errorBufferedReader = null;
			            }
			            catch(IOException e)
			            {
			                log.debug( "db start io exception " + e );
			            }
			        } 
			            
			        // capture stdout from database start, read until timeout or exit
					stderrInputStreamReader = new InputStreamReader(p.getInputStream());
	
				    errorBufferedReader = new BufferedReader(stderrInputStreamReader);
			        if(errorBufferedReader != null)
			        {
			           	int timeCount = 0;
	                    boolean processRunning = false;
			            try
			            {
			                while(true)
			                {
			                    // don't hang on input read
			                    if(errorBufferedReader.ready())
			                    {
		                            if((lineRead = errorBufferedReader.readLine()) == null)
		                                break;  // we're ready but there is no more input
		                            else
		                            {
		                                timeCount = 0;	 // reset timeCount
		                                log.debug( "DB output : " + lineRead);
		                                lineRead = null;
		                            }
		                        }
		                        else
			                    {
		                            // don't hang forever - whenever we're not ready to read, check to
		    					    // see if the process is still alive
		                            try
		                            {
		                                p.exitValue();
		                                processRunning = false;   // process exited, but no more input
		                            }
		                            catch(IllegalThreadStateException exitEx)
		                            {
		                                processRunning = true;
		                            }
	
		                            if(!processRunning)
		                                break;

		                            // process still running; wait a limited time for more input
		                            if(timeCount > 10)
		                            {
		                                log.debug("std input timed out ");
		                                break;
		                            }
		                            timeCount++;
		                            try
		                            {
		                                Thread.sleep(375);
		                            }
		                            catch(InterruptedException iE)
		                            {
		                                // ignore
		                            }
			              	    }	
					 	    }
			            
			                stderrInputStreamReader.close();
			                errorBufferedReader.close();
			                stderrInputStreamReader = null;
			                errorBufferedReader = null;
			            }
			            catch(IOException e)
			            {
			                log.debug( "db start io exception for stderr " + e );
			            }
				   	} 

					// attempt to wait 10 seconds to actually start
					NPProbe.mySleep( 1000 * 10 );
				}
				catch(IOException e)
				{
					log.error("(PDCentral) unable to run database startup script.  " + e);
					System.exit( 1 );
				}

				// try SOME repeats at getting a DB connection, in the event it took a while to start
				Exception dbConEx = null;
				// Up to 80 attempts 3 seconds apart, about 4 minutes, before giving up. dbConEx
				// keeps the last failure for the error message.
				for( int ctr=0; ctr<80; ctr++)
				{
					dbConn = null;
					try
					{
						dbConn = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost", "sa", "");
					}
					catch( Exception ex )
					{
						dbConEx = ex;
					}
					if( dbConn != null )
					{
						dbConEx = null;
						break;
					}
				
					NPProbe.mySleep( 3000 );
				}
		
				if( dbConn == null )
				{
					log.error( "(PDCentral) failed to start external database.  "+dbConEx );
					System.exit( 1 );
				}
			}
		}

		else
		{
			try
			{
				log.info( "Starting embedded DB" );
				// The embedded database files live under the root path in pdAE/database/pd, with
				// the path separator chosen by platform.
				if (config.isWindows()) {
					dbConn = DriverManager.getConnection("jdbc:hsqldb:"+config.getRootPath()+"\\pdAE\\database\\pd", "sa", "");
				}
				else {
					dbConn = DriverManager.getConnection("jdbc:hsqldb:"+config.getRootPath()+"/pdAE/database/pd", "sa", "");
				}
			}
			catch( Exception ex )
			{
				log.error( "(PDCentral) failed to start embedded database.  "+ex );
				System.exit( 1 );
			}
		}
				

		Statement cStat = null;
		try
		{
			cStat = dbConn.createStatement();
		}
		catch( SQLException sqlEx )
		{
			log.error( "(PDCentral) failed to create db statement " + sqlEx );
			System.exit( 1 );
		}

		// All tables, indexes and the PDLog table are created in one try block. The first
		// SQLException skips every statement after it, for example when the table already exists
		// on a later start or on a reconnect through DBRestart. A table or index appended here is
		// therefore created only in a fresh database.
		try
		{
			cStat.executeQuery( "CREATE CACHED TABLE PATH_IDS ( PROBE VARCHAR(40), DESTINATION VARCHAR(40), PATH_ID INTEGER IDENTITY)" );
			cStat.executeQuery( "CREATE INDEX ProbeIdx ON PATH_IDS (PROBE)" );
			cStat.executeQuery( "CREATE INDEX DestIdx ON PATH_IDS (DESTINATION)" );
			cStat.executeQuery( "CREATE CACHED TABLE DESTINATION_STATUS ( PROBE VARCHAR(40), DESTINATION VARCHAR(40), REACHABLE INTEGER)" );
			cStat.executeQuery( "CREATE INDEX StatProbeIdx ON DESTINATION_STATUS (PROBE)" );
			cStat.executeQuery( "CREATE INDEX StatDestIdx ON DESTINATION_STATUS (DESTINATION)" );
			cStat.executeQuery( "CREATE CACHED TABLE L3PATHS ( IP_IN VARCHAR(40), IP_OUT VARCHAR(40), DNS VARCHAR(40), ET_OBJ_ID VARCHAR(40), NNM_OBJ_ID VARCHAR(40), OUT_ET_OBJ_ID VARCHAR(40), OUT_NNM_OBJ_ID VARCHAR(40), PARENT_OBJ_ID VARCHAR(40), DESCRIPTION VARCHAR(256), IS_OSPF INTEGER, IS_BGP INTEGER, IS_HSRP INTEGER, IS_MPLS INTEGER, HOP INTEGER, PATH_ID INTEGER)" );
			cStat.executeQuery( "CREATE INDEX PathIdx ON L3PATHS (PATH_ID)" );
			cStat.executeQuery( "CREATE INDEX HopIdx ON L3PATHS (HOP)" );
			cStat.executeQuery( "CREATE CACHED TABLE MEASUREMENTS ( PATH_ID INTEGER, HOP INTEGER, TIMESTAMP BIGINT, DOW INTEGER, BUCKET INTEGER, VALUE DOUBLE)" );
			cStat.executeQuery( "CREATE INDEX MPathIdx ON MEASUREMENTS (PATH_ID)" );
			cStat.executeQuery( "CREATE INDEX MHopIdx ON MEASUREMENTS (HOP)" );
			cStat.executeQuery( "CREATE INDEX MTsIdx ON MEASUREMENTS (TIMESTAMP)" );
			cStat.executeQuery( "CREATE INDEX MDowIdx ON MEASUREMENTS (DOW)" );
			cStat.executeQuery( "CREATE INDEX MBuckIdx ON MEASUREMENTS (BUCKET)" );
			cStat.executeQuery( "CREATE CACHED TABLE STATISTICS ( PATH_ID INTEGER, HOP INTEGER, DOW INTEGER, BUCKET INTEGER, MINVALUE DOUBLE, MAXVALUE DOUBLE, MEANVALUE DOUBLE, DEVIATIONVALUE DOUBLE)" );
			cStat.executeQuery( "CREATE INDEX SPathIdx ON STATISTICS (PATH_ID)" );
			cStat.executeQuery( "CREATE INDEX SHopIdx ON STATISTICS (HOP)" );
			cStat.executeQuery( "CREATE INDEX SDowIdx ON STATISTICS (DOW)" );
			cStat.executeQuery( "CREATE INDEX SBuckIdx ON STATISTICS (BUCKET)" );
			cStat.executeQuery( "CREATE CACHED TABLE L2DEVICES ( PATH_ID INTEGER, HOP INTEGER, SEQUENCE INTEGER, ET_OBJ_ID VARCHAR(40), NNM_OBJ_ID VARCHAR(40), PARENT_OBJ_ID VARCHAR(40), IS_CLOUD INTEGER, NAME VARCHAR(40), PORT INTEGER, BOARD INTEGER, DESCRIPTION VARCHAR(256), IP_ADDRESS VARCHAR(40), IS_ATM INTEGER, IS_FRAMERELAY INTEGER, INTERFACE_NAME VARCHAR(128) )" );
			cStat.executeQuery( "CREATE INDEX L2PIdx ON L2DEVICES (PATH_ID)" );
			cStat.executeQuery( "CREATE INDEX L2HIdx ON L2DEVICES (HOP)" );
			cStat.executeQuery( "CREATE INDEX L2SIdx ON L2DEVICES (SEQUENCE)" );
			// initialize the PDLog table
			PDLog pdL = new PDLog( config , log , dbConn );
			pdL.create();
		}
		catch( SQLException sqlEx )
		{
		}
	}

	/**
	 * Called once per 10-second tick from the main loop.
	 */
	private static void Checkpoint()
	{
		checkpointCounter++;
		// With 10-second ticks this becomes true when the counter reaches 91 (91 × 10000 = 910000
		// > 900000). A checkpoint therefore runs about every 15 minutes and 10 seconds of ticks,
		// plus time spent elsewhere in the loop.
		if( (checkpointCounter*sleepInterval) > (1000*60*15) )
		{
			log.debug( "Checkpoint begins..." );
			// Blocks up to 30 seconds for each running trace or client thread before CHECKPOINT is
			// issued.
			WaitOnThreads();
		
			// Reset before the database work, so a failed checkpoint is not retried until a full
			// period has passed.
			checkpointCounter = 0;
			Statement stmt = null;
			try
			{
				stmt = dbConn.createStatement();
				log.debug( "execute db checkpoint" );
				stmt.executeUpdate("CHECKPOINT");
				stmt.close();
				log.debug( "db checkpoint returned" );
		
				// also try for a little breathing room...
				NPProbe.mySleep( 15000 );
			}
			catch( Exception ex )
			{
				log.warning( "(PDCentral) unable to checkpoint."+ex );
			}
			log.debug( "Checkpoint ends" );
		}
	}

	/**
	 * Order: configuration and logging, command-line flags, license, HTTP settings, database,
	 * local probe, then the listener threads and the endless loop. Each tick checks for the exit
	 * file, may checkpoint, may start a polling cycle, then sleeps 10 seconds.
	 */
	private static void central( String args[] )
	{
		config = new PDConfig();
		log = new ZLogging( config.getLogFile() , "PD", config.getDebugFlag(), config.getStderrFlag() );
		
		// command line options: -debug, -stderr, -stop
		for (int ctr = 0; ctr < args.length; ctr++) {
			if (args[ctr].equalsIgnoreCase("-debug")) {
				config.setDebugFlag(true);
			}
			else if (args[ctr].equalsIgnoreCase("-stderr")) {
				config.setStderrFlag(true);
			}
			else if (args[ctr].equalsIgnoreCase("-stop")) {
				// This only creates the exit file and exits. The running instance sees the file on
				// its next tick, within about 10 seconds, and performs the shutdown.
				log.info( "Stopping PD" );
				File efFile = new File( config.getExitFile() );
				try {
					efFile.createNewFile();
				}
				catch( Exception ex ) {
					System.err.println( "(PDCentral) -stop could not create exit semaphore file, "+ex );
				}
				System.exit(0);
			}
		}
		// Rebuilt so the -debug and -stderr flags parsed above take effect.
		log = new ZLogging( config.getLogFile() , "PD", config.getDebugFlag(), config.getStderrFlag() );
		
   		// don't pay attention to any previous exit file;
		// to stop the PD, create the file (or use the -stop option above)
   		File efFile = new File( config.getExitFile() );
		// Removes a leftover exit file so that this start is not stopped on its first tick.
		efFile.delete();
		efFile = null;
		
		log.info( "started." );

		// Checked before the database or any thread is started; without a valid license the
		// process ends with status 1.
		PasswordNative.getLicenseType();
		if ( ! PasswordNative.isADE_ValidLicense() ) {
			log.error( "(PDCentral) Problem Diagnosis requires a valid NNM Advanced Edition license." );
			System.exit( 1 );
		}
		// let HTTPClient be updated with specified timeout
		log.debug("setting HTTP timeout to " + config.getHttpTimeout());
		// Applied before any thread that could open an HTTP connection is started.
		HTTPConnection.setDefaultTimeout(config.getHttpTimeout());
		if(config.getProxyServer() != null ) {
			log.debug("setting HTTP Proxy to " + config.getProxyServer() +
				":" + config.getProxyPort());
			HTTPConnection.setProxyServer(config.getProxyServer(),
				config.getProxyPort());
		}
		
		// startup routines
		InitDB();

		// all destinations for all probes
		Vector probes = config.getProbes();

		InitLocalProbe( args );
		
		// start PD client request thread
		PDClientRequest clientRequest = new PDClientRequest( config.getTcpPort() );
		// This name does not start with "central_client", so WaitOnThreads does not wait on this
		// thread or on the HTTP server.
		clientRequest.setName( "central_request_thread" );
		clientRequest.start();
		
		// start the HTTP server
		PDHTTPServer httpServer = new PDHTTPServer( config.getHttpPort() ,
			"/central/*" ,
			"*.req,*.Req,*.rEq,*.reQ,*.REq,*.ReQ,*.REQ" ,
			"com.hp.ov.pd.central.PDHTTPRequestServlet" );
		httpServer.setName( "central_http_server" );
		httpServer.start();

		// -1 forces a cycle on the first tick. After a cycle the timer is 1 and grows by one per
		// tick, reaching 6 five ticks later. A cycle therefore starts every sixth tick, about once
		// a minute.
		int cloneMinuteTimer = -1;  // after we run a cycle of clones, we'll reset this to 1
		String zThreadName = null;
		int nextThreadSeq = 0;	
	
		// run forever...
		while (true) 
		{
			ShouldWeExit( false );
		
			// force checkpoints...
			Checkpoint();

			// a cycle of clones runs every sixth ten-second tick
			if( probes != null && ( cloneMinuteTimer >= 6 || cloneMinuteTimer == -1 ) ) 
			{
				cloneMinuteTimer = 1;
				// so for every probe we are to cover
				for( int probeCtr=0; probeCtr<probes.size(); probeCtr++) 
				{
					// for every destination
					PDProbe hostProbe = null;
					Vector destVec = null;
					hostProbe = (PDProbe) probes.elementAt(probeCtr);
					destVec = hostProbe.getDestinations();
					
					if( destVec != null ) 
					{
						for( int destCtr=0; destCtr<destVec.size(); destCtr++)
						{
							PDDestination targetDest = null;
							targetDest = (PDDestination) destVec.elementAt(destCtr);
							// if frequency is > 0 AND the frequencyCounter equals -1 or is >= frequency,
							// then start up a PDProbeRequest thread for that destination
							// note that a target value of 0 means don't poll them 
							// at all
							int targetFreq = targetDest.getFrequency();
							int targetFreqCtr = targetDest.getFrequencyCounter();
							// A counter of -1 polls on the first cycle. After a poll the counter
							// is 1 and grows by one per cycle, so a frequency of 3 polls every
							// third cycle and a frequency of 1 polls every cycle. A frequency of 0
							// or less never polls, though its counter keeps growing.
							if( targetFreq > 0 && ( targetFreqCtr == -1 || targetFreqCtr >= targetFreq ) ) 
							{
								PDProbeRequest clone = new PDProbeRequest( config , log , hostProbe , targetDest );
								// WaitOnThreads matches on the "npptrace" prefix; renaming it
								// stops exit and checkpoints from waiting on these threads.
								zThreadName = "npptrace_"+targetDest.getHostName()+"_"+nextThreadSeq;	
								// Sequence numbers run from 0 through 10000 and then repeat, so
								// names are not unique over a long run.
								if( ++nextThreadSeq > 10000 )
									nextThreadSeq = 0;
								clone.setName( zThreadName );
								clone.start();
								clone = null;
								
								// reset its counter to 1
								targetDest.setFrequencyCounter( 1 );
							} 
							else 
							{
								// else increment the thing by one
								targetFreqCtr += 1;
								targetDest.setFrequencyCounter( targetFreqCtr );
							}
						} 
					} 
				} 
			} 
			else 
			{
				cloneMinuteTimer += 1;
			}

			NPProbe.mySleep( sleepInterval );
		}
	}

	public static void main( String[] args ) throws IOException
	{
		central( args );
	}

}
