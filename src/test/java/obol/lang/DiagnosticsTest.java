/*
 * Runs programs through Programs.script and reads stdout in r[0] and stderr in r[1]: each bad
 * phrase must leave a report on stderr while the phrases after it still print. The last tests
 * print parsed phrases with ExpressionPrint and check that the printed text parses back to the
 * same text.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** What a bad phrase reports, and that the next phrase still runs. */
class DiagnosticsTest
{
  @Test void syntaxErrorGivesItsPositionAndDropsTheRestOfTheLine() throws Exception
  { String[] r = Programs.script("let x = 1;\nx + ); 7;\nx + 2;\n");
    assertEquals("3\n", r[0]);
    // Column 5 is the ')' of x + ), counting x as column 1.
    assertTrue(r[1].contains("line 2, column 5"), r[1]);
  }

  @Test void runTimeErrorNamesTheExpressionsItPassedAndTheFile() throws Exception
  { String[] r = Programs.script("let f x = x + \"a\";\nlet g y = f(y) * 2;\ng 1;\n8;\n");
    assertEquals("8\n", r[0]);
    assertTrue(r[1].startsWith("Error: ") && r[1].contains("cannot +"), r[1]);
    // Frames run from the innermost expression outwards, and a call written g 1 is printed as
    // g(1).
    assertTrue(r[1].endsWith("\n  in line 1: x + \"a\"\n  in line 2: f(y)\n  in line 3: g(1)\n"
                             + "  in file " + Programs.dir.resolve("prog.obl") + "\n"), r[1]);
    // Five lines: the error itself, three expression frames and the file.
    assertEquals(5, r[1].split("\n").length, r[1]);
  }

  @Test void undefinedNamesWarnButThePhraseStillRuns() throws Exception
  { Path p = Programs.file("warn.obl", "let f x = later x;\nlet later y = y + 1;\nf 1;\nzork + 1;\n3;\n");
    String[] r = Programs.main("", p.toString());
    // f 1 gives 2 because later is bound by the time f runs; zork + 1 prints nothing, so 3 comes
    // next.
    assertEquals("2\n3\n", r[0]);
    assertTrue(r[1].contains("Warning: later (line 1 of"), r[1]);
    assertTrue(r[1].contains("undeclared: zork"), r[1]);
    // The warnings line for the file comes just before its Closing line.
    assertTrue(r[1].contains("Warnings in file: " + p + "\nClosing: "), r[1]);
  }

  @Test void deepRecursionIsReportedShortly() throws Exception
  { String[] r = Programs.script("let loop n = loop(n + 1);\nloop 0;\n4;\n");
    assertEquals("4\n", r[0]);
    // Unbounded recursion must not dump the whole stack: at most eight lines.
    assertTrue(r[1].split("\n").length <= 8, r[1]);
    assertTrue(r[1].contains("Stack Overflow"), r[1]);
  }

  /** Java faults in a message, with and for are errors; a literal too large and a deep _apply too */
  @Test void javaFaultsAndDeepCallsGiveShortReports() throws Exception
  { String[] r = Programs.script("""
        math.atan2(1, 1);
        try {| a = 1 |} with 5 catch _ -> "caught";
        for x in {| _for() = {| hasNext() = 1; next() = 2 |} |} do x;
        9223372036854775808;
        let rr = {| _apply(n) = this(n + 1) |};
        rr(0);
        "done";
        """);
    // Only the try and the final phrase print; each other phrase fails and is reported.
    assertEquals("caught\ndone\n", r[0]);
    // Java stack traces, whose frames start with a tab and "at ", never reach stderr.
    assertFalse(r[1].contains("\tat "), r[1]);
    assertTrue(r[1].startsWith("Error: math.atan2(1, 1) "), r[1]);
    assertTrue(r[1].contains("\nError: for x in "), r[1]);
    assertTrue(r[1].contains("int too large: 9223372036854775808"), r[1]);
    String deep = r[1].substring(r[1].indexOf("Stack Overflow"));
    // Splitting on the marker gives one more piece than it has occurrences, so this asserts
    // exactly one report.
    assertEquals(1, r[1].split("Stack Overflow").length - 1, r[1]);
    // The overflow report keeps to eleven lines and names the _apply frame.
    assertTrue(deep.split("\n").length <= 11 && deep.contains("  at _apply("), deep);
  }

