package cyneto;

import java.awt.Color;
import java.io.Serializable;

/** What an object in the maze does on its own.  The Engine clears an
 * object's behavior and asks it for the action to take, once a tick;
 * a behavior that goes on sets itself on the object again.
 * The actions of a player stand here too. */
public abstract class Behavior implements Serializable {

	public static final Action FORWARD = new PlayerAction(0);
	public static final Action RIGHT = new PlayerAction(1);
	public static final Action BACK = new PlayerAction(2);
	public static final Action LEFT = new PlayerAction(3);
	public static final Action SHOOT_MISSILE = new PlayerAction(4);

	/** Returns the action ob is to take now, or null. */
	public abstract Action doSomething(Physob ob);

	/** A step or a turn by kind quarter turns (0 and 2 step forward and
	 * back unless a wall is there, 1 and 3 turn right and left), or,
	 * kind 4, a missile shot the way ob faces. */
	static class PlayerAction implements Action {
		protected int kind;

		PlayerAction(int kind) {
			this.kind = kind;
		}

		public void act(Physob ob) {
			MazeModel maze = ob.maze;
			if (kind == 4) {
				Physob missile = new Physob("missile");
				missile.setAppearance(new SimpleAppearance(Color.red, 30));
				missile.position.setLocation(ob.position);
				missile.direction = ob.direction;
				missile.behavior = new Missile(ob);
				maze.registerPhysob(missile);
				maze.addOccupant(missile);
			} else if (kind % 2 == 0) {
				int d = (ob.direction + kind) % 4;
				int x = ob.position.x + MazeModel.DX[d];
				int y = ob.position.y + MazeModel.DY[d];
				if (!maze.isWall(x, y))
					maze.moveOccupant(ob, x, y);
			} else {
				ob.direction = (ob.direction + kind) % 4;
				maze.occupantChanged(ob);
			}
		}
	}

	/** A missile's flight, one cell a tick, until it meets a wall or
	 * another occupant, which it sends to a random place. */
	static class Missile extends Behavior implements Action {
		protected Physob shooter;

		Missile(Physob shooter) {
			this.shooter = shooter;
		}

		public Action doSomething(Physob missile) {
			missile.behavior = this;
			return this;
		}

		public void act(Physob missile) {
			MazeModel maze = missile.maze;
			int x = missile.position.x + MazeModel.DX[missile.direction];
			int y = missile.position.y + MazeModel.DY[missile.direction];
			Physob target = maze.occupantAt(x, y);
			if (target != null) {
				maze.randomize(target);
				maze.notify(shooter.name + " hit " + target.name);
			}
			if (target != null || maze.isWall(x, y)) {
				maze.removeOccupant(missile);
				// direction -1 tells clients the missile has left
				missile.direction = -1;
			} else
				maze.moveOccupant(missile, x, y);
		}
	}
}
