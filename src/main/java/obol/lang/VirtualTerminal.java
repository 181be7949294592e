package obol.lang;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A window that stands in for a console: what is written to {@link #getOutputStream()} appears in
 * its text area, and each line typed into its field is echoed there and sent to the output set by
 * {@link #setOutput}. Its buttons interrupt the running phrase and reset the interpreter, and
 * closing it ends the program.
 */
public class VirtualTerminal extends Frame {
    private static final long serialVersionUID = 1L;
    public static final String VERSION = "$Id:VirtualTerminal.java 4 2006-03-30 15:13:42Z devuser $";

    private final TextArea  text      = new TextArea("", 24, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
    private final TextField field     = new TextField(80);
    private final Button    interrupt = new Button("Interrupt");
    private final Button    reset     = new Button("Reset");
    private final OutputStream stream = new TerminalStream();

    private volatile PrintWriter output;
    private volatile int limit = 0;           // at most this many lines are kept; 0 keeps them all

    /** Text waiting to be appended by the event thread; pending is true once that is scheduled. */
    private final StringBuilder waiting = new StringBuilder();
    private boolean pending = false;

    public VirtualTerminal(String title) {
        super(title);
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        text.setFont(font);
        text.setEditable(false);
        field.setFont(font);
        interrupt.setEnabled(false);

        Panel buttons = new Panel();
        buttons.add(interrupt);
        buttons.add(reset);
        Panel bottom = new Panel(new BorderLayout());
        bottom.add(field, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        add(text, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        pack();

        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { send(); }
        });
        interrupt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { Obol.stop(); field.requestFocus(); }
        });
        reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { Obol.refresh(); field.requestFocus(); }
        });
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) { field.requestFocus(); }
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
    }

    /** Lines typed by the user are written to output, each with its newline, and flushed. */
    public void setOutput(PrintWriter output) { this.output = output; }

    /** What is written to this stream, from any thread, appears in the window. */
    public OutputStream getOutputStream() { return stream; }

    /** Keeps at most n lines in the window; n of 0 or less keeps them all. */
    public void setLimit(int n) { limit = n; print(""); }

    /** Shows the prompt; the interpreter is idle until the next {@link #evaluating()}. */
    public void prompt() {
        interrupt.setEnabled(false);
        print(">> ");
    }

    /** Marks a phrase as running, which enables the Interrupt button. */
    public void evaluating() { interrupt.setEnabled(true); }

    /** Echoes the typed line and sends it on. Lines typed while a phrase runs are sent as well. */
    private void send() {
        String line = field.getText();
        field.setText("");
        print(line + "\n");
        PrintWriter out = output;
        if (out != null) {
            out.write(line + "\n");
            out.flush();
        }
    }

    /**
     * Queues s for the window. Appends happen on the event thread, in order, and a burst of
     * output is gathered into a single append.
     */
    private void print(String s) {
        synchronized (waiting) {
            waiting.append(s);
            if (pending) return;
            pending = true;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() { showWaiting(); }
        });
    }

    /** Appends the waiting text, drops the lines over the limit, and scrolls to the end. */
    private void showWaiting() {
        String s;
        synchronized (waiting) {
            s = waiting.toString();
            waiting.setLength(0);
            pending = false;
        }
        text.append(s);
        if (limit > 0) {
            // The last line counts even when it is unfinished, as after a prompt.
            String all = text.getText();
            int cut = all.length();
            for (int n = 0; n < limit && cut >= 0; n++) cut = all.lastIndexOf('\n', cut - 1);
            if (cut >= 0) text.replaceRange("", 0, cut + 1);
        }
        text.setCaretPosition(Integer.MAX_VALUE);
    }

    /**
     * Decodes bytes with the default charset, the one a PrintStream encodes with. The bytes of a
     * character split between two writes are kept until the rest arrive.
     */
    private class TerminalStream extends OutputStream {
        private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private byte[] rest = new byte[0];

        public void write(int b) { write(new byte[] { (byte) b }, 0, 1); }

        public synchronized void write(byte[] b, int off, int len) {
            ByteBuffer in = ByteBuffer.allocate(rest.length + len);
            in.put(rest).put(b, off, len).flip();
            CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
            decoder.decode(in, out, false);
            rest = new byte[in.remaining()];
            in.get(rest);
            print(out.flip().toString());
        }
    }
}
