/*
 * Tests the game without a window. One test plays locally with ticks run by hand, one hosts a game
 * over a socket server and joins two clients, and one joins a host whose maze is empty. The
 * helpers place players in set cells, send key presses straight to a maze's listener, and poll for
 * changes that arrive over the network.
 */
package cyneto;

import static org.junit.Assert.*;

import java.awt.Panel;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import cyneto.server.MazeServerSocket;

public class GameTest {

	/** Makes a player as Engine.processNewClient does, in a given cell. */
	static Physob player(MazeModel maze, String name, int x, int y,
			int direction) {
		Physob p = new Physob(name);
		p.setAppearance(SimpleAppearance.getHumanAppearance());
		maze.registerPhysob(p);
		maze.addOccupant(p);
		p.direction = direction;
		// The direction is set before the move, so the one change reported by moveOccupant carries
		// both.
		maze.moveOccupant(p, x, y);
		return p;
	}

	static void press(MazeModel maze, int key) {
		// Only the key code matters to keyPressed, so any component serves as the source.
		maze.keyPressed(new KeyEvent(new Panel(), KeyEvent.KEY_PRESSED, 0, 0,
				key, KeyEvent.CHAR_UNDEFINED));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts the condition once more
		// so that a timeout fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static int count(MazeModel maze) {
		// A zero-length array forces a new one of size count plus one, and the null after the
		// occupants ends the loop.
		Physob[] all = maze.getAllOccupants(new Physob[0]);
		int n = 0;
		while (all[n] != null)
			n++;
		return n;
	}

	@Test
	public void localPlay() throws Exception {
		// No engine is set on this maze and no client, so key presses run the Behavior actions
		// directly.
		MazeModel maze = new MazeModel();
		Physob alice = player(maze, "alice", 1, 1, 2);
		Physob bob = player(maze, "bob", 1, 4, 0);
		maze.setEye(alice);
		Engine engine = new Engine(maze);
		engine.quit();

		// Alice faces south (2), so she steps from (1,1) to the open cell (1,2). Right then turns
		// her to (2+1)%4 = 3, west, and the wall at (0,2) stops the next step.
		press(maze, KeyEvent.VK_UP);
		assertEquals(new Point(1, 2), alice.position);
		press(maze, KeyEvent.VK_RIGHT);
		press(maze, KeyEvent.VK_UP);
		assertEquals(new Point(1, 2), alice.position);
		assertEquals(3, alice.direction);

		press(maze, KeyEvent.VK_SPACE);
		// Occupants are kept in the order they were added, and the missile was added third.
		Physob missile = maze.getAllOccupants(new Physob[0])[2];
		assertEquals(new Point(1, 2), missile.position);
		// The next cell west, (0,2), is a wall, so in one tick the missile is removed and marked
		// -1.
		engine.process();
		assertNull(maze.getPhysob(missile.id));
		assertEquals(-1, missile.direction);

		// Left gives (3+3)%4 = 2, south. The first tick moves the missile to the open cell (1,3).
		// The second finds bob at (1,4), so it sends him elsewhere and removes the missile.
		press(maze, KeyEvent.VK_LEFT);
		press(maze, KeyEvent.VK_SPACE);
		engine.process();
		assertEquals(3, count(maze));
		assertEquals(new Point(1, 4), bob.position);
		engine.process();
		assertEquals(2, count(maze));
		assertNotEquals(new Point(1, 4), bob.position);
		assertEquals("alice hit bob", maze.lastNotification());
	}

	static MazeModel localMaze() {
		MazeModel maze = new MazeModel();
		maze.setEngine(new Engine(maze));
		return maze;
	}

	static boolean at(MazeModel maze, int id, int x, int y, int direction) {
		Physob p = maze.getPhysob(id);
		return p != null && p.position.equals(new Point(x, y))
				&& p.direction == direction;
	}

	@Test(timeout = 20000)
	public void hostingAndJoining() throws Exception {
		MazeModel host = new MazeModel();
		host.setEye(player(host, "host", 14, 9, 0));
		Engine engine = new Engine(host);
		host.setEngine(engine);
		MazeServerSocket server = new MazeServerSocket(0);
		engine.setServer(server);
		String address = "localhost:" + server.getListenerPort();
		MazeModel a = MazeClient.connect("alice", address, localMaze(),
				new Panel());
		MazeModel b = MazeClient.connect("bob", address, localMaze(),
				new Panel());
		assertEquals("alice", a.eye.name);
		assertSame(a.eye, a.getPhysob(a.eye.id));
		assertEquals("bob", b.eye.name);
		int alice = a.eye.id, bob = b.eye.id;

		// Moves are made on the host's maze, and the waits check that they reach both clients. The
		// path south from (1,1) is open through (1,4), so the missile hits bob at (1,5).
		host.getPhysob(alice).direction = 2;
		host.moveOccupant(host.getPhysob(alice), 1, 1);
		host.moveOccupant(host.getPhysob(bob), 1, 5);
		waitFor(() -> at(a, alice, 1, 1, 2) && at(b, alice, 1, 1, 2));
		press(a, KeyEvent.VK_UP);
		press(a, KeyEvent.VK_RIGHT);
		waitFor(() -> at(host, alice, 1, 2, 3) && at(a, alice, 1, 2, 3)
				&& at(b, alice, 1, 2, 3));

		press(a, KeyEvent.VK_LEFT);
		press(a, KeyEvent.VK_SPACE);
		waitFor(() -> "alice hit bob".equals(a.lastNotification())
				&& "alice hit bob".equals(b.lastNotification()));
		assertNotEquals(new Point(1, 5), b.eye.position);
		assertEquals(3, count(a));
		assertEquals(3, count(b));

		b.getClient().disconnect();
		waitFor(() -> "bob has left the game".equals(a.lastNotification())
				&& a.getPhysob(bob) == null && host.getPhysob(bob) == null);
		assertEquals("bob has left the game", host.lastNotification());

		// The socket is closed at once, which leaves a port with no listener, so connect has to
		// throw.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertThrows(Exception.class, () -> MazeClient.connect("carol",
				"localhost:" + closed.getLocalPort(), localMaze(), new Panel()));
		engine.stopServer();
	}

	/** A host with no one in its maze still serves a joining player. */
	@Test(timeout = 10000)
	public void joiningAnEmptyMaze() throws Exception {
		MazeModel host = new MazeModel();
		Engine engine = new Engine(host);
		host.setEngine(engine);
		MazeServerSocket server = new MazeServerSocket(0);
		engine.setServer(server);
		MazeModel a = MazeClient.connect("alice",
				"localhost:" + server.getListenerPort(), localMaze(), new Panel());
		assertEquals("alice", a.eye.name);
		engine.stopServer();
	}
}
