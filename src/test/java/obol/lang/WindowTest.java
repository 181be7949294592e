package obol.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/** The window as main sets it up with -w, and the pipe that feeds it. */
class WindowTest
{
  static void collect(Container c, java.util.List<Component> into)
  { for (Component k : c.getComponents())
    { into.add(k);
      if (k instanceof Container) collect((Container) k, into);
    }
  }

  static <T> T find(Container c, Class<T> type, String label)
  { java.util.List<Component> all = new ArrayList<Component>();
    collect(c, all);
    for (Component k : all)
      if (type.isInstance(k) && (label == null || ((Button) k).getLabel().equals(label))) return type.cast(k);
    throw new AssertionError("no " + type.getSimpleName());
  }

  static TextArea text;
  static TextField field;

  static void fire(Component c) throws Exception
  { EventQueue.invokeAndWait(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "")));
  }

  static void type(String line) throws Exception
  { EventQueue.invokeAndWait(() -> field.setText(line));
    fire(field);
  }

  /** The window's text, read on the event thread, which appends and trims it */
  static String shown() throws Exception
  { String[] s = new String[1];
    EventQueue.invokeAndWait(() -> s[0] = text.getText());
    return s[0];
  }

  /** What the window shows after the typed line, up to the next prompt */
  static String answer(String line) throws Exception
  { String echo = ">> " + line + "\n";
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(1))
    { String s = shown();
      int i = s.lastIndexOf(echo);
      if (i >= 0 && s.endsWith(">> ") && s.length() >= i + echo.length() + 3)
        return s.substring(i + echo.length(), s.length() - 3);
    }
    throw new AssertionError("no answer to " + line + " in\n" + shown());
  }

  static String enter(String line) throws Exception { type(line); return answer(line); }

  @Test void typedPhrasesAreEvaluatedInTheWindow() throws Exception
  { InputStream in = System.in;
    java.io.PrintStream out = System.out, err = System.err;
    Obol.terminal = null;
    Throwable[] failed = new Throwable[1];
    // Programs.main first resets the flags that earlier programs left, as a fresh start has them
    Thread main = new Thread(() -> { try { Programs.main("", "-w", "-h", "40"); } catch (Throwable e) { failed[0] = e; } });
    main.setDaemon(true);
    main.start();
    try
    { for (int i = 0; i < 500 && Obol.terminal == null; i++) Thread.sleep(20);
      text = find(Obol.terminal, TextArea.class, null);
      field = find(Obol.terminal, TextField.class, null);
      for (int i = 0; i < 500 && !shown().endsWith(">> "); i++) Thread.sleep(20);
      assertEquals("42\n", enter("6 * 7;"));
      assertEquals("[Exited: 3]\n", enter("system.exit(3);"));
      // each phrase runs on a thread of its own, and the window waits for it however soon it ends
      for (int i = 0; i < 1000; i++) assertEquals(i + "\n", enter(i + ";"));
      assertTrue(shown().split("\n", -1).length <= 40, shown());
      // a long loop is interrupted and the window goes on
      type("while true do {};");
      for (int i = 0; i < 500 && (Obol.interaction == null || !Obol.interaction.isAlive()); i++) Thread.sleep(10);
      fire(find(Obol.terminal, Button.class, "Interrupt"));
      assertTrue(answer("while true do {};").contains("[Interrupted]"), shown());
      // reset gives a fresh interpreter
      enter("let z = 5;");
      fire(find(Obol.terminal, Button.class, "Reset"));
      assertTrue(enter("z;").contains("undeclared: z"), shown());
    }
    finally
    { // an interrupt ends the input the interpreter waits for
      for (int i = 0; i < 50 && main.isAlive(); i++) { main.interrupt(); main.join(200); }
      System.setIn(in); System.setOut(out); System.setErr(err);
      Obol.window = false; Obol.allowscripting = true;
      if (Obol.terminal != null) Obol.terminal.dispose();
      Obol.terminal = null;
    }
    assertFalse(main.isAlive());
    assertNull(failed[0]);
  }

  @Test void pipeOutlivesTheThreadsThatWriteAndReadIt() throws Exception
  { PipedObolInputStream in = new PipedObolInputStream();
    PipedObolOutputStream out = new PipedObolOutputStream(in);
    Thread writer = new Thread(() -> out.write("ab".getBytes(), 0, 2));
    writer.start(); writer.join();
    int[] got = new int[1];
    Thread reader = new Thread(() -> { try { got[0] = in.read(); } catch (IOException e) { got[0] = -2; } });
    reader.start(); reader.join();
    assertEquals('a', got[0]);
    out.write('c');
    byte[] b = new byte[1000];
    assertEquals(2, in.read(b, 0, b.length));
    assertEquals("bc", new String(b, 0, 2));
    // the queue moves and grows as a long line arrives
    byte[] line = new byte[700];
    for (int i = 0; i < line.length; i++) line[i] = (byte) ('a' + i % 26);
    out.write(line, 0, 200);
    assertEquals(100, in.read(b, 0, 100));
    out.write(line, 200, 100);
    out.write(line, 300, 400);
    assertEquals(600, in.read(b, 100, 900));
    assertArrayEquals(line, java.util.Arrays.copyOf(b, 700));
  }
}
