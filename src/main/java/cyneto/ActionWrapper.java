package cyneto;

import java.io.Serializable;

/** An action for an object other than a client's own eye, named by id
 * so that it runs on the receiving maze's own object. */
public class ActionWrapper implements Serializable {

	protected int id;
	protected Action action;

	public ActionWrapper(Physob eye, Action action) {
		this.id = eye.id;
		this.action = action;
	}

	/** Runs the action on the object of this maze with the same id. */
	public void act(MazeModel maze) {
		action.act(maze.getPhysob(id));
	}
}
