package cyneto.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import cyneto.MazeServer;
import cyneto.ObjectWriter;

/** This class accepts connections from clients.
 * The messages from all clients are collected in the order
 * they are read.  The messages are batched up for
 * the caller when the caller requests them.  The caller can
 * then send the messages to all clients again, in a batch, one
 * at a time.  This class has "object" input and output; almost any
 * object can be sent to clients, and strings and objects of the game's
 * own classes can be read from them, but the objects do
 * require a unique "logical" client identification key ("Object"),
 * typically a java.net.Socket.
 * 
 * This class can fill the role of a MazeServer (an abstract interface
 * to a maze, used to process updates, or ask for commands, etc) or
 * can be used outside of that scenario.
 * 
 ** @design
 * This class uses a thread to accept connections one at a time
 * and one thread per client for reading objects from that client.
 * 
 ** @todo It might be possible (if contention is a problem) to use more
 ** threads for the reading.
 */
public class MazeServerSocket extends Thread implements MazeServer {

	protected static final boolean STATISTICS = false;
	protected static final int DEFAULT_READ_THREAD_COUNT = 1;

	protected Vector clients = new Vector();

	protected Vector meteredInputStreams = new Vector();
	protected Vector meteredOutputStreams = new Vector();

	/** The open client input streams ("readers").
	 * The synchronization is on clients. */
	protected Hashtable inputStreams = new Hashtable();
	/** The open client output streams ("writers").
	 * The synchronization is on clients. */
	protected Hashtable outputStreams = new Hashtable();

	protected ServerSocket serverSocket;

	protected Thread listenerThread;

	protected boolean shutdown = false;

	/** Make a listener on the default port. */
	public MazeServerSocket() throws IOException {
		this(28026);
	}

	/** Make a listener on the specified port. */
	public MazeServerSocket(int port) 
		throws IOException
	{
		start(port);
	}

	/** Performs the actual creation of the listener.
	 * Falls back to any free port if the given one cannot be used.
	 */
	protected void start(
		int port)
		throws IOException 
	{
		try {
			serverSocket = new ServerSocket(port);
		}
		catch (IOException e) {
			serverSocket = new ServerSocket(0);
		}
		start();
	}

