package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.ZLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Interface to central log db table
 **/
public class PDLog {

    private PDConfig config = null;
    private ZLogging log = null;
    private Connection dbConn = null;
    private Calendar timestamp = null;

    private int trimCount = 0;

    /**
     * Constructor
     * @param	config	PathDiagnostics config
     * @param	log		Logger
     * @param	dbConn	Connection to DB
     **/
    public PDLog(PDConfig config, ZLogging log, Connection dbConn) {
        this.config = config;
        this.log = log;
        this.dbConn = dbConn;
    }

    /**
     * Create table
     */
    public void create() throws SQLException {
        Statement	db 		= null;

        //  Create table
        db = dbConn.createStatement();
        try {
            // TIMESTAMP holds milliseconds. trim filters on PROBE and DESTINATION and orders by
            // TIMESTAMP, so each column gets an index.
            db.executeQuery("CREATE CACHED TABLE LOG ( TIMESTAMP BIGINT, READABLE_DATE VARCHAR(40), TYPE VARCHAR(20), CODE INTEGER, MESSAGE VARCHAR(256), PROBE VARCHAR(40), DESTINATION VARCHAR(40))");

            //  Create indexes
            db.executeQuery("CREATE INDEX LogIdxP ON LOG (PROBE)");
            db.executeQuery("CREATE INDEX LogIdxD ON LOG (DESTINATION)");
            db.executeQuery("CREATE INDEX LogIdxT ON LOG (TIMESTAMP)");
        } finally {
            // The statement is closed even if a CREATE fails, but tables or indexes already
            // created stay.
            db.close();
        }
    }

    /*
      * Insert values into database
      */
    public int insert(String type, int code, String msg, String probe, String destination) throws SQLException {

        PreparedStatement 	db 		= null;
        int			err		= 0;
        Date 			currentTime = null;
        String 			readTime = null;
        DateFormat 		df		= null;

        //  Get current time
        Calendar thisTime = Calendar.getInstance();
        currentTime = thisTime.getTime();
        // This and the readable date come from two separate clock readings, so they can differ
        // slightly.
        long longTime = currentTime.getTime();	// long value of date
        Date now = new Date();	// current time now
        df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        readTime = df.format(now);

        log.debug("(PDLog) DEBUG: inserting log error "
                  + longTime + ", " + readTime + "," + "," + code + "," + msg + ", " + probe + ", " + destination);

        //  Insert new row
        db = dbConn.prepareStatement("INSERT INTO LOG VALUES (?,?,?,?,?,?,?)");
        db.setLong(1, longTime);
        db.setString(2, readTime);
        // String.valueOf stores a null as the text "null". trim converts the same way, so it still
        // matches those rows.
        db.setString(3, String.valueOf(type));
        db.setInt(4, code);
        db.setString(5, String.valueOf(msg));
        db.setString(6, String.valueOf(probe));
        db.setString(7, String.valueOf(destination));
        try {
            err = db.executeUpdate();
        } finally {
            db.close();
        }

        //  calls trim method to verify that table is not larger than permitted size
        trim(probe, destination);

        //  Commit update
        dbConn.commit();
        return err;
    }

    /**
     * Trims older entries from table
     * @param probe		Probe that originated the log
     * @param destination Destination of probe
     **/
    private void trim(String probe, String destination) {
        // currently this trim only runs 1 of out of every 20 write operations.
        trimCount++;
        // The counter belongs to this PDLog instance, not to a probe and destination. Every 20th
        // insert trims only its own pair, so other pairs can exceed the limit until then.
        if (trimCount < 20) return;
        else trimCount = 0; // enables the rest of the trim method
        try {
            PreparedStatement query = null;
            ResultSet results = null;
            //  Get number of items in result
            query = dbConn.prepareStatement("SELECT * FROM LOG WHERE PROBE=? AND DESTINATION=? ORDER BY TIMESTAMP DESC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            query.setString(1, String.valueOf(probe));
            query.setString(2, String.valueOf(destination));
            results = query.executeQuery();

            int i = 0;
            while (results.next())
                i++;

            //  reduce as required
            if (i > config.getLogMax()) {
                ArrayList times = new ArrayList();	// array to hold timestamps larger than logMax

                i = 0; results.beforeFirst();
                while (results.next()) {
                    i++;
                    // Rows are newest first, so those past getLogMax are the oldest. With a limit
                    // of 100 and 105 rows, the timestamps of rows 101 to 105 are collected.
                    if (i > config.getLogMax())
                        times.add(new Long(results.getLong("TIMESTAMP")));
                }

                if (times.size() > 0) {
                    //  Now delete values so found
                    query.close();
                    query = dbConn.prepareStatement("DELETE FROM LOG WHERE PROBE=? AND DESTINATION=? AND TIMESTAMP=?");
                    Long tmp = null;

                    for (i = 0; i < times.size(); i++) {
                        tmp = (Long)times.get(i);
                        query.setString(1, String.valueOf(probe));
                        query.setString(2, String.valueOf(destination));
                        query.setLong(3, tmp.longValue());
                        int err = query.executeUpdate();
                        if (err == -1) {
                            log.warning("(PDLog) db delete error for LOG");
                        }
                    }
                }

                //  Release db link
                query.close();
                query = null;

                //  flush database with new transaction
                dbConn.commit();
            }
            else
                query.close();
        } catch (Exception e) {
            // Any failure here goes to DBRestart and is not thrown back to insert.
            PDCentral.DBRestart(e.getMessage());
        }
    }
}
