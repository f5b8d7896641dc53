package cyneto.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;

/** Runs the test server and two line clients as README starts them. */
public class MazeServerSocketTest {

	static Process start(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = MazeServerSocket.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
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
		readUntil(serverOutput, "MazeServer: started read thread");
		readUntil(serverOutput, "MazeServer: started read thread");

		new PrintStream(second.getOutputStream(), true).println("hello");
		BufferedReader firstOutput = output(first);
		BufferedReader secondOutput = output(second);
		String sender = readUntil(secondOutput, "Received: ");
		assertEquals("hello", readUntil(secondOutput, "Received: "));
		assertEquals(sender, readUntil(firstOutput, "Received: "));
		assertEquals("hello", readUntil(firstOutput, "Received: "));
		server.destroy();
		first.destroy();
		second.destroy();
	}
}
