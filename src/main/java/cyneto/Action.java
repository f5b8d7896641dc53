package cyneto;

import java.io.Serializable;

/** Something an object in the maze does: a step, a turn, a shot.
 * Actions are sent from a joined player to the host. */
public interface Action extends Serializable {

	/** Performs this action on ob, in the maze it is in. */
	public void act(Physob ob);
}
