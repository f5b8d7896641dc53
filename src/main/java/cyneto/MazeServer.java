package cyneto;

import java.util.Vector;

/** The server side of a networked game, as the Engine sees it:
 * commands come in from the clients, and changes go out to them.
 ** @see cyneto.server.MazeServerSocket */
public interface MazeServer {

	/** Returns the commands read since the last call, in the order
	 * they were read.
	 ** @return null if there are none, else a Vector of (ClientCommand). */
	public Vector sampleInputObjects();

	/** Sends these objects to all clients. */
	public void sendOutputObjects(Vector objects);

	/** Sends one object to one client. */
	public void sendObjectToClient(Object client, Object object, boolean flush);

	/** Sets the writer used by sendOutputObjects for each object. */
	public void setOutputHook(ObjectWriter outputHook);

	/** Returns true if the client has been closed. */
	public boolean isClientClosed(Object client);

	/** Sets the thunk run when a client closes. */
	public void setClientClosedThunk(Runnable thunk);

	/** Closes the listener and all clients. */
	public void close();
}
