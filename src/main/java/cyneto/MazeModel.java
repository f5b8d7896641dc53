package cyneto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Serializable;
import java.util.Vector;

/** The maze: a fixed grid of walls and the objects in it.
 * The host sends the whole maze to a joining player.
 * It is the key listener of the game's view: the arrows move and turn
 * the eye and space shoots, through the client while joined to a host. */
public class MazeModel implements KeyListener, Serializable {

	/** The walls ('#'); the size fits a byte. */
	protected static final String[] LAYOUT = {
		"################",
		"#      #       #",
		"# #### # ##### #",
		"# #          # #",
		"# # ###  ### # #",
		"#   #      #   #",
		"### # #### # ###",
		"#     #  #     #",
		"# ### #  # ### #",
		"#   #      #   #",
		"# #   #  #   # #",
		"################",
	};
	/** The steps of the directions 0 to 3: north, east, south, west. */
	public static final int[] DX = { 0, 1, 0, -1 };
	public static final int[] DY = { -1, 0, 1, 0 };
	/** The width of a cell in the view, in pixels. */
	protected static final int CELL = 24;

	protected Vector occupants = new Vector();
	protected int lastId = 0;
	protected Physob eye;
	protected String notification;
	protected transient Engine engine;
	protected transient MazeClient client;
	protected transient Component paintComponent;

	/** Gives p an id unique in this maze. */
	public synchronized void registerPhysob(Physob p) {
		p.id = ++lastId;
	}

	/** Returns the occupant with this id, or null. */
	public Physob getPhysob(int id) {
		return find(id, null);
	}

	/** Returns the occupant in this cell, or null. */
	public Physob occupantAt(int x, int y) {
		return find(-1, new Point(x, y));
	}

	protected Physob find(int id, Point cell) {
		synchronized (occupants) {
			for (int i = 0; i < occupants.size(); i++) {
				Physob p = (Physob) occupants.elementAt(i);
				if (p.id == id || p.position.equals(cell))
					return p;
			}
		}
		return null;
	}

	public boolean isWall(int x, int y) {
		return LAYOUT[y].charAt(x) == '#';
	}

	public void addOccupant(Physob p) {
		p.maze = this;
		occupants.addElement(p);
		occupantChanged(p);
	}

	public void removeOccupant(Physob p) {
		occupants.removeElement(p);
		occupantChanged(p);
	}

	public void moveOccupant(Physob p, int x, int y) {
		p.position.setLocation(x, y);
		occupantChanged(p);
	}

	/** Moves p to a random open cell, facing a random way. */
	public void randomize(Physob p) {
		int x, y;
		do {
			x = (int) (Math.random() * LAYOUT[0].length());
			y = (int) (Math.random() * LAYOUT.length);
		} while (isWall(x, y) || occupantAt(x, y) != null);
		p.direction = (int) (Math.random() * 4);
		moveOccupant(p, x, y);
	}

	/** Hands the change on to the engine, and repaints. */
	public void occupantChanged(Physob p) {
		if (engine != null)
			engine.occupantChanged(p);
		if (paintComponent != null)
			paintComponent.repaint();
	}

	/** Returns the occupants in a (or in a new array if a is too small),
	 * ended by null. */
	public Physob[] getAllOccupants(Physob[] a) {
		synchronized (occupants) {
			int count = occupants.size();
			if (a.length <= count)
				a = new Physob[count + 1];
			occupants.copyInto(a);
			a[count] = null;
		}
		return a;
	}

	public void notify(String message) {
		notification = message;
		if (paintComponent != null)
			paintComponent.repaint();
	}

	public String lastNotification() {
		return notification;
	}

	public void setEye(Physob eye) {
		this.eye = eye;
	}

	public void setClient(MazeClient client) {
		this.client = client;
	}

	public MazeClient getClient() {
		return client;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public Engine getEngine() {
		return engine;
	}

	public void setPaintComponent(Component paintComponent) {
		this.paintComponent = paintComponent;
	}

	public void keyPressed(KeyEvent e) {
		MazeClient c = client;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			if (c != null)
				c.moveForward(eye);
			else
				Behavior.FORWARD.act(eye);
			break;
		case KeyEvent.VK_DOWN:
			if (c != null)
				c.moveBack(eye);
			else
				Behavior.BACK.act(eye);
			break;
		case KeyEvent.VK_LEFT:
			if (c != null)
				c.turnLeft(eye);
			else
				Behavior.LEFT.act(eye);
			break;
		case KeyEvent.VK_RIGHT:
			if (c != null)
				c.turnRight(eye);
			else
				Behavior.RIGHT.act(eye);
			break;
		case KeyEvent.VK_SPACE:
			if (c != null)
				c.shootMissile(eye);
			else
				Behavior.SHOOT_MISSILE.act(eye);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/** Draws the maze from above: the walls, each occupant by its
	 * appearance, the eye marked, and the last notification below. */
	public void paint(Graphics g) {
		g.setColor(Color.darkGray);
		for (int y = 0; y < LAYOUT.length; y++)
			for (int x = 0; x < LAYOUT[y].length(); x++)
				if (isWall(x, y))
					g.fillRect(x * CELL, y * CELL, CELL, CELL);
		Physob[] all = getAllOccupants(new Physob[0]);
		for (int i = 0; all[i] != null; i++)
			all[i].appearance.paint(g, all[i], CELL);
		g.setColor(Color.black);
		if (eye != null)
			g.drawRect(eye.position.x * CELL, eye.position.y * CELL,
					CELL - 1, CELL - 1);
		if (notification != null)
			g.drawString(notification, 4, LAYOUT.length * CELL + 16);
	}
}
