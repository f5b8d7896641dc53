/*
 * Client side of a networked maze. connect opens a socket, sends the player's name, reads back the
 * maze and player, stops the old local engine and starts this reader thread. The thread applies
 * server messages to the local maze: an ActionWrapper acts on it, a Physob followed by x, y and
 * direction bytes adds, moves, turns or removes an occupant, and a String becomes a notification.
 * Player input travels the other way through sendAction. On a read error or disconnect, the socket
 * closes and a fresh local Engine takes over the maze.
 */
package cyneto;

import java.awt.Component;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MazeClient extends Thread {

	protected Socket socket;
	protected ObjectInputStream is;
	protected ObjectOutputStream os;
	protected MazeModel maze;
	protected Physob eye;
	protected boolean disconnecting = false;

	public MazeClient(MazeModel maze, Socket socket, ObjectInputStream is,
			ObjectOutputStream os, Physob eye) {
		this.maze = maze;
		this.socket = socket;
		this.is = is;
		this.os = os;
		this.eye = eye;
		maze.setClient(this);
		start();
	}

	public static MazeModel connect(String eyeName, String server,
			MazeModel oldMaze, Component keyboardPanel) throws Exception {
		String host = server;
		// Default port when no suffix is given; "example:1234" gives host "example" and port 1234.
		int port = 28026;
		int colonIdx = server.indexOf(':');
		if (colonIdx >= 0) {
			host = server.substring(0, colonIdx);
			port = Integer.parseInt(server.substring(colonIdx + 1));
		}
		Socket socket = new Socket(host, port);

		MazeModel maze = null;
		try {
			// The ObjectInputStream constructor blocks until the server's stream header arrives.
			ObjectInputStream is = new ObjectInputStream(
					socket.getInputStream());
			ObjectOutputStream os = new ObjectOutputStream(socket
					.getOutputStream());

			os.writeObject(eyeName);
			maze = (MazeModel) is.readObject();
			Physob eye = (Physob) is.readObject();
			// The eye is looked up by id in the received maze, so it is the object the maze holds
			// rather than the separately read copy.
			maze.setEye(maze.getPhysob(eye.id));

			// The old engine stops only after the handshake succeeds; on failure the socket closes
			// and the old maze keeps running.
			oldMaze.getEngine().quit();
			new MazeClient(maze, socket, is, os, eye);
			keyboardPanel.removeKeyListener(oldMaze);
			keyboardPanel.addKeyListener(maze);
			maze.setPaintComponent(keyboardPanel);
			return maze;
		}
		catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ex) {
			}
			throw e;
		}
	}

	public void disconnect() {
		// Set before closing, so the read failure the close causes in run is ignored.
		disconnecting = true;
		maze.setClient(null);
		try {
			socket.close();
		} catch (Exception e) {
		}
		Engine engine = new Engine(maze);
		maze.setEngine(engine);
	}

	public void run() {
		try {
			while (!disconnecting) {
				Object o = is.readObject();
				if (o instanceof ActionWrapper) {
					((ActionWrapper) o).act(maze);
				} else if (o instanceof Physob) {
					// The three bytes written after each Physob by Engine.writeObject.
					int newx = is.readByte();
					int newy = is.readByte();
					int newdir = is.readByte();
					occupantChanged((Physob) o, newx, newy, newdir);
				} else if (o instanceof String) {
					maze.notify((String) o);
				}
			}
		}
		catch (Exception e) {
			if (disconnecting)
				return;
			e.printStackTrace();
			maze.notify(e.toString());
			disconnect();
		}
	}

	protected void occupantChanged(Physob o, int newx, int newy, int newdir) {
		Physob occupant = maze.getPhysob(o.id);
		boolean changed = false;
		// An id the local maze lacks is a new occupant.
		if (occupant == null) {
			maze.addOccupant(o);
			occupant = o;
			changed = true;
		}
		if (occupant.direction != newdir) {
			// direction -1 means the player has left the game
			if (newdir == -1) {
				maze.removeOccupant(occupant);
				return;
			} else {
				occupant.direction = newdir;
				changed = true;
			}
		}
		// A position change drops the change flag and leaves the update to moveOccupant.
		if (newx != occupant.position.x
				|| newy != occupant.position.y) {
			changed = false;
			maze.moveOccupant(occupant, newx, newy);
		}
		// must be done after position has been set:
		if (changed)
			maze.occupantChanged(occupant);
	}

	public MazeModel getMaze() {
		return maze;
	}

	public void shootMissile(Physob eye) {
		sendAction(eye, Behavior.SHOOT_MISSILE);
	}

	public void moveForward(Physob eye) {
		sendAction(eye, Behavior.FORWARD);
	}

	public void moveBack(Physob eye) {
		sendAction(eye, Behavior.BACK);
	}

	public void turnLeft(Physob eye) {
		sendAction(eye, Behavior.LEFT);
	}

	public void turnRight(Physob eye) {
		sendAction(eye, Behavior.RIGHT);
	}

	/**
	 * Writes are serialized on the stream; the client's own player goes as a bare Action, which
	 * the server applies to that client's player, while other targets are wrapped with their
	 * Physob.
	 */
	public void sendAction(Physob eye, Action action) {
		try {
			synchronized (os) {
				if (eye == this.eye)
					os.writeObject(action);
				else
					os.writeObject(new ActionWrapper(eye, action));
				os.flush();
			}
		} catch (Exception e) {
			maze.notify(e.toString());
		}
	}
}
