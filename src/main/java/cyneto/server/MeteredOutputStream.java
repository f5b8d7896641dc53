package cyneto.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An output stream that counts the bytes written through it.
 ** @see MazeServerSocket#printStatistics() */
public class MeteredOutputStream extends FilterOutputStream {

	protected long bytesWritten = 0;

	public MeteredOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		bytesWritten++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		bytesWritten += len;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}
}
