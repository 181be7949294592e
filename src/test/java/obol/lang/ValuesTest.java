/*
 * Tests the global built-ins, math, system settings and value rules by running scripts and
 * comparing stdout, and stderr where a phrase is meant to fail. Pickle tests write to a file in
 * the shared temporary folder and read it back within the same program.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 8, 9 and 10: the global built-ins, math and system; then the rules of values. */
class ValuesTest
{
  @Test
  void builtInsAndStreams() throws Exception
  { String prog = Programs.file("prog.obl", """
        newArray(3, \\ i -> i * i);
        let a = newArray(2, 0);
        a(1) := 5;
        a;
        filter((\\ x -> x > 1), [1, 2, 3]);
        cat([[1, 2], [3]]);
        string(['a', "bc"]);
        let d = newDict([| 1 -> "a" |]);
        d(2) := "b";
        (d(1), d(2), isDict(d), isArray(a), isArray([1]));
        (type(3), TYPE("s"));
        try throw "boom" catch m -> m;
        (package "java.util.Vector").new().size();
        let f = newFile("%s");
        let w = f.writer();
        w.println("hi");
        w.close();
        f.reader().readLine();
        stdout.println("out");
        stderr.println("err");
        stdin.readLine();
        newArray(3);
        """.formatted(Programs.file("x.txt", ""))).toString();
    // The stdin text is what stdin.readLine returns, printed as typed.
    String[] r = Programs.main("typed\n", "-s", prog);
    assertEquals("""
        [0, 1, 4]
        [0, 5]
        [2, 3]
        [1, 2, 3]
        abc
        ("a", "b", true, true, false)
        ("`int", `string)
        boom
        0
        hi
        out
        typed
        """, r[0]);
    // stderr.println runs before the failing newArray(3), so its line comes first.
    assertTrue(r[1].startsWith("err\n"), r[1]);
    // newArray with one argument does not match its signature, which the report shows along with
    // the arguments given.
    assertTrue(r[1].contains("newArray: (int, (val|int->val))->array"), r[1]);
    assertTrue(r[1].contains("applied to (3)"), r[1]);
  }

  @Test
  void mathAndSystem() throws Exception
  { String pkl = Programs.file("v.pkl", "").toString();
    String[] r = Programs.script("""
        (math.sqrt(2.0), math.pi, math.round(2.5), math.round(-2.5));
        "q";
        system.PrintQuote := true;
        "q";
        system.PrintQuote := false;
        {};
        system.PrintNil := true;
        {};
        system.PrintNil := false;
        system.DebugRef := true;
        {| x = 1 |};
        system.DebugRef := false;
        system.args;
        let t0 = system.elapsed();
        (t0 > 0, system.elapsed() >= t0);
        system.pickle({| a = [1, 2]; b = "x"; n = {} |}, "%1$s");
        equivalent(system.unpickle("%1$s"), {| a = [1, 2]; b = "x"; n = {} |});
        system.pickle({| k = 2; g(y) = [y].map(\\ e -> this.k * e); h(_, _) = k |}, "%1$s");
        let u = system.unpickle("%1$s") in (u.g(21), u.h(1, 2));
        system.pickle([1, (2, 'c'), 3.5], "%1$s");
        system.unpickle("%1$s") === [1, (2, 'c'), 3.5];
        """.formatted(pkl), "a", "b");
    // math.round rounds halves up, 2.5 to 3 and -2.5 to -2; PrintQuote quotes strings only while
    // set; {} prints the same with PrintNil on or off; DebugRef shows the field as @1.
    assertEquals("""
        (1.4142135623730951, 3.141592653589793, 3, -2)
        q
        "q"
        {}
        {}
        {|
         x=@1
        |}
        ["%s", "a", "b"]
        (true, true)
        true
        true
        true
        ([42], 2)
        true
        true
        """.formatted(Programs.dir.resolve("prog.obl")), r[0]);
    // All three pickle round trips, including a record whose methods use this and k, must pass
    // without a report.
    assertEquals("", r[1]);
  }

  /** An int that does not fit 32 bits stays whole in Java calls, as a key and as a subscript */
  @Test
  void wideInts() throws Exception
  { String[] r = Programs.script("""
        (java.lang.Long.toString(10000000000), java.lang.Math.abs(-3000000000), java.lang.Math.max(3, 4));
        [| 1 -> "small", 4294967297 -> "big" |](1);
        try [10, 20, 30](4294967297) catch `subscript (s, i) -> i;
        """);
    // 4294967297 is 2^32 + 1, whose low 32 bits equal 1, so looking up key 1 giving small and the
    // subscript error showing the whole number prove nothing was cut to 32 bits.
    assertEquals("(\"10000000000\", 3000000000, 4)\nsmall\n4294967297\n", r[0]);
    assertEquals("", r[1]);
  }

  /** A construction and a built-in read back from a pickle */
  @Test
  void picklesOfConstructionsAndBuiltIns() throws Exception
  { String pkl = Programs.file("c.pkl", "").toString();
    // The construction's fields survive the pickle, giving 1 + 2 = 3, and the pickled built-in
    // println still prints.
    assertEquals("true\n3\ntrue\nprinted\n", Programs.out("""
        system.pickle(`Pt(1, 2), "%1$s");
        case system.unpickle("%1$s") of `Pt(a, b) -> a + b | _ -> "other";
        system.pickle({| f = println |}, "%1$s");
        system.unpickle("%1$s").f("printed");
        """.formatted(pkl)));
  }

  /**
   * Text printed with no newline at the very end must still appear in the captured stdout.
   */
  @Test
  void streamPrintIsNotLostAtTheEnd() throws Exception
  { assertEquals("tail", Programs.out("stdout.print(\"tail\");\n"));
  }

  @Test
  void numbersMapsAndTheirErrors() throws Exception
  { String[] r = Programs.script("""
        (7 / 2, 7 % 2, 7 / 2.0, 2 ** 10, 2 ** -1, 1 + 0.5, 1.0 / 0);
        (1 < 2.5, 2.5 >= 3, 2 <= 2.0);
        try 1 / 0 catch m -> m;
        try 1 + "a" catch _ -> "caught";
        newMap()("x") := 3;
        let m = [| "k" -> 5 |];
        try m("zz") catch _ -> "missing";
        for k in [| 1 -> "a", 2 -> "b" |] do print(k, " ");
        "end";
        """);
    // Worked values: 7 / 2 = 3 with ints, 7 / 2.0 = 3.5, 2 ** -1 = 0.5 and 1.0 / 0 = Infinity; try
    // 1 + "a" prints nothing and reports on stderr, as does the write into newMap(), and a for
    // over a map visits its keys.
    assertEquals("""
        (3, 1, 3.5, 1024, 0.5, 1.5, Infinity)
        (true, false, true)
        1 / 0 / by zero
        missing
        1 2 end
        """, r[0]);
    assertTrue(r[1].contains("1 cannot + \"a\""), r[1]);
    assertTrue(r[1].contains("is not a mutable map"), r[1]);
  }
}
