package obol.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs programs through Obol.main in this JVM, as the command line does, with stdin given and
 * stdout and stderr captured.
 */
class Programs
{
  static Path dir;

  /** Writes a file in a fresh temporary folder shared by one test class run */
  static Path file(String name, String text) throws IOException
  { if (dir == null) dir = Files.createTempDirectory("obol");
    Path p = dir.resolve(name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, text);
    return p;
  }

  /** The captured stdout and stderr of main(args) given input on stdin */
  static String[] main(String input, String... args) throws Exception
  { java.io.PrintStream out = System.out, err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    Obol.scripting = false; Obol.allowscripting = true; Obol.continuing = false;
    Obol.printing = false; Obol.prettyprint = false; Obol.printQuote = false; Obol.window = false;
    try
    { System.setOut(new java.io.PrintStream(o, true));
      System.setErr(new java.io.PrintStream(e, true));
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      Obol.main(args);
    }
    finally
    { System.setOut(out); System.setErr(err); System.setIn(in);
    }
    return new String[] { o.toString(), e.toString() };
  }

  /** Runs text as a script file: obol -s file args */
  static String[] script(String text, String... args) throws Exception
  { String[] all = new String[args.length + 2];
    all[0] = "-s";
    all[1] = file("prog.obl", text).toString();
    System.arraycopy(args, 0, all, 2, args.length);
    return main("", all);
  }

  /** The stdout of a script, which must report nothing on stderr */
  static String out(String text) throws Exception
  { String[] r = script(text);
    if (r[1].length() > 0) throw new AssertionError("stderr: " + r[1]);
    return r[0];
  }
}
