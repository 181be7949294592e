/*
 * Uses an Obol object from Java: evaluate returns a parsed phrase's value, and a run-time failure
 * comes back as a thrown ObolError.
 */
package obol.lang;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** An interpreter made and driven from Java. */
class EmbeddingTest
{
  @Test void javaGetsThePhrasesValueOrItsError() throws Exception
  { Obol.setupStaticStreams();
    Obol o = new Obol(new String[0]);
    assertEquals("42", o.evaluate(Obol.parseString("6 * 7;")).toString());
    // A let ... in phrase evaluates whole, here mapping f over [1, 2].
    assertEquals("[2, 3]", o.evaluate(Obol.parseString("let f x = x + 1 in [1, 2].map(f);")).toString());
    ObolError e = assertThrows(ObolError.class, () -> o.evaluate(Obol.parseString("1 + \"a\";")));
    assertTrue(e.getMessage().contains("cannot +"), e.getMessage());
  }
}
