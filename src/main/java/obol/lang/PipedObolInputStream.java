package obol.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Objects;

/**
 * The reading end of a pipe fed by a {@link PipedObolOutputStream}. The bytes wait in an unbounded
 * queue, so any thread may write or read, whether or not earlier writers and readers still live.
 */
public class PipedObolInputStream extends InputStream {

    public static final String VERSION = "$Id:PipedObolInputStream.java 4 2006-03-30 15:13:42Z devuser $";

    private byte[] buf = new byte[256];
    private int first = 0, last = 0;        // the queued bytes are buf[first..last-1]

    /** Queues b[off..off+len-1] and wakes the waiting readers. */
    synchronized void receive(byte[] b, int off, int len) {
        if (last + len > buf.length) {
            // Moves the queued bytes to the front, into a bigger array when they would not fit.
            byte[] to = (last - first + len > buf.length) ? new byte[2 * (last - first + len)] : buf;
            System.arraycopy(buf, first, to, 0, last - first);
            last -= first; first = 0; buf = to;
        }
        System.arraycopy(b, off, buf, last, len);
        last += len;
        notifyAll();
    }

    /** Waits until a byte is queued. An interrupt ends the wait with an InterruptedIOException. */
    private void await() throws IOException {
        try {
            while (first == last) wait();
        } catch (InterruptedException exn) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    public synchronized int read() throws IOException {
        await();
        return buf[first++] & 0xff;
    }

    /** Waits for one byte, then returns whatever is queued, up to len bytes. */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) return 0;
        await();
        int n = Math.min(len, last - first);
        System.arraycopy(buf, first, b, off, n);
        first += n;
        return n;
    }

    public synchronized int available() { return last - first; }
}
