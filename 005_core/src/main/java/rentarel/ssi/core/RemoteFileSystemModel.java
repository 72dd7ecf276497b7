/*
 * Client for browsing and downloading files on a host that runs RemoteFileSystemViewServer. The
 * setters supply the host and ports, and open connects a text command socket and an object data
 * socket. After that, each query method writes a command tag and its parameters, one per line, on
 * the command socket, then reads exactly one serialized reply from the data socket. Downloads add
 * a short-lived third connection on the file transfer port. Calls must come in the order setters,
 * open, queries, close, because every query shares the same two streams.
 */
package rentarel.ssi.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

public class RemoteFileSystemModel
{
	// contains the name of the host workstation
	private String host;

	// contains the command port number, e.g. 8000
	private int commandPort = 0;
	
	// contains the data port number, e.g. 8001
	private int dataPort = 0;
	
	// contains the file transfer (download) port number, e.g. 8002
	private int fileTransferPort = 0;

	// socket used to send string commands
	private Socket stringSocket = null;

	// data socket
	private Socket dataSocket = null;

	// stream for reading objects from the data socket
	private ObjectInputStream dataInputStream = null;

	// stream for writing objects to the data socket
	private ObjectOutputStream dataOutputStream = null;

	/**
	 * Text writer on the command socket. It is created without auto-flush, so each request ends
	 * with flush or the server never sees the buffered lines.
	 */
	private PrintWriter stringOutputStream = null;

	// holds the length of a byte buffer to be used when downloading files
	private static final int BUFFER_LENGTH = 4096;
	
	// determines how long we should wait before concluding that the connection has failed
	private static int TIMEOUT = 20000;
	
	public RemoteFileSystemModel() { }

