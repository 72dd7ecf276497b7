package rentarel.ssi.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.filechooser.FileSystemView;

/**
 * RemoteFileSystemViewServer can be started with the following command from the command line:
 * 
 *  java -classpath .;rentarel.jar rentarel.ssi.core.RemoteFileSystemViewServer command_port# data_port# file_transfer_port#
 *  
 *  where command_port#, data_port# and file_transfer_port# are integers, e.g. 8000, 8001, 8002 respectively.
 *  
 *  RemoteFileSystem uses a simple application protocol to communicate with the client.  First, 
 *  the client sends a valid command tag.  Next, the client sends any required input parameters, one 
 *  per line.  Finally, the client reads the objects that are returned by the server on the object
 *  stream.  Except for getRoots, the file objects returned by the server are instances of class
 *  RemoteFile in order to prevent ClassNotFound exceptions from occurring.
 *    
 */
public class RemoteFileSystemViewServer 
{
	// wait at most 60 seconds for a client connection
    private static final int TIMEOUT = 60000;
 
    public final static String createFileObject = "createFileObject";
    public final static String fileExists = "fileExists";
    public final static String getChild = "getChild";
    public final static String getFiles = "getFiles";
    public final static String getDefaultDirectory = "getDefaultDirectory";
    public final static String getHomeDirectory = "getHomeDirectory";
    public final static String getParentDirectory = "getParentDirectory";
    public final static String getRoots = "getRoots";
    public final static String isParent = "isParent";
    public final static String terminate = "terminate";
    public final static String transferFile = "transferFile";
    public final static String endTransferFile = "endTransferFile";

    // holds the length of a byte buffer to be used when downloading files
    private static final int BUFFER_LENGTH = 4096;
    
	// contains the command port number, e.g. 8000
	private int commandPort = 0;
	
	// contains the data port number, e.g. 8001
	private int dataPort = 0;

	// contains the file transfer port number, e.g. 8002
	private int fileTransferPort = 0;
	
	// buffered reader for reading Strings from the client
	private BufferedReader stringInputStream = null;
	
	// stream for writing objects to the client socket
	private ObjectOutputStream dataOutputStream = null;
	
	// stream for reading objects from the client socket
	private ObjectInputStream dataInputStream = null;
	
	// FileSystemView is the API used to access the local file system
    private FileSystemView fileView = null;
	
	// data socket
	private Socket dataSocket = null;
	
	// server socket for file downloads
	private ServerSocket fileServerSocket = null;
	
	// file socket used to quickly transfer files to a client
	private Socket fileSocket = null;
	
	public RemoteFileSystemViewServer() {}

