package cyneto;

/** An object read from a client, with the client it came from. */
public class ClientCommand {

	/** The logical client identification key (typically a Socket). */
	public Object client;
	public Object command;

	public ClientCommand(Object client, Object command) {
		this.client = client;
		this.command = command;
	}
}
