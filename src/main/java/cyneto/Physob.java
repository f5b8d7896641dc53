package cyneto;

import java.awt.Point;
import java.io.Serializable;

/** An object in the maze: a player or a missile. */
public class Physob implements Serializable {

	/** Unique in the maze.
	 ** @see MazeModel#registerPhysob(Physob) */
	public int id;
	public String name;
	/** The cell; coordinates fit in a byte. */
	public Point position = new Point();
	/** 0 to 3: north, east, south, west; -1 once it has left the maze. */
	public int direction;
	/** Asked by the Engine each tick; null for none. */
	public Behavior behavior;
	public SimpleAppearance appearance;
	/** The maze this object is in. */
	public MazeModel maze;

	public Physob(String name) {
		this.name = name;
	}

	public void setAppearance(SimpleAppearance appearance) {
		this.appearance = appearance;
	}
}
