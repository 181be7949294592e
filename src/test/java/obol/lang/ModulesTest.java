/*
 * Checks modules and file loading by their stdout: importing a file runs it once, loadModule
 * shares that load until system.unloadModule drops it, and loadFile runs the file at each call.
 * Files are found beside the loading file or on OBOLPATH.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 7: modules, files found beside the loading file and on OBOLPATH, loaded once. */
class ModulesTest
{
  @Test
  void modulesImportsAndLoading() throws Exception
  { Programs.file("sub/lib.obl", """
        import "helper.obl";
        print("loading lib\\n");
        let twice n = 2 * helped n;
        """);
    // helper.obl sits beside lib.obl, not beside prog.obl, so lib's import resolves against its
    // own folder.
    Programs.file("sub/helper.obl", "let helped n = n;\n");
    Path far = Programs.file("path/far.obl", "let far = \"far\";\n");
    // Each "loading lib" line marks one run of lib.obl: the first import, the load after
    // unloading, and both loadFile calls.
    assertEquals("""
        (3, 4)
        4
        loading lib
        42
        8
        loading lib
        8
        far
        loading lib
        loading lib
        42
        """, Programs.out("""
        let mm = module let k = 3 and kk = k + 1 end;
        (mm.k, mm.kk);
        import mm;
        kk;
        import "sub/lib.obl";
        twice 21;
        import "sub/lib.obl";
        loadModule("sub/lib.obl").twice(4);
        let gone = system.unloadModule("sub/lib.obl");
        loadModule("sub/lib.obl").twice(4);
        let saved = system.OBOLPATH;
        system.OBOLPATH := "%s";
        import "far.obl";
        system.OBOLPATH := saved;
        far;
        loadFile("sub/lib.obl");
        loadFile("sub/lib.obl");
        twice 21;
        """.formatted(far.getParent())));
  }

  /**
   * A global built-in cannot be re-declared, a missing file is reported, and a clone's methods
   * see the clone's own fields.
   */
  @Test
  void frozenGlobalsAndClones() throws Exception
  { String[] r = Programs.script("""
        let map = 3;
        import "nowhere.obl";
        map((\\ x -> x + 1), [1]);
        let o = {| v = 10; get() = v; mk(z) = {| w = z + v |} |};
        let c = clone(o);
        c.v := 20;
        (c.get(), o.get(), c.mk(1).w, o.mk(1).w);
        """);
    // map stays the built-in after its re-declaration is refused, and a clone's get and mk read
    // the clone's v = 20.
    assertEquals("[2]\n(20, 10, 21, 11)\n", r[0]);
    assertTrue(r[1].contains("Cannot re-bind a global variable: map"), r[1]);
    assertTrue(r[1].contains("nowhere.obl"), r[1]);
  }
}
