package com.hp.ov.pd.central;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Serves one request per connection: a single line is read and handed to PDClientHandler together
 * with the socket.
 */
public class PDClientThread extends Thread
{

	private Socket theClient;

	public PDClientThread( Socket client )
	{
		theClient = client;
	}

	public void run()
	{
		BufferedReader reader=null;
		PrintWriter send=null;
		try 
		{
			// The request line is decoded with the platform default charset, while the reply is
			// sent as UTF-8.
			reader = new BufferedReader(new InputStreamReader(theClient.getInputStream()));
			send = new PrintWriter(new OutputStreamWriter(theClient.getOutputStream(), "UTF8"), true);
		
			String inline = reader.readLine();
			reader = null;

			if( inline != null ) 
			{
				PDClientHandler handler = new PDClientHandler( inline , theClient );
				StringBuffer reply = handler.handle();
				// the writer sends the reply as UTF8
				if( reply != null )
					send.println( reply.toString() );
				send.flush();
				reply = null;
				inline = null;
				
				// close the client socket ourselves when the handler asks for it
				if( handler.getCloseClient() ) 
				{
					// A one-second pause comes before the close. Otherwise this thread does not
					// close the socket.
					try
					{
						sleep( 1000 );
						theClient.close();
					}
					catch( Exception ex ) {}
				}
				send = null;
			}
			else
				theClient.close();
		}
		catch (IOException ioEx) 
		{
			// if we can't get the client socket Streams, then there's
			// not much we can do for it but close it
			try
			{
				theClient.close();
			}
			catch( IOException cEx ) {}
		}
	}
}
