/*
 * Runs the maze simulation on its own thread and wakes about every period milliseconds to run one
 * tick. Each tick takes a snapshot of the occupants. If a server is attached, its queued client
 * commands are applied first. Then each occupant's pending behavior runs once. Changes reported
 * through occupantChanged go into a shared table, which the server step of a following tick drains
 * and sends along with any new notification. writeObject appends position and direction bytes
 * after every Physob. A player is added when a name string arrives and removed once the server
 * reports that client's connection closed.
 */
package cyneto;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Engine extends Thread implements ObjectWriter {

	protected MazeModel maze;
	protected MazeServer server;
	protected Hashtable changedOccupants = new Hashtable();
	protected boolean quitRequest = false;
	/**
	 * Milliseconds between tick starts, so 100 gives about ten ticks a second.
	 */
	protected long period = 100;
	protected long lastRun;

	public Engine(MazeModel maze) {
		this.maze = maze;
		start();
	}

	public void run() {
		lastRun = System.currentTimeMillis();
		// The monitor is held for the whole loop, but wait releases it, so quit can get in while
		// the thread sleeps; a tick in progress holds quit off until it ends.
		synchronized (this) {
			for (;;) {
				// Timed from the start of the last tick, so a 30 ms tick leaves a 70 ms wait, and
				// an overrun tick makes delay zero or negative and runs the next one at once.
				long nextRun = lastRun + period;
				long delay = nextRun - System.currentTimeMillis();
				try {
					if (delay > 0)
						this.wait(delay);
				} catch (InterruptedException e) {
				}
				// Checked whether the wait ended by timeout or by the interrupt from quit.
				if (quitRequest)
					return;
				lastRun = System.currentTimeMillis();
				process();
			}
		}
	}

	public void quit() {
		synchronized (this) {
			quitRequest = true;
			this.interrupt();
		}
	}

	/**
	 * Reused buffer for getAllOccupants; a null entry marks the end of the live occupants.
	 */
	protected Physob occupants[] = new Physob[100];
	protected String oldNotification;

	public void process() {
		occupants = maze.getAllOccupants(occupants);
		// once a tick, before the occupants act, so that clients see each
		// new occupant before it can leave
		try {
			if (server != null)
				processServer();
		}
		catch (Exception e) {
			System.out.println("Engine error:");
			e.printStackTrace();
		}
		for (int i = 0; i < occupants.length; i++) {
			try {
				Physob ob = occupants[i];
				if (ob == null)
					break;
				Behavior behavior = ob.behavior;
				// The behavior is cleared before it runs, so it acts at most once unless something
				// sets it again.
				ob.behavior = null;
				if (behavior != null) {
					Action action = behavior.doSomething(ob);
					if (action != null) {
						action.act(ob);
					}
				}
			}
			catch (Exception e) {
				System.out.println("Engine error:");
				e.printStackTrace();
			}
		}
	}

	protected Vector outputObjects = new Vector();

	public void processServer() throws Exception {
		Vector inputs = server.sampleInputObjects();
		if (inputs != null) {
			for (int i = 0; i < inputs.size(); i++) {
				ClientCommand c = (ClientCommand) inputs.elementAt(i);
				Object command = c.command;
				Object client = c.client;
				// A String is a join request carrying the player's name; a bare Action acts on
				// that client's own player; an ActionWrapper acts on the maze.
				if (command instanceof String) {
					processNewClient((String) command, client);
				} else if (command instanceof Action) {
					((Action) command).act((Physob) clientHash.get(client));
				} else if (command instanceof ActionWrapper) {
					ActionWrapper aw = (ActionWrapper) command;
					aw.act(maze);
				}
			}
		}

		// Set by the closed-client thunk installed in setServer.
		if (checkClients)
			checkForDeadClients();

		// The lock is shared with occupantChanged, so draining and clearing happen as one step,
		// and changes reported later wait for the next tick.
		synchronized (changedOccupants) {
			outputObjects.clear();
			Enumeration keys = changedOccupants.keys();
			while (keys.hasMoreElements()) {
				Physob ob = (Physob) keys.nextElement();
				outputObjects.addElement(ob);
			}
			changedOccupants.clear();
			String notification = maze.lastNotification();
			// Compared by reference, so each new notification string is sent once rather than on
			// every tick.
			if (notification != oldNotification) {
				oldNotification = notification;
				if (notification != null)
					outputObjects.addElement(notification);
			}
		}
		// Sent outside the lock, so occupants can keep reporting changes during the send.
		server.sendOutputObjects(outputObjects);
		outputObjects.clear();
	}

	/**
	 * After each object, a Physob gets three signed bytes for x, y and direction, which
	 * MazeClient.run reads back; values must fit in -128..127, which lets direction -1 pass.
	 */
	public void writeObject(Object object, ObjectOutputStream stream)
			throws IOException {
		stream.writeObject(object);
		if (object instanceof Physob) {
			Physob p = (Physob) object;
			stream.writeByte(p.position.x);
			stream.writeByte(p.position.y);
			stream.writeByte(p.direction);
		}
	}

	protected Hashtable clientHash = new Hashtable();

	/**
	 * The player is placed before the maze is sent, so the client's copy already contains it; the
	 * maze then the player are sent, the order MazeClient.connect reads them.
	 */
	protected void processNewClient(String name, Object client) {
		Physob player = new Physob(name);
		player.setAppearance(SimpleAppearance.getHumanAppearance());
		clientHash.put(client, player);
		maze.registerPhysob(player);
		maze.addOccupant(player);
		maze.randomize(player);

		server.sendObjectToClient(client, maze, false);
		server.sendObjectToClient(client, player, true);
		server.setOutputHook(this);

		maze.notify(name + " has joined the game");
	}

	protected void checkForDeadClients() {
		Enumeration keys = clientHash.keys();
		while (keys.hasMoreElements()) {
			Object client = keys.nextElement();
			if (server.isClientClosed(client)) {
				Physob eye = (Physob) clientHash.remove(client);
				maze.removeOccupant(eye);
				// direction -1 tells clients this player has left
				eye.direction = -1;
				maze.notify(eye.name + " has left the game");
			}
		}
	}

	/**
	 * Keyed by the occupant itself, so several changes within one tick collapse into one entry;
	 * nothing is recorded while no server is attached.
	 */
	public void occupantChanged(Physob occupant) {
		if (server == null)
			return;
		synchronized (changedOccupants) {
			changedOccupants.put(occupant, occupant);
		}
	}

	public MazeServer getServer() {
		return server;
	}

	protected boolean checkClients = false;

	public void setServer(MazeServer server) {
		synchronized (changedOccupants) {
			this.server = server;
			server.setClientClosedThunk(new Runnable() {
				public void run() {
					checkClients = true;
				}
			});
			// Changes recorded before this server existed are dropped.
			changedOccupants.clear();
		}
	}

	public MazeServer startServer() throws Exception {
		if (server != null)
			throw new Exception("Server already started");
		// Loaded by name at run time.
		Class serverClass = Class.forName("cyneto.server.MazeServerSocket");
		setServer((MazeServer) serverClass.newInstance());
		return server;
	}

	public void stopServer() {
		if (server == null)
			return;
		server.close();
		server = null;
	}
}