	/** The thread entry point.
	 * Accepts client connections and starts a read thread for each.
	 */
	public void run() {
		System.out.println("MazeServer: started listener thread");
		while (!shutdown) {
			try {
				// wait for a connection
				Socket socket = serverSocket.accept();
				System.out.println("MazeServer: got a socket");
				InputStream mis = null;
				ObjectInputStream is = null;
				OutputStream mos = null;
				ObjectOutputStream os = null;
				boolean done = false;
				try {
					mos = socket.getOutputStream();
					if (STATISTICS) {
						mos = new MeteredOutputStream(mos);
						meteredOutputStreams.addElement(mos);
					}
					os = new ObjectOutputStream(mos);
					mis = socket.getInputStream();
					if (STATISTICS) {
						mis = new MeteredInputStream(mis);
						meteredInputStreams.addElement(mis);
					}
					// a client sending no header holds up the others 5 s at most
					socket.setSoTimeout(5000);
					is = new ObjectInputStream(mis);
					socket.setSoTimeout(0);
					// take from a client only strings and the game's own classes
					is.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
							"cyneto.*;!*"));

					done = true;
				} finally {
					if (!done) {
						socket.close();
					}
				}
				// add this to my list of clients
				synchronized (clients) {
					inputStreams.put(socket, is);
					outputStreams.put(socket, os);

					clients.addElement(socket);
				}

				startReadThread(socket, is);
			}
			catch (IOException e) {
				if (!shutdown) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Returns the port that the server is listening on.
	 ** @return the local ServerSocket port number, or 0 if closed */
	public int getListenerPort() {
		if (serverSocket == null) {
			return 0;
		}
		return serverSocket.getLocalPort();
	}

	/** Returns our inetAddress.
	 ** @return the local address of the ServerSocket, or null if closed */
	public InetAddress getInetAddress() {
		if (serverSocket == null) {
			return null;
		}
		return serverSocket.getInetAddress();
	}

	/** Close the listener and all client connections.
	 */
	public void close() {
		synchronized (clients) {
			shutdown = true;
			try {
				ServerSocket s = serverSocket;
				serverSocket = null;
				s.close();
			}
			catch (IOException e) {
			}

			for (int i=0;i<clients.size();i++) {
				Socket socket = (Socket)clients.elementAt(i);
				ObjectInputStream is = (ObjectInputStream)
							inputStreams.get(socket);
				ObjectOutputStream os = (ObjectOutputStream)
							outputStreams.get(socket);
				try {
					is.close();
				}
				catch (IOException e) {}
				try {
					os.close();
				}
				catch (IOException e) {}
				try {
					socket.close();
				}
				catch (IOException e) {}
			} // for all client sockets

			inputStreams.clear();
			outputStreams.clear();
			clients.removeAllElements();
		}
	}

	protected ObjectInputStream[]	isa = new ObjectInputStream[20];
	protected Socket[]				isClients = new Socket[20];
	/** This is the vector of result objects to process.
	 */
	protected Vector readObjects = new Vector();
	/** The persistent vector of sampled objects from the
	 * last call to sampleInputObjects().
	 * This can be drastically wrong if called before the prior
	 * call returns.
	 */
	protected Vector sampledObjects = new Vector();
	/** The last read stream to process.
	 ** @see #readObjects */
	protected int readIdx = 0;

	/** This method starts the thread required to read objects from a client.
	 * It assumes that the caller has established a bi-directional communication
	 * connections and that both are in a known state.
	 * The object input will be read from the stream given
	 * and assumes the caller has access to transmit via the socket.
	 ** @param client The logical client identifier.  This identifier will
	 ** be used to distinguish what entity the objects are from.
	 ** @param is The object input stream.
	 ** @see #readThreadLoop(Socket, ObjectInputStream) */
	public void startReadThread(
		final Socket client, 
		final ObjectInputStream is) 
	{
		new Thread(new Runnable() {
			public void run() {
				readThreadLoop(client, is);
			}
		}).start();
	}

	/** Reads objects and places them in the list of objects that the
	 * next caller can calculate and send off.
	 * This is a worker thread.
	 */
	public void readThreadLoop(Socket client, ObjectInputStream is) {
		System.out.println("MazeServer: started read thread");
		while (!shutdown) {
			try {
				Object o = null;
				try {
					o = is.readObject();
				} catch (IOException e) {
					closeClient(client);
					break; // exit the thread
				}
				synchronized (readObjects) {
					readObjects.addElement(new cyneto.ClientCommand(
								client, o));
				}
			}
			catch (Exception e) {
				if (!shutdown) {
					e.printStackTrace();
				}
			}
		} // while not shutdown
	} // readThreadLoop
	
	/** Returns an input sample.  Use this in order to perform more processing
	 * on the objects. The objects are returned in the order they were read.
	 ** @return null if there are no input objects ready or available.
	 ** Otherwise, a non-empty Vector of (ClientCommand).
	 ** @see #readObjects */
	public Vector sampleInputObjects() {
		sampledObjects.removeAllElements();
		synchronized (readObjects) {
			int cnt = readObjects.size();
			if (cnt == 0) {
				return null;
			}
			for (int i=0;i<cnt;i++) {
				sampledObjects.addElement(readObjects.elementAt(i));
			}
			// consume the objects
			readObjects.removeAllElements();
		}
		return sampledObjects;
	}

	protected ObjectOutputStream[] osa = new ObjectOutputStream[20];
	protected Socket[]				osClients = new Socket[20];

	protected ObjectWriter outputHook;

	/** Returns the output hook.
	 ** @see #setOutputHook(ObjectWriter) */
	public ObjectWriter getOutputHook() {
		return outputHook;
	}

	/** Sets an output hook used by sendOutputObjects.  The hook writes
	 * each object to the client stream in place of a plain writeObject. */
	public void setOutputHook(ObjectWriter outputHook) {
		this.outputHook = outputHook;
	}

	/** Send these objects to all clients, one client at a time.
	 */
	public void sendOutputObjects(Vector objects) {
		int		cnt = 0;
		int 	idx = 0;

		int		ocnt = objects.size();
		if (ocnt == 0) {
			return;
		}

		synchronized (clients) {
			cnt = clients.size();
			if (cnt == 0) {
				return;
			}
			// start with the client before the last read index
			idx = readIdx -1;
			if (idx < 0) {
				idx = 0;
			}
			if (idx >= cnt) {
				idx = cnt-1;
			}
			// copy the current client streams
			if (osa.length < cnt) {
				osa = new ObjectOutputStream[cnt+20];
				osClients = new Socket[cnt+20];
			}
			for (int i=0;i<cnt;i++) {
				Socket client = (Socket)clients.elementAt(i); 
				osClients[i] = client;
				osa[i] = (ObjectOutputStream)outputStreams.get(client);
			}
		}
		// write the outputs
		for (int i=idx,startIdx=idx;!shutdown;) {
			// write the object (ask the stream)
			try {
				ObjectOutputStream os = osa[i];
				for (int j=0;j<ocnt;j++) {
					Object o = objects.elementAt(j);
					if (outputHook != null) {
						outputHook.writeObject(o, os);
					}
					else {
						os.writeObject(o);
					}
				}
				os.flush();
				++i;
				if (i >=cnt) i=0;
				// we are done when we are back at the starting client
				if (i == startIdx) {
					break;
				}
			} catch (IOException e) {
				closeClient(osClients[i]);
				// skip the failed client
				++i;
				if (i >=cnt) i=0;
				if (i == startIdx) {
					break;
				}
			} catch (Exception e) {
				if (!shutdown) {
					e.printStackTrace();
				}
			}
		}
	} // sendOutputObjects()

	int statCnt = 0;
	public void printStatistics() {
		statCnt ++;
		long readCount = 0;
		long writeCount = 0;
		for (int i=0;i<meteredInputStreams.size();i++) {
			readCount += ((MeteredInputStream)meteredInputStreams.elementAt(
					i)).getBytesRead();
		}
		for (int i=0;i<meteredOutputStreams.size();i++) {
			writeCount += ((MeteredOutputStream)meteredOutputStreams.elementAt(
					i)).getBytesWritten();
		}
		System.out.println(""+statCnt+": in: "+readCount+", out: "+writeCount);
	}

	/** Sends an object to a client.  Will put the object into the ObjectOutputStream.
	 ** @param client The client Object as passed via the ClientCommand.
	 ** @param object the java.lang.Object to send.  It is not necessary to 
	 ** flush the object unless there is a later read that is dependent
	 ** on that change (unlikely).
	 ** @param flush true if the client should go ahead and send the info
	 ** or false if it should wait.  Use "false" for batching only. */
	public void sendObjectToClient(Object client, 
					Object object,
					boolean flush) 
	{
		ObjectOutputStream os = null;
		synchronized (clients) {
			os = (ObjectOutputStream)outputStreams.get(client);
			if (os == null) {
				return;
			}
		}
		try {
					// the write itself is not synchronized
			os.writeObject(object);
			if (flush) {
				os.flush();
			}
		}
		catch (IOException e) {
			closeClient(client);
		} 
		catch (Exception e) {
			if (!shutdown) {
				e.printStackTrace();
			}
		}
	} // sendObjectToClient

	/** This closes the client identified by the client object. */
	public void closeClient(Object clientObject) {
		Socket client = (Socket)clientObject;
			synchronized (clients) {

				// invoke the thunk (given by the server application)
				if (clientClosedThunk != null) {
					clientClosedThunk.run();
				}
				// remove the client from the streams and vectors
				ObjectInputStream is = (ObjectInputStream)
										inputStreams.remove(client);
				ObjectOutputStream os = (ObjectOutputStream)
										outputStreams.remove(client);
									

				clients.removeElement(client);
				// close the client 
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
				}
				try {
					client.close();
				} catch (IOException e) {
				}
			}
	}

