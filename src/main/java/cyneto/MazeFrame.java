/*
 * Builds the game window around a local maze holding one player eye at a random open cell, with an
 * engine attached and the view set as the maze's paint target. Buttons are matched by their label
 * text. Start and Stop go to the engine's server. Connect and Disconnect first drop any current
 * client, and Connect then replaces the frame's maze with the one returned by MazeClient.connect.
 * Any exception from a button is shown as a notification on the current maze instead of being
 * thrown.
 */
package cyneto;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import cyneto.server.MazeServerSocket;

/** The game's window: a local game at start, which can host (Start
 * server, Stop server) or join another host (Connect, Disconnect).
 * The view paints the current maze and holds the keyboard focus. */
public class MazeFrame extends Frame implements ActionListener {

	protected MazeModel maze = new MazeModel();
	protected TextField nameField = new TextField("player", 10);
	protected TextField serverField = new TextField("localhost:28026", 16);
	/**
	 * The view reads the maze field each time it paints, so after Connect swaps the maze it draws
	 * the joined maze.
	 */
	protected Panel view = new Panel() {
		public void paint(Graphics g) {
			maze.paint(g);
		}
	};

	public MazeFrame() {
		super("cyneto");
		Panel controls = new Panel();
		controls.add(nameField);
		controls.add(serverField);
		String[] labels = { "Start server", "Stop server", "Connect",
				"Disconnect" };
		for (int i = 0; i < labels.length; i++) {
			Button button = new Button(labels[i]);
			button.addActionListener(this);
			controls.add(button);
		}
		add(controls, BorderLayout.NORTH);
		add(view, BorderLayout.CENTER);

		// The eye takes the name field's text at startup; later edits to the field only take
		// effect when Connect passes the field's text on.
		Physob eye = new Physob(nameField.getText());
		eye.setAppearance(SimpleAppearance.getHumanAppearance());
		maze.registerPhysob(eye);
		// addOccupant sets the eye's maze, which the player actions read. It must come before
		// randomize, which moves the eye by a maze call.
		maze.addOccupant(eye);
		maze.randomize(eye);
		maze.setEye(eye);
		maze.setEngine(new Engine(maze));
		maze.setPaintComponent(view);
		view.addKeyListener(maze);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		setSize(640, 420);
		setVisible(true);
		view.requestFocus();
	}

	/**
	 * A Button's action command defaults to its label, so these strings must match the labels
	 * given above.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("Start server")) {
				MazeServerSocket server = (MazeServerSocket) maze.getEngine()
						.startServer();
				maze.notify("Server listening on port "
						+ server.getListenerPort());
			} else if (command.equals("Stop server")) {
				maze.getEngine().stopServer();
			} else {
				// Both Connect and Disconnect end an existing connection before anything else.
				if (maze.getClient() != null)
					maze.getClient().disconnect();
				if (command.equals("Connect"))
					maze = MazeClient.connect(nameField.getText(),
							serverField.getText(), maze, view);
			}
		} catch (Exception ex) {
			// The message goes to whichever maze is current, so a failed Connect reports on the
			// maze kept.
			maze.notify(ex.toString());
		}
		// Clicking a button takes the focus, and keys are read from the view, so the focus is
		// handed back.
		view.requestFocus();
	}

	public static void main(String[] args) {
		new MazeFrame();
	}
}
