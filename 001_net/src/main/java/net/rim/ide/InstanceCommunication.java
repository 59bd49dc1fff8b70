/*
 * Lets IDE processes on the same host send each other commands as UDP datagrams on one fixed port.
 * startListening binds that port and starts a ReceiverThread, which takes packets only from the
 * local host. Each packet holds one command byte and then text: 'S' or 'R' searches, with 'R'
 * setting the meta flag; 'E' opens a file; 'L' goes to a line. Every action is queued onto the
 * Swing event thread. The send methods build the same packets, creating an unbound socket on first
 * use if this instance never listened.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.swing.SwingUtilities;

class 
InstanceCommunication 
{
	/**
	 * Sender and receiver share this port; binding it throws SocketException if it is already in
	 * use.
	 */
	final static int 		port = 7648;
	IDE 					ide;
	private DatagramSocket		socket;
	String 					fileToOpen;
	String 					searchText;
	/**
	 * Reset to false before each packet; only 'R' sets it.
	 */
	boolean 				searchMeta = false;
	int 					lineNumber;

	InstanceCommunication( IDE ide )
	{
		this.ide = ide;
	}

	static class ReceiverThread extends Thread
	{
		final InstanceCommunication	communication;
		ReceiverThread( InstanceCommunication communication )
		{
			this.communication = communication;
		}

		public void run()
		{
			// One buffer is reused for every packet; receive cuts off anything past 4096 bytes.
			byte[]	buffer = new byte[ 4096 ];
			try
			{
				setPriority( Thread.MIN_PRIORITY );
				while( true )
				{
					DatagramPacket	p = new DatagramPacket( buffer, buffer.length );
					try
					{
						// On a 5 second timeout the loop yields and waits again, so only an
						// IOException ends the thread.
						communication.socket.setSoTimeout( 5000 );
						communication.socket.receive( p );
					}
					catch( SocketTimeoutException se )
					{
						yield();
						continue;
					}
					if( !p.getAddress().equals( InetAddress.getLocalHost() ) )
						continue;
					communication.searchMeta = false;
					switch( buffer[ 0 ] )		// command byte
					{
						case 'R':
							communication.searchMeta = true;
							// fall through
						case 'S':		// search for the text on the event thread.
							// The payload is bytes 1 to length - 1, decoded with the platform
							// charset to match getBytes in the senders.
							communication.searchText = new String( buffer, 1, p.getLength() - 1 );
							// Copied into finals because the Runnable runs later, after the next
							// packet may have replaced the fields.
							final String text = communication.searchText;
							final boolean meta = communication.searchMeta;
							SwingUtilities.invokeLater( new Runnable()
							{
								public void run()
								{
									communication.ide.searchFor( text, meta );
								}
							});
							break;
						case 'E':
							communication.fileToOpen = new String( buffer, 1, p.getLength() - 1 );
							final String fileName = communication.fileToOpen;
							// open the file on the event thread.
							SwingUtilities.invokeLater( new Runnable()
							{
								public void run()
								{
									try
									{
										WindowContents c = communication.ide.getWindowManager().openFile( new File( fileName ) );
										communication.ide.updateDebugView( );
										c.onActivate();
									}
									catch ( IDEError idee )
									{
										communication.ide.showIdeError( idee );
									}
								}
							});
							break;
						case 'L':
							// The payload is decimal text as sendGotoLine writes it, for example
							// 'L' followed by "42".
							communication.lineNumber = Integer.parseInt( new String( buffer, 1, p.getLength() - 1 ) );
							final int line = communication.lineNumber;
							// go to the line on the event thread.
							SwingUtilities.invokeLater( new Runnable()
							{
								public void run()
								{
									try
									{
										communication.ide.gotoLineNumber( line );
									} catch ( IDEError idee )
									{
										communication.ide.showIdeError( idee );
									}
								}
							});
							break;
					}
				}
			}
			catch( IOException ie )
			{
			}
		}
	}

	void startListening()
	throws SocketException
	{
		socket = new DatagramSocket( port );
		(new ReceiverThread( this )).start();
	}

	private synchronized void ensureSocket()
	throws SocketException
	{
		// Synchronized so that concurrent senders create at most one socket.
		if ( socket == null )
			socket = new DatagramSocket();
	}

	void sendBytes( byte[] buffer )
	throws IOException
	{
		ensureSocket();
		DatagramPacket p = new DatagramPacket( buffer, buffer.length, InetAddress.getLocalHost(), port );
		socket.send( p );
	}

	void sendOpenFile( String filename )
	{
		try
		{
			// sendOpenFile("a.java") sends 'E' followed by the bytes of "a.java"; any send failure
			// is ignored.
			sendBytes( ( new StringBuffer().append( 'E' ).append( filename ) ).toString().getBytes() );
		}
		catch( IOException e )
		{
		}
	}

	void sendSearch( String search, boolean meta )
	{
		try
		{
			sendBytes( ( new StringBuffer().append( meta ? 'R' : 'S' ).append( search )).toString().getBytes() );
		}
		catch( IOException e )
		{
		}
	}

	void sendGotoLine( int line )
	{
		try
		{
			sendBytes( ( new StringBuffer().append( 'L' ).append( Integer.toString( line ) ) ).toString().getBytes() );
		}
		catch( IOException e )
		{
		}
	}
}