  static String print(Expression e)
  { StringWriter w = new StringWriter();
    new ExpressionPrint(new PrintWriter(w)).pr(e);
    return w.toString();
  }

  /** Printed text parsed and printed again gives the same text */
  static String roundTrip(String phrase)
  { Expression e = Obol.parseString(phrase);
    assertNotNull(e, phrase);
    String once = print(e);
    // The printer leaves off the ';' a phrase needs, so one is added before reparsing.
    Expression again = Obol.parseString(once + ";");
    assertNotNull(again, once);
    assertEquals(once, print(again), phrase);
    return once;
  }

  @Test void printExprShowsEachPhraseAsTextThatReadsBack() throws Exception
  { String[] r = Programs.script("system.PrintExpr := true;\nlet f x = x + 1;\nf 2;\n");
    assertEquals("3\n", r[0]);
    // The phrase that sets PrintExpr is not itself printed, and the let shows its function as a
    // lambda.
    assertEquals("let f = (\\ x -> x + 1)\nf(2)\n", r[1]);
    for (String line : r[1].split("\n")) assertEquals(line, roundTrip(line + ";"));
    // one phrase for each kind of node
    String[] phrases = {
      "x;", "-1.5;", "\"a\\tb\\\"\";", "'\\n';", "`red;", "`pair (1, 2);", "(1 + 2) * 3 - -x;",
      "2 ** (3 ** 4);", "r.f;", "r.\"a b\".m(1, 2);", "a with {| y = 2 |};", "x, y := 1, 2;",
      "f (g x) y;", "(1, 2);", "[1, [2]];", "[| 1 -> \"a\" |];", "\\ (a, b) -> a + b;",
      "try f 1 catch `e v -> v | _ -> 0 then 3;", "(try a catch x -> 1) + 1;",
      "case v of `a x -> (case x of 1 -> 2) | _ -> 0;", "let a = 1 and (b, c) = (2, 3);",
      "module let m = 1 end;", "x + y where x = 1 and y = 2;", "import m in m.x;",
      "{| x = 1; get = x; this + o = x + o; - this = 0 - x |};", "{ let a = 1; a := 2 };", "{};",
      "if a then 1 else if b then 2 else 3 fi;", "if a then 1 fi;", "c ? a, b;", "1 < 2 <= 3;",
      "for i in 1 # 3 while i > 1 do print i;", "while x < 3 do x := x + 1;", "f(x := 1);" };
    for (String p : phrases) roundTrip(p);
  }

  @Test void tryCatchesThrownErrorsOnlyAndSilently() throws Exception
  { String[] r = Programs.script("try 1 + \"a\" catch _ -> 0;\n"
        + "try throw \"boom\" catch m -> \"caught \" ++ m;\n"
        + "try (try throw \"in\" catch x -> throw (\"re\" ++ x)) catch y -> y;\n"
        + "try (try throw \"x\" catch `no n -> 1) catch m -> m ++ \"?\";\n");
    assertEquals("caught boom\nrein\nx?\n", r[0]);
    assertTrue(r[1].startsWith("Error: ") && r[1].contains("cannot +"), r[1]);
    assertEquals(1, r[1].split("Error").length - 1, r[1]);
    // a caught error prints nothing, and after the try an error is reported again
    r = Programs.script("let f x = throw \"deep\";\ntry f 1 catch m -> m;\n{ try f 1 catch m -> m; throw \"late\" };\n");
    assertEquals("deep\n", r[0]);
    assertTrue(r[1].startsWith("Error: ") && r[1].contains("late") && !r[1].contains("deep"), r[1]);
  }
}
