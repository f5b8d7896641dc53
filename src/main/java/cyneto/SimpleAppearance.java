package cyneto;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

/** How an object in the maze is drawn: a disc of a color and a size,
 * with a line towards the way it faces. */
public class SimpleAppearance implements Serializable {

	protected Color color;
	/** The width of the disc, in percent of a cell. */
	protected int size;

	public SimpleAppearance(Color color, int size) {
		this.color = color;
		this.size = size;
	}

	public static SimpleAppearance getHumanAppearance() {
		return new SimpleAppearance(Color.blue, 80);
	}

	/** Draws ob in its cell, for cells of the given width. */
	public void paint(Graphics g, Physob ob, int cell) {
		int r = cell * size / 200;
		int x = ob.position.x * cell + cell / 2;
		int y = ob.position.y * cell + cell / 2;
		g.setColor(color);
		g.fillOval(x - r, y - r, 2 * r, 2 * r);
		g.setColor(Color.white);
		g.drawLine(x, y, x + MazeModel.DX[ob.direction] * r,
				y + MazeModel.DY[ob.direction] * r);
	}
}
