/*
 * Runs one Obol program per family of constructs through Programs.out and compares the whole
 * stdout, where each top-level phrase with a value prints it on its own line and plain let
 * declarations print nothing. The binding test uses Programs.script, since refused bindings report
 * on stderr; later tests check how this, super, clones and outer records resolve names.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6: the language, one program per family of constructs, then the binding rules. */
class LanguageTest
{
  /**
   * Worked values: f 4 2 is 4 * 10 + 2 = 42; counter's n lives in the closure, so two calls give
   * (1, 2); sign chains c ? a, b choices, giving -1, 0 and 1.
   */
  @Test
  void declarationsAndFunctions() throws Exception
  { assertEquals("""
        (1, 2)
        12
        10
        42
        3628800
        5
        7
        (1, 2)
        (-1, 0, 1)
        yes
        """, Programs.out("""
        let a = 1 and b = a + 1;
        (a, b);
        x * y where x = 3 and y = 4;
        let z = 5 in z * 2;
        let f x y = x * 10 + y;
        f 4 2;
        let fact n = if n <= 1 then 1 else n * fact(n - 1) fi;
        fact 10;
        (\\ (p, q) -> p - q)(7, 2);
        let adder n = \\ m -> n + m;
        (adder 3) 4;
        let counter = let n = 0 in \\ () -> { n := n + 1; n };
        (counter(), counter());
        let sign n = n < 0 ? -1, n == 0 ? 0, 1;
        (sign(-5), sign 0, sign 9);
        if 1 > 2 then "no" else "yes" fi;
        """));
  }

  /**
   * The block's lines are separate commands: c = 1, d = 2, then the swap gives c = 2, d = 1 and
   * 21. The loop sums 1 to 4 into 10, and t = 1 + 3 + 5 = 9 shows the for's while clause skips
   * even k instead of ending the loop at k = 2.
   */
  @Test
  void blocksAssignmentAndLoops() throws Exception
  { assertEquals("21\n(20, 10)\n10\n9\n", Programs.out("""
        let c = 0 and d = 0;
        { c := 1
          d := c + 1
          c, d := d, c
          c * 10 + d };
        let (u, v) = (10, 20);
        u, v := [v, u];
        (u, v);
        let i = 0 and s = 0;
        while i < 4 do { i := i + 1; s := s + i };
        s;
        let t = 0;
        for k in 1 # 5 while k % 2 == 1 do t := t + k;
        t;
        """));
  }

  /**
   * Worked values: `circle 2 gives 3 * 2 * 2 = 12 and [1, 2, 3] gives 1 + 3 = 4; a thrown
   * construction reaches the catch wrapped as `thrown (`odd 3), giving 30; an out-of-range
   * subscript is caught as `subscript with index 5; try 1 then 2 yields the then part.
   */
  @Test
  void constructionsCasesAndExceptions() throws Exception
  { assertEquals("`circle 2\n12\n4\ncaught boom\n30\n5\n1 / 0 / by zero\n2\n", Programs.out("""
        let shape = `circle 2;
        shape;
        case shape of `square w -> w * w | `circle r -> 3 * r * r;
        case [1, 2, 3] of [h, _, l] -> h + l | _ -> 0;
        try throw "boom" catch m -> "caught " ++ m;
        try throw(`odd 3) catch `even n -> n | `thrown (`odd n) -> n * 10;
        try [1, 2](5) catch `subscript (s, i) -> i;
        try 1 / 0 catch m -> m;
        try 1 then 2;
        """));
  }

  /**
   * Worked values: xs << 1 drops the first element, xs >> 1 the last, xs # 2 keeps two and xs(2)
   * counts from 0; 3 # 4 is the four ints from 3; %5r pads 42 on the left to width 5, %3l pads ab
   * on the right, %03r pads 7 with zeros.
   */
  @Test
  void sequencesMapsAndStrings() throws Exception
  { assertEquals("""
        (4, [2, 3, 4], [1, 2, 3], [1, 2], [1, 2, 3, 4, 5], 3)
        (true, true)
        ([1, 4, 9, 16], [2, 4])
        (3#4, 4, [3, 4, 5, 6])
        (1, 2, [| "a" -> 1, "b" -> 2 |])
        ("abcd", 3, "llo", "hel", "he", 'b')
           42|ab |007|%|end
        """, Programs.out("""
        let xs = [1, 2, 3, 4];
        (#xs, xs << 1, xs >> 1, xs # 2, xs ++ [5], xs(2));
        (equivalent((1, 2, 3, 4), (1, 2) ++ (3, 4)), equivalent((1, 2) ++ (3, 4), (1, 2, 3, 4)));
        (xs.map(\\ v -> v * v), xs.filter(\\ v -> v % 2 == 0));
        (3 # 4, #(3 # 4), (3 # 4).map(\\ i -> i));
        let m = [| "a" -> 1, "b" -> 2 |];
        (m("a"), m("b"), m);
        ("ab" ++ "c" ++ 'd', #"abc", "hello" << 2, "hello" >> 2, "hello" # 2, "abc"(1));
        "%5r|%3l|%03r|%%|%" % (42, "ab", 7, "end");
        """));
  }

