package cyneto.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import cyneto.ClientCommand;

/** Runs the test server and two line clients as README starts them,
 * and checks what the server takes from a client. */
public class MazeServerSocketTest {

	/**
	 * Runs MazeServerSocket's main in a separate JVM that uses this test's class path. With no
	 * arguments it acts as the server, and with a host and port it acts as a line client.
	 */
	static Process start(String... args) throws Exception {
		// Four fixed slots hold the java binary, -cp, the class path and the main class. The
		// arguments follow them.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = MazeServerSocket.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout lets readUntil see every line the process prints.
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.start();
		// ends it also when the test times out
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	static BufferedReader output(Process process) {
		return new BufferedReader(new InputStreamReader(
				process.getInputStream()));
	}

	/**
	 * Skips lines until one starts with the prefix and returns the rest of that line. It returns
	 * null if output ends first.
	 */
	static String readUntil(BufferedReader reader, String start)
			throws Exception {
		for (String line; (line = reader.readLine()) != null;)
			if (line.startsWith(start))
				return line.substring(start.length());
		return null;
	}

	@Test(timeout = 20000)
	public void testServerPassesLinesToEveryClient() throws Exception {
		Process server = start();
		BufferedReader serverOutput = output(server);
		String port = readUntil(serverOutput, "Serving on port: ");
		Process first = start("localhost", port);
		Process second = start("localhost", port);
		// Waiting for two read-thread lines ensures both clients are being read before a line is
		// sent.
		readUntil(serverOutput, "MazeServer: started read thread");
		readUntil(serverOutput, "MazeServer: started read thread");

		new PrintStream(second.getOutputStream(), true).println("hello");
		BufferedReader firstOutput = output(first);
		BufferedReader secondOutput = output(second);
		// The first Received line each client prints must match between the two clients, and the
		// second must be the text sent.
		String sender = readUntil(secondOutput, "Received: ");
		assertEquals("hello", readUntil(secondOutput, "Received: "));
		assertEquals(sender, readUntil(firstOutput, "Received: "));
		assertEquals("hello", readUntil(firstOutput, "Received: "));
		server.destroy();
		first.destroy();
		second.destroy();
	}

	/** A client that sends an object of no class of the game's is closed,
	 * and what it sent before is kept. */
	@Test(timeout = 10000)
	public void serverClosesClientSendingOtherClasses() throws Exception {
		MazeServerSocket server = new MazeServerSocket(0);
		Socket socket = new Socket("localhost", server.getListenerPort());
		// The input stream is opened first because its constructor reads the stream header written
		// by the server's output stream.
		ObjectInputStream is = new ObjectInputStream(socket.getInputStream());
		ObjectOutputStream os = new ObjectOutputStream(
				socket.getOutputStream());
		os.writeObject("hello");
		os.writeObject(new Date());
		os.flush();
		// The server closes the connection after the Date, so the client's read ends in EOF.
		assertThrows(EOFException.class, is::readObject);
		// Only the String arrived as a command. The Date did not.
		Vector inputs = server.sampleInputObjects();
		assertEquals(1, inputs.size());
		assertEquals("hello", ((ClientCommand) inputs.elementAt(0)).command);
		server.close();
	}
}
