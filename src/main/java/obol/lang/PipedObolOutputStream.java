package obol.lang;

import java.io.OutputStream;

/**
 * The writing end of a pipe: every byte written becomes readable from the
 * {@link PipedObolInputStream} given to the constructor. Writing never blocks.
 */
public class PipedObolOutputStream extends OutputStream {

    public static final String VERSION = "$Id:PipedObolOutputStream.java 4 2006-03-30 15:13:42Z devuser $";

    private final PipedObolInputStream reader;

    public PipedObolOutputStream(PipedObolInputStream reader) {
        this.reader = reader;
    }

    public void write(int b) {
        reader.receive(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
        reader.receive(b, off, len);
    }
}
