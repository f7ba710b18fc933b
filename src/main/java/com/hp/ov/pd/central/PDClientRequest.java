/*
 * Listens on the given port in its own thread and hands each accepted connection to a newly
 * started, sequentially named PDClientThread, exiting the process on socket failure.
 */
package com.hp.ov.pd.central;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class PDClientRequest extends Thread 
{

	private int myPort=0;
	
	private ServerSocket		serverSocket;
	private Socket				incoming;

	public PDClientRequest( int port ) 
	{
		myPort = port;
	}

	public void run()
	{
		PDClientThread clientThread = null;
		
		// keep a value representing the next thread ID...
		int nextThreadSeq = 0;	
		
		try
		{
			serverSocket = new ServerSocket( myPort );

			while( true )
			{
				incoming = serverSocket.accept();
				clientThread = new PDClientThread( incoming );
				clientThread.setName( "central_client"+nextThreadSeq );
				// Names run from central_client0 to central_client10000, then the counter wraps to
				// 0 and names repeat.
				if( ++nextThreadSeq > 10000 )
					nextThreadSeq = 0;
				clientThread.start();
				clientThread = null;
			}
		}
		catch( IOException ioEx )
		{
			// possible fatal error for remote receive information
			System.out.println( "PDClientRequest could not get socket for client requests, IOException: "+ioEx );
			// A bind or accept failure ends the loop and the JVM with status 1.
			System.exit( 1 );
		}
	}

}