  /**
   * Worked values: fields are set when the record is built, so after p.x := 5 y stays 2 and sum(0)
   * is 7; sub.twice is (1 + 100) * 2 = 202 because this in base's twice finds sub's get; == on two
   * equal records is false and === true, and loose's own === answers true even for a different
   * record.
   */
  @Test
  void records() throws Exception
  { assertEquals("""
        13
        (7, 5)
        (3, -2)
        <2>
        42
        3=9
        123
        (`mytype, 7)
        (2, 202)
        (false, true, true)
        (true, false)
        """, Programs.out("""
        let p = {| x = 1; y = x + 1; sum z = x + y + z; get() = this.x |};
        p.sum(10);
        p.x := 5;
        (p.sum(0), p.get());
        let v = {| a = 2; this + o = a + o; - this = 0 - a; _print() = "<%>" % a |};
        (v + 1, -v);
        v;
        let vec = {| _apply(i) = i * 2; _update(i) = \\ x -> print(i, "=", x, "\\n") |};
        vec(21);
        vec(3) := 9;
        let rng = {| n = 3; _for() = let i = 0 in {| hasNext() = i < n; next() = { i := i + 1; i } |} |};
        let acc = 0;
        for e in rng do acc := acc * 10 + e;
        acc;
        (TYPE({| _type() = `mytype |}), hashCode({| _hashCode() = 7 |}));
        let base = {| n = 1; get() = n; twice() = this.get() * 2 |};
        let sub = base with {| get() = super.get() + 100 |};
        (base.twice(), sub.twice());
        let r1 = {| a = 1 |} and r2 = {| a = 1 |};
        (r1 == r2, r1 === r2, r1 == r1);
        let loose = {| k = 1; this === o = true |};
        (loose === {| q = 2 |}, {| q = 2 |} === {| q = 3 |});
        """));
  }

  /** Each refused binding is reported, and the next phrase still runs. */
  @Test
  void bindingRules() throws Exception
  { String[] r = Programs.script("""
        (\\ (x, x) -> x)(1, 1);
        (\\ (x, x) -> x)(1, 2);
        try (\\ (x, x) -> x)(1, 2) catch `bind (_, v) -> v;
        let (a, b) = (1, 2, 3);
        let this = 1;
        case 5 of 1 -> "one" | 2 -> "two";
        "still running";
        """);
    // (1, 1) binds x twice to the same value and gives 1, the caught `bind gives 2, and each other
    // refused phrase prints nothing.
    assertEquals("1\n2\nstill running\n", r[0]);
    assertTrue(r[1].contains("x is already bound to a value that does not match 2"), r[1]);
    assertTrue(r[1].contains("does not match (1, 2, 3)"), r[1]);
    assertTrue(r[1].contains("binds or declares a reserved variable: this"), r[1]);
    assertTrue(r[1].contains("no case matches 5"), r[1]);
  }

  /** this reaches catch and case arms, lambdas and for bodies in a method, and super with it */
  @Test
  void thisInEveryScopeOfAMethod() throws Exception
  { assertEquals("0\n[11, 12]\n10 20 5\n", Programs.out("""
        let t = {| d = [1, 2]; dflt = 0; safe(i) = try this.d(i) catch _ -> this.dflt; plus(k) = this.d.map(\\ e -> e + k + this.dflt) |};
        t.safe(5);
        t.plus(10);
        let s = {| n = 10; each() = for e in [1, 2] do print(e * this.n, " ") |};
        s.each();
        let b = {| v = 4; get() = this.v |};
        (b with {| get() = case 1 of _ -> super.get() + 1 |}).get();
        """));
  }

  /** A method taken from a clone runs for the clone */
  @Test
  void clonedMethodBelongsToTheClone() throws Exception
  { assertEquals("(0, 1)\n", Programs.out("""
        let c = {| n = 0; inc() = n := n + 1 |};
        let c2 = clone(c);
        let m = c2.inc;
        m();
        (c.n, c2.n);
        """));
  }

  /** A name two records out, in a record built by a method of a record built by a method. */
  @Test
  void lookupThroughSeveralOuterRecords() throws Exception
  { assertEquals("6\n(110, 115)\n", Programs.out("""
        let top = {| a = 1; m() = {| b = 2; n() = {| c = 3; total() = a + b + c; bump() = a := a + 10 |} |} |};
        top.m().n().total();
        top.a := 100;
        top.m().n().bump();
        (top.a, top.m().n().total());
        """));
  }
}
