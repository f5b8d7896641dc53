package cyneto;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes an object to a client stream in place of a plain writeObject.
 ** @see MazeServer#setOutputHook(ObjectWriter) */
public interface ObjectWriter {

	public void writeObject(Object object, ObjectOutputStream stream)
			throws IOException;
}
