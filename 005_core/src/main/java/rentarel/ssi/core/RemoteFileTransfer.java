/*
 * Standalone tool that copies one file over a single TCP connection. Without -server, it listens
 * on -port and streams the file named by -file to the first client, then closes. With -server, it
 * connects to that host and port, writes the received bytes to -file and prints the elapsed time.
 * The sending side must already be listening, because receiveFile tries to connect only once.
 */
package rentarel.ssi.core;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;

import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;

public class RemoteFileTransfer 
{
	private final int BUFFERLENGTH = 4096;

	public RemoteFileTransfer() { }
	/**
	 * Waits in accept with no timeout set until one client connects. The finally block closes the
	 * file, the accepted socket and the listening socket whether or not the copy succeeds.
	 */
	public void sendFile(int port, String fileName) throws IOException, SecurityException
	{
		ServerSocket fileServerSocket = null;
		Socket fileSocket = null;

		fileServerSocket = new ServerSocket(port);
		FileInputStream fis = null;
		try
		{
		fileSocket = fileServerSocket.accept();
		
		fis = new FileInputStream(fileName);
		OutputStream os = fileSocket.getOutputStream();
		byte[] bytes = new byte[BUFFERLENGTH];
		int bytesRead = 0;
		while ((bytesRead = fis.read(bytes)) != -1)
		{
			os.write(bytes, 0, bytesRead);
		}
		// Closing the output ends the stream, which is how the receiver's read loop learns that
		// the file is complete.
		os.close();
		}
		finally
		{
			if (fis != null) fis.close();
			if (fileSocket != null) fileSocket.close();
			fileServerSocket.close();
		}
	}
	public void receiveFile(String server, int port, String fileName)
	throws IOException, UnknownHostException, SecurityException
	{
		Socket fileClientSocket = null;
		fileClientSocket = new Socket(server, port);
		FileOutputStream fos = null;
		try
		{
		InputStream is = fileClientSocket.getInputStream();
		fos = new FileOutputStream(fileName);
		byte[] bytes = new byte[BUFFERLENGTH];
		int bytesRead = 0;
		// Timing starts after the connection is made and the local file is created, so it covers
		// only the byte copy.
		Calendar cal1 = Calendar.getInstance();
		while ((bytesRead = is.read(bytes)) != -1)
		{
			fos.write(bytes, 0, bytesRead);
		}
		fos.close();
		fileClientSocket.close();
		Calendar cal2 = Calendar.getInstance();
		long interval = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		System.out.println("File received in " + interval + " milliseconds");
		}
		finally
		{
			if (fos != null) fos.close();
			fileClientSocket.close();
		}
	}
	public static void main(String args[])
	{
		CommandLineOptions options = new CommandLineOptions();
		options.addOption("-port", "port", true, "the port number");
		options.addOption("-file", "file", true, "file to transfer");
		options.addOption("-server", "server", false, "server name");
		
		int port = 0;
		String file = null;
		String server = null;
		try
		{
			CommandLine cmd = options.parse(args);
	        port = cmd.getInteger("-port", 0);
	        file = cmd.getString("-file", 0);
	        // Whether -server is present selects receive mode; without it the program sends.
	        if (cmd.isSwitched("-server"))
	        {
	        	server = cmd.getString("-server", 0);
	        }
		}
        catch (CommandLineException e)
        {
        	System.err.println(e.getMessage());
        	options.printUsage(System.out, "RemoteFileTransfer");
        	System.exit(1);
        }
		
        RemoteFileTransfer transfer = new RemoteFileTransfer();
        if (server == null)
        {
        	System.out.println("Listening for a connection on port :" + port);
        	try 
        	{
	            transfer.sendFile(port, file);
            }
            catch (IOException e)
            {
	            System.err.println(e.getMessage());
            }
            catch (SecurityException e)
            {
	            System.err.println(e.getMessage());
            }
        }
        else
        {
        	try
        	{
        		transfer.receiveFile(server, port, file);
        	}
            catch (IOException e)
            {
	            System.err.println(e.getMessage());
            }
            catch (SecurityException e)
            {
	            System.err.println(e.getMessage());
            }
        }
	}
}
