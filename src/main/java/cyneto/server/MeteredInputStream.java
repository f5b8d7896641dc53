/*
 * Wraps a stream and counts the bytes delivered through it.
 */
package cyneto.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An input stream that counts the bytes read through it.
 ** @see MazeServerSocket#printStatistics() */
public class MeteredInputStream extends FilterInputStream {

	protected long bytesRead = 0;

	public MeteredInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			bytesRead++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// A result of -1 or 0 adds nothing. FilterInputStream's read(byte[]) calls this method, so
		// it is counted too.
		if (count > 0)
			bytesRead += count;
		return count;
	}

	public long getBytesRead() {
		return bytesRead;
	}
}
