package obol.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The command line as main reads it: a file, a script, -f, the console, and Rel's main. */
class CommandLineTest
{
  @Test void fileThenPhrasesFromStdin() throws Exception
  { Path p = Programs.file("prog.obl", "let f x = x * 2;\nf 21;\n\"hi\";\n");
    String[] r = Programs.main("f 5;\n", p.toString(), "a", "b");
    assertEquals("42\nhi\n10\n", r[0]);
    assertEquals("Opening: " + p + "\nClosing: " + p + "\n>> >> ", r[1]);
  }

  @Test void scriptHeaderDashSAndPlusS() throws Exception
  { Path p = Programs.file("script.obl", "#!/usr/bin/env obol\nsystem.args;\n");
    String[] r = Programs.main("99;\n", p.toString(), "x", "y");
    assertTrue(p.isAbsolute());
    assertEquals("[\"" + p + "\", \"x\", \"y\"]\n", r[0]);
    assertEquals("", r[1]);
    // -s makes a file without the header a script
    Path q = Programs.file("plain.obl", "system.args;\n");
    r = Programs.main("99;\n", "-s", q.toString(), "z");
    assertEquals("[\"" + q + "\", \"z\"]\n", r[0]);
    assertEquals("", r[1]);
    // +s: the header is skipped but the file is no script, so stdin is read after it
    r = Programs.main("99;\n", "+s", p.toString());
    assertEquals("[\"" + p + "\"]\n99\n", r[0]);
    assertTrue(r[1].startsWith("Opening: "), r[1]);
  }

  @Test void dashFGoesOnToTheNextFileOnlyOnce() throws Exception
  { Path a = Programs.file("a.obl", "let a = 1;\n\"a\";\n");
    Path b = Programs.file("b.obl", "a + 1;\nsystem.args;\n");
    Path c = Programs.file("c.obl", "\"c\";\n");
    String[] r = Programs.main("", "-s", "-f", a.toString(), b.toString(), c.toString());
    assertEquals("a\n2\n[\"" + b + "\", \"" + c + "\"]\n", r[0]);
    assertEquals("", r[1]);
  }

  @Test void consoleGoesOnAfterErrorsUntilEndOfInput() throws Exception
  { String[] r = Programs.main("1 + 2;\n3 * 4;\n", "--");
    assertEquals("3\n12\n", r[0]);
    assertEquals(">> >> >> ", r[1]);
    r = Programs.main("1 + 2);\n5;\n1 + \"a\";\n6;\n", "--");
    assertEquals("5\n6\n", r[0]);
    assertTrue(r[1].contains("Syntax") && r[1].contains("cannot +"), r[1]);
  }

  @Test void relPrintsItsPairsOnStderr()
  { java.io.PrintStream err = System.err;
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(e, true));
    try
    { Rel.main(new String[] { "a", "b", "a", "c" });
      // from a real command line the two a's are distinct objects, and Rel compares by identity
      Rel.main(new String[] { new String("a"), "b", new String("a"), "c" });
    }
    finally { System.setErr(err); }
    String[] lines = e.toString().split("\n");
    assertTrue(lines[0].equals("{a={b=true, c=true}}") || lines[0].equals("{a={c=true, b=true}}"), lines[0]);
    assertEquals(lines[1].length(), "{a={b=true}, a={c=true}}".length(), lines[1]);
    assertTrue(lines[1].contains("a={b=true}") && lines[1].contains("a={c=true}"), lines[1]);
  }
}