    public void setCommandPort(int port)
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
	public void serve() throws IOException, ClassNotFoundException
	{
		ServerSocket serverSocket = null;
		Socket socket = null;
		ServerSocket dataServerSocket = null;
		try 
		{
			dataServerSocket = new ServerSocket(dataPort);
            dataServerSocket.setSoTimeout(TIMEOUT);
		}
		catch (IOException e)
		{
		    System.err.println("Could not listen on port:" + dataPort);
		    throw e;
		}
		System.out.println("Opening port " + dataPort + " for data.");
		
		try
		{
		    serverSocket = new ServerSocket(commandPort);
		    serverSocket.setSoTimeout(TIMEOUT);
        }
        catch (IOException e)
        {
            System.err.println("Could not listen on port:" + commandPort);
            throw e;
        }
		System.out.println("Opening port " + commandPort + " for commands.");
		
		try
		{
		    socket = serverSocket.accept();
		    System.out.println("Client connection on command port accepted.");
		}
		catch (IOException e)
		{
		    System.err.println("Client connection on command port failed.");
		    throw e;
		}
		
	    try
	    {
	        dataSocket = dataServerSocket.accept();
	        System.out.println("Client connection on data port accepted.");
	    }
	    catch (IOException e)
	    {
	        System.err.println("Client connection on data port failed.");
	        throw e;
	    }
	    
		// get an instance of the FileSystemView which is implemented differently depending
	    // on the operating system
	    fileView = FileSystemView.getFileSystemView();
		
		// define the buffered reader and writers used to read/write from/to the client socket
	    stringInputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		dataOutputStream = new ObjectOutputStream(dataSocket.getOutputStream());
		dataInputStream = new ObjectInputStream(dataSocket.getInputStream());
		
		// loop until the client terminates the dialog
		String lineIn;
		try
		{
		while ((lineIn = stringInputStream.readLine()) != null)
		{
		    System.out.println("Server received : " + lineIn);
		    if (lineIn.equals(terminate))
		    {
		        // the "terminate" token means we finished serving this client
		        break;
		    }
		    processCommand(lineIn);
		}
		System.out.println("Terminating server");
		}
		finally
		{
		
		// close down streams and sockets
		stringInputStream.close();
		socket.close();
		serverSocket.close();
		dataOutputStream.close();
		dataInputStream.close();
		dataSocket.close();
		dataServerSocket.close();
		}
	}
	private void processCommand(String command) throws IOException, ClassNotFoundException
	{
	    // input parameters, if any, will be interpreted literally as String objects, one per line
		if (command.equals(createFileObject))
		{
			// this command requires a file name as an input parameter
			String filename = stringInputStream.readLine();
			// create the RemoteFile instance using the fileView contained in the server's VM on
			// the host workstation
			RemoteFile remoteFile = getRemoteFile(fileView.createFileObject(filename));
			dataOutputStream.writeObject(remoteFile);
		}
		else if (command.equals(fileExists))
		{
			String filename = stringInputStream.readLine();
			File file = fileView.createFileObject(filename);
			Boolean exists = new Boolean(file.exists());
			dataOutputStream.writeObject(exists);
		}
		else if (command.equals(getChild))
		{
			// this command requires 2 input parameters, file parent and filename
			String parentName = stringInputStream.readLine();
			String filename = stringInputStream.readLine();
			File parent = fileView.createFileObject(parentName);
			RemoteFile remoteFile = getRemoteFile(fileView.getChild(parent, filename));
			dataOutputStream.writeObject(remoteFile);
		}
		else if (command.equals(getDefaultDirectory))
		{
			RemoteFile remoteFile = getRemoteFile(fileView.getDefaultDirectory());
			dataOutputStream.writeObject(remoteFile);
		}
		else if (command.equals(getFiles))
		{
			String filePath = stringInputStream.readLine();
			RemoteFile[] remoteFiles = 
				getFiles(fileView.createFileObject(filePath), true);
			try 
			{
				dataOutputStream.writeObject(remoteFiles);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		else if (command.equals(getHomeDirectory))
		{
			RemoteFile remoteFile = getRemoteFile(fileView.getHomeDirectory());
			dataOutputStream.writeObject(remoteFile);
		}
		else if (command.equals(getParentDirectory))
		{
			String localChild = stringInputStream.readLine();
			File file = fileView.createFileObject(localChild);
			File parentFile = fileView.getParentDirectory(file);
			RemoteFile remoteParent = (parentFile == null) ? null : getRemoteFile(parentFile);
			dataOutputStream.writeObject(remoteParent);
		}
		else if (command.equals(getRoots))
		{
			File roots[] = fileView.getRoots();
			dataOutputStream.writeObject(roots);
		}
		else if (command.equals(isParent))
		{
			String localParentName = stringInputStream.readLine();
			String localChildName = stringInputStream.readLine();
			File localParent = fileView.createFileObject(localParentName);
			File localChild = fileView.createFileObject(localChildName);
			Boolean parent = new Boolean(fileView.isParent(localParent, localChild));
			dataOutputStream.writeObject(parent);
		}
		else if (command.equals(RemoteFileSystemViewServer.transferFile))
		{
			String filename =  stringInputStream.readLine();
			File file = fileView.createFileObject(filename);
			Boolean canTransfer = new Boolean(file.exists());
			if (canTransfer)
			{
				if (fileServerSocket != null)
				{
					fileServerSocket.close();
				}
				// the file port listens before the reply sends the client to it
				fileServerSocket = new ServerSocket(fileTransferPort);
			}
			dataOutputStream.writeObject(canTransfer);
			if (canTransfer)
			{
				dataOutputStream.flush();
				transferFile(filename);
			}
		}
		else if (command.equals(RemoteFileSystemViewServer.endTransferFile))
		{
			endTransferFile();
		}
		dataOutputStream.flush();
	}
	private RemoteFile getRemoteFile(File file)
	{		
		RemoteFile remoteFile = new RemoteFile();
		remoteFile.setComputerNode(fileView.isComputerNode(file));
		remoteFile.setDriveFile(fileView.isDrive(file));
		remoteFile.setFileSystem(fileView.isFileSystem(file));
		remoteFile.setFileSystemRoot(fileView.isFileSystemRoot(file));
		remoteFile.setFloppyDrive(fileView.isFloppyDrive(file));
		remoteFile.setHiddenFile(fileView.isHiddenFile(file));
		remoteFile.setRoot(fileView.isRoot(file));
		remoteFile.setTraversable(fileView.isTraversable(file));
		remoteFile.setSystemDisplayName(fileView.getSystemDisplayName(file));
		remoteFile.setSystemIcon(fileView.getSystemIcon(file));
		remoteFile.setSystemTypeDescription(fileView.getSystemTypeDescription(file));
		remoteFile.setAbsolutePath(file.getAbsolutePath());
		remoteFile.setName(file.getName());
		return remoteFile;
	}
	private RemoteFile[] getFiles(File file, boolean useFileHiding)
	{
		File[] files = fileView.getFiles(file, useFileHiding);
		RemoteFile[] remoteFiles = new RemoteFile[files.length];
		for (int i = 0; i < files.length; i++)
		{
			remoteFiles[i] = getRemoteFile(files[i]);
		}
		return remoteFiles;
	}
	private void transferFile(String localFilename)
	{
		try 
		{
			fileServerSocket.setSoTimeout(TIMEOUT);
		}
		catch (IOException e)
		{
			System.err.println("Could not listen on port:" + fileTransferPort);
			return;
		}
		try 
		{
			fileSocket = fileServerSocket.accept();
		}
		catch (IOException e)
		{
			System.err.println("Client connection on command port failed.");
			return;
		}
		try 
		{
			OutputStream os = fileSocket.getOutputStream();
			try
			{
			FileInputStream fis = new FileInputStream(localFilename);
			try
			{
			byte[] bytes = new byte[BUFFER_LENGTH];
			int bytesRead = 0;
			while ((bytesRead = fis.read(bytes, 0, bytes.length)) != -1)
			{
				os.write(bytes, 0, bytesRead);
			}
			os.close();
			}
			finally
			{
				fis.close();
			}
			}
			finally
			{
				fileSocket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	private void endTransferFile()
	{
		try
		{
			if (fileSocket != null)
			{
				fileSocket.close();
			}
			if (fileServerSocket != null)
			{
				fileServerSocket.close();
			}
		}
		catch (IOException e)
		{
			System.err.println("Error closing file transfer sockets");
		}
	}
	public static void main(String[] args)
	{
		if (args.length < 3)
		{
			System.out.println("Usage: RemoteFileSystemViewServer command_port# data_port# file_transfer_port#");
			return;
		}
		int commandPort = Integer.parseInt(args[0]);
		int dataPort = Integer.parseInt(args[1]);
		int fileTransferPort = Integer.parseInt(args[2]);

		RemoteFileSystemViewServer server = new RemoteFileSystemViewServer();
		server.setCommandPort(commandPort);
		server.setDataPort(dataPort);
		server.setFileTransferPort(fileTransferPort);
		try {
	        server.serve();
        }
        catch (ClassNotFoundException e) {
	        e.printStackTrace();
        }
        catch (IOException e) {
	        e.printStackTrace();
        }
	}
}
