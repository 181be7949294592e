/*
 * Runs Obol programs that reach Java classes and compares their whole stdout, so any stray stderr
 * report fails a test through Programs.out. Records stand in for Java interfaces via
 * package(...).new, extend Java objects with ++, and paint obol.awt components; a class compiled
 * at test time is loaded through a package's CLASSPATH.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: the Java bridge, and drawing with obol.awt through it. */
class JavaBridgeTest
{
  /**
   * Worked values: Thread.run calls the record's run in this thread, so n is 1; the two adds print
   * true; the record Comparator sorts to [1, 3]; the extended Vector reports size 99 and twice 198
   * while its own isEmpty stays true; translate moves (1, 2) to (4, 6); 258 is 0x0102, so
   * toByteArray gives [1, 2]; compute stores the BiFunction's 1.
   */
  @Test
  void javaCallsRecordsAndRecordsExtendJava() throws Exception
  { assertEquals("""
        1
        true
        true
        [1, 3]
        (99, 198, true)
        (3, 2147483647, "ff")
        (4, 6)
        [1, 2]
        1
        {a=1}
        """, Programs.out("""
        let rec = {| n = 0; run() = n := n + 1 |};
        let job = (package "java.lang.Runnable").new(rec);
        java.lang.Thread.new(job).run();
        rec.n;
        let l = java.util.ArrayList.new();
        l.add(system.java.long(3));
        l.add(system.java.long(1));
        java.util.Collections.sort(l, (package "java.util.Comparator").new({| compare(a, b) = a - b |}));
        l.toString();
        let v = java.util.Vector.new() ++ {| size() = 99; twice() = this.size() * 2 |};
        (v.size(), v.twice(), v.isEmpty());
        (java.lang.Math.abs(-3), java.lang.Integer.MAX_VALUE, java.lang.Integer.toHexString(255));
        let pt = java.awt.Point.new(1, 2);
        pt.translate(3, 4);
        (pt.x, pt.y);
        java.math.BigInteger.new("258").toByteArray();
        let m = java.util.HashMap.new();
        m.compute("a", (package "java.util.function.BiFunction").new({| apply(k, old) = 1 |}));
        m.toString();
        """));
  }

  /** Each component paints through a Painter made from a record; Paper needs a displayable peer. */
  @Test
  void drawingComponentsPaintWhatTheRecordDraws() throws Exception
  { assertEquals("(true, false)\n(true, false)\n(true, true)\n(true, false)\n", Programs.out("""
        let red = java.awt.Color.red;
        let painter = (package "obol.awt.Painter").new({| paint(g) = { g.setColor(red); g.fillRect(0, 0, 10, 10) } |});
        let check c = let img = java.awt.image.BufferedImage.new(20, 20, 1) in
                      { let g = img.getGraphics() in { g.setClip(0, 0, 20, 20); c.paint(g) };
                        (img.getRGB(5, 5) == red.getRGB(), img.getRGB(15, 15) == red.getRGB()) };
        check((package "obol.awt.Canvas").new(20, 20).setPainter(painter));
        let f = java.awt.Frame.new("paper");
        let paper = (package "obol.awt.Paper").new(f.getGraphicsConfiguration(), 20, 20).setPainter(painter);
        let added = f.add(paper);
        f.pack();
        check paper;
        // update paints through the buffer, built at the paper's size; enlarged by the frame's
        // layout, the paper rebuilds it
        let g = java.awt.image.BufferedImage.new(20, 20, 1).getGraphics() in { g.setClip(0, 0, 20, 20); paper.update(g) };
        let resized = false;
        paper.addComponentListener((package "java.awt.event.ComponentListener").new(
          {| componentResized(e) = resized := true; componentMoved(e) = 0; componentShown(e) = 0; componentHidden(e) = 0 |}));
        paper.setPreferredSize(java.awt.Dimension.new(40, 40));
        f.pack();
        // the paper's own listener, added first, has run once this one has
        let waited = 0;
        while resized == false && waited < 500 do { java.lang.Thread.sleep(10); waited := waited + 1 };
        let img = java.awt.image.BufferedImage.new(40, 40, 1) in
        { let g = img.getGraphics() in { g.setClip(0, 0, 40, 40); paper.setBackground(red); paper.update(g) };
          (img.getRGB(5, 5) == red.getRGB(), img.getRGB(35, 35) == red.getRGB()) };
        f.dispose();
        let w = (package "obol.awt.Lightweight").new(20, 20);
        w.setPainter(painter);
        check w;
        """));
  }

  /** A class outside the program's class path is reached through a package given a CLASSPATH. */
  @Test
  void classPathOnAPackage() throws Exception
  { Path src = Programs.file("cp/demo/Hello.java",
        "package demo; public class Hello { public static String hi() { return \"hello\"; } }");
    // src sits at dir/cp/demo/Hello.java, so two parents up is dir/cp, and its sibling dir/classes
    // receives the compiled class.
    Path classes = src.getParent().getParent().resolveSibling("classes");
    // The JDK's compiler returns 0 on success; getSystemJavaCompiler is null on a runtime with no
    // compiler, so this needs a full JDK.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.toString()));
    // The folder's URI string is spliced into the program as the CLASSPATH argument.
    String url = classes.toUri().toString();
    // The first line expected is the CLASSPATH phrase's value, the folder's URL in parentheses;
    // hi() then prints hello.
    assertEquals("(" + classes.toUri().toURL() + ")\nhello\n", Programs.out("""
        let demo = package "demo";
        demo.CLASSPATH("%s");
        demo.Hello.hi();
        """.formatted(url)));
  }
}