	void setHost(String host) 
	{
		this.host = host;
	}
	String getHost()
	{
		return host;
	}
	void setCommandPort(int port)
	{
		commandPort = port;
	}
	public int getCommandPort()
	{
		return commandPort;
	}
	public void setDataPort(int port)
	{
		dataPort = port;
	}
	public int getDataPort()
	{
		return dataPort;
	}
	public void setFileTransferPort(int port)
	{
		fileTransferPort = port;
	}
	public int getFileTransferPort()
	{
		return fileTransferPort;
	}
	/**
	 * Must run after setHost and the port setters. Each failure is logged and rethrown. If the
	 * data connection fails, the already connected command socket is closed before rethrowing.
	 */
	public void open() throws UnknownHostException, IOException
	{
		try
		{
			InetSocketAddress socketAddr = new InetSocketAddress(host, commandPort);
			stringSocket = new Socket();
			stringSocket.connect(socketAddr, TIMEOUT);
		}
		catch (UnknownHostException e)
		{
			System.err.println("Cannot resolve: " + host);
			throw e;
		}
		catch (IOException e)
		{
			System.err.println("Unable to establish I/O for the connection to " 
					+ host + "on port " + commandPort);
			throw e;
		}
		try 
		{
			dataSocket = new Socket (host, dataPort);
		}
		catch (UnknownHostException e)
		{
			System.err.println("Cannot resolve: " + host);
			stringSocket.close();
			throw e;
		}
		catch (IOException e)
		{
			System.err.println("Unable to establish I/O for the connection to: " + host 
					+ "on port " + dataPort);
			stringSocket.close();
			throw e;
		}

		// define the streams used to read/write from/to the server sockets
		dataInputStream = new ObjectInputStream (dataSocket.getInputStream());
		// This stream is created after the ObjectInputStream above, which mirrors the server,
		// where the output stream is created first. Each ObjectInputStream constructor blocks
		// until the peer's stream header arrives, so if both ends built their input stream first,
		// neither header would ever be sent.
		dataOutputStream = new ObjectOutputStream (dataSocket.getOutputStream());
		stringOutputStream = new PrintWriter (stringSocket.getOutputStream());
	}
	public void close()
	{
		try
		{
			// The terminate tag makes the server leave its command loop and close its own sockets.
			// The line is buffered here and reaches the server when the writer is closed below,
			// since closing a PrintWriter flushes it.
			stringOutputStream.println(RemoteFileSystemViewServer.terminate);
			dataInputStream.close();
			dataOutputStream.close();
			dataSocket.close();
			stringOutputStream.close();
			stringSocket.close();
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	/**
	 * Asks the server to build a file object for the given name with its own FileSystemView and
	 * returns the RemoteFile describing it. On an I/O or class error the message is printed and
	 * null is returned. The method is synchronized so that one call's command lines and its
	 * matching reply are never interleaved with another thread's.
	 */
	public synchronized RemoteFile createFileObject(String filename)
	{
	    RemoteFile rFile = null;
		try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.createFileObject);
			stringOutputStream.println(filename);
			stringOutputStream.flush();
			rFile = (RemoteFile)dataInputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
		}
		return rFile;
	}
	/**
	 * The server answers with a Boolean for the absolute path. False is returned both when the
	 * file is missing and when the exchange fails.
	 */
	public synchronized boolean fileExists(RemoteFile rFile)
	{
		boolean fileExists = false;
		try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.fileExists);
			stringOutputStream.println(rFile.getAbsolutePath());
			stringOutputStream.flush();
			fileExists = (Boolean)dataInputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
		}
		return fileExists;
	}
    /**
     * Sends two parameter lines, the parent path first and then the child name, which the server
     * reads in that order.
     */
    public synchronized RemoteFile getChild(RemoteFile parent, String filename)
    {
    	RemoteFile remoteFile = null;
		try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.getChild);
			stringOutputStream.println(parent.getAbsolutePath());
			stringOutputStream.println(filename);
			stringOutputStream.flush();
			remoteFile = (RemoteFile)dataInputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
		}
		return remoteFile;
    }
    /**
     * The command takes no parameters, so only the tag is sent before the reply is read.
     */
    public synchronized RemoteFile getDefaultDirectory()
    {
	    RemoteFile rFile = null;
		try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.getDefaultDirectory);
			stringOutputStream.flush();
			rFile = (RemoteFile)dataInputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
		}
		return rFile;
    }
    /**
     * The server lists the directory with file hiding on, so hidden entries are left out. Null
     * means the exchange failed, while an empty array means an empty directory.
     */
    public synchronized RemoteFile[] getFiles(RemoteFile file)
    {
        try 
        {
			stringOutputStream.println(RemoteFileSystemViewServer.getFiles);
			stringOutputStream.println(file.getAbsolutePath());
			stringOutputStream.flush();
			return (rentarel.ssi.core.RemoteFile[]) dataInputStream.readObject();
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
    }
    public synchronized RemoteFile getHomeDirectory()
    {
        try 
        {
			stringOutputStream.println(RemoteFileSystemViewServer.getHomeDirectory);
			stringOutputStream.flush();
			return (RemoteFile) dataInputStream.readObject();
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
    }
    /**
     * Null is returned on failure and also when the server finds no parent, because in that case
     * the server writes a null reply.
     */
    public synchronized RemoteFile getParentDirectory(RemoteFile remoteDir)
    {
        try 
        {
			stringOutputStream.println(RemoteFileSystemViewServer.getParentDirectory);
			stringOutputStream.println(remoteDir.getAbsolutePath());
			stringOutputStream.flush();
			return (RemoteFile) dataInputStream.readObject();
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
    }
    /**
     * The reply is cast to File[] rather than RemoteFile[] because the server sends the File
     * objects from its getRoots unchanged.
     */
    public synchronized File[] getRoots()
    {
        try 
        {
			stringOutputStream.println(RemoteFileSystemViewServer.getRoots);
			stringOutputStream.flush();
			return (File[]) dataInputStream.readObject();
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
			return null;
		}
    }
    /**
     * Both paths are sent as text. The Boolean reply is unboxed on return and stays false if the
     * exchange fails.
     */
    public synchronized boolean isParent(RemoteFile localParent, String localChild)
    {
    	Boolean parent = new Boolean(false);
		try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.isParent);
			stringOutputStream.println(localParent.getAbsolutePath());
			stringOutputStream.println(localChild);
			stringOutputStream.flush();
			parent = (Boolean)dataInputStream.readObject();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println(e.getMessage());
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
		}
		return parent;
    }
    /**
     * Downloads a remote file to localPath. If the server replies false because the file does not
     * exist, nothing is written. On true, the server has already opened its file port and waits in
     * accept, so this method connects, copies bytes until the server closes the stream, then sends
     * endTransferFile, which gets no reply on the data stream. Any exception is reported in an
     * error dialog instead of being thrown.
     */
    public synchronized void download(RemoteFile remoteFile, String localPath)
    {
    	Boolean canTransfer = new Boolean(false);
    	
    	try
		{
			stringOutputStream.println(RemoteFileSystemViewServer.transferFile);
			stringOutputStream.println(remoteFile.getAbsolutePath());
			stringOutputStream.flush();
			canTransfer = (Boolean)dataInputStream.readObject();
			if (canTransfer)
			{
				InetSocketAddress socketAddr = new InetSocketAddress(host, fileTransferPort);
				Socket fileSocket = new Socket();
				try
				{
					fileSocket.connect(socketAddr, TIMEOUT);
					FileOutputStream fos = new FileOutputStream(localPath);
					try
					{
						InputStream is = fileSocket.getInputStream();
						byte[] bytes = new byte[BUFFER_LENGTH];
						int bytesRead = 0;
						// read returns -1 only after the server closes its output following the
						// last byte, which marks the end of the file.
						while ((bytesRead = is.read(bytes)) != -1)
						{
							fos.write(bytes, 0, bytesRead);
						}
						// Notify the ViewServer that the file transfer is complete so that it can
						// release the file socket.
						stringOutputStream.println(RemoteFileSystemViewServer.endTransferFile);
						stringOutputStream.flush();
						is.close();
					}
					finally
					{
						fos.close();
					}
				}
				finally
				{
					fileSocket.close();
				}
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "File transfer from " + host
					+ " failed.", "File Transfer Error", JOptionPane.ERROR_MESSAGE);
		}
    }
	/**
	 * Command-line check that prints the server's default directory and its listing. Exactly three
	 * arguments are required. The file transfer port is never set because nothing here downloads.
	 */
	public static void main(String args[])
	{
		if (args.length != 3)
		{
			System.out.println("Usage: RemoteFileSystemModel host command_port# data_port#");
			return;
		}
		String host = args[0];
		int commandPort = Integer.parseInt(args[1]);
		int dataPort = Integer.parseInt(args[2]);
		
		RemoteFileSystemModel client = new RemoteFileSystemModel();
		client.setCommandPort(commandPort);
		client.setDataPort(dataPort);
		client.setHost(host);
		
		try
		{
			client.open();
			RemoteFile rDefault = client.getDefaultDirectory();
			if (rDefault == null)
				return;
			System.out.println("Received default directory : " + rDefault.getAbsolutePath());
			RemoteFile[] rFiles = client.getFiles(rDefault);
			if (rFiles == null)
				return;
			for (int i = 0; i < rFiles.length; i++)
			{
				System.out.println(rFiles[i].getAbsolutePath());
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally 
		{
		    client.close();
		}
	}
}