	/** The thunk to run when a client is closed.
	 ** @see #closeClient(Object) */
	protected Runnable clientClosedThunk;

	/** Allow the caller to install a client thunk when clients close.
	 ** @param thunk the thunk (as a Runnable) that will be called when
	 ** a client closes.  It will be called on a possibly random thread. */
	public void setClientClosedThunk(Runnable thunk) {
		this.clientClosedThunk = thunk;
	}
	/** Returns true if the client has been closed.
	 ** @param client The opaque client object passed around in the ClientCommand objects. 
	 ** @return true if the client has been closed. */
	public boolean isClientClosed(Object client) {
		synchronized (clients) {
			return outputStreams.get(client) == null;
		}
	}

	public static void main(String[] args) {
		try {
			if (args.length > 1) {
				testClientMode(args[0],args[1]);
			}
			else {
				testServerMode();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static void testClientMode(String host,String port)
		throws Exception
	{
		int iport = Integer.parseInt(port);
		Socket sock = new Socket(host,iport);
		System.out.println("testClientMode: getting streams");
		final ObjectInputStream is = new ObjectInputStream(sock.getInputStream());
		final ObjectOutputStream os = new ObjectOutputStream(sock.getOutputStream());
		// launch a thread to print messages
		System.out.println("testClientMode: starting thread");
		(new Thread(new Runnable() {
			public void run() {
				System.out.println("testClientMode: started thread");
				while (true) {
					try {
						final Object o = is.readObject();
						System.out.println("Received: "+o);
					} catch (IOException e) {
						System.exit(0);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		})).start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			final String line = reader.readLine();
			if (line == null) {
				break; // end of input
			}
			try {
				os.writeObject(line);
				os.flush();
			} catch (IOException e) {
				break;
			}
		}
	}
	public static void testServerMode() 
		throws Exception 
	{
		MazeServerSocket server = new MazeServerSocket();
		System.out.println("Serving on port: "+server.getListenerPort());
		while (true) {
			Vector v = server.sampleInputObjects();
			if (v == null) {
				continue;
			}
			Vector out = new Vector();
			for (int i=0;i<v.size();i++){
				cyneto.ClientCommand c = (cyneto.ClientCommand)v.elementAt(i);
				out.addElement(new Integer(((Socket)c.client).getPort()));
				out.addElement(c.command);
			}
			server.sendOutputObjects(out);
		}
	}

}
