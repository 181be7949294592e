package obol.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/** The token rules, read straight off the lexer and through programs. */
class LexerTest
{
  static Lexer lexer(String text) { return new Lexer(new ByteArrayInputStream(text.getBytes())); }

  /** kind:symbol of each token up to the end of input */
  static java.util.List<String> tokens(String text)
  { Lexer l = lexer(text);
    java.util.List<String> res = new ArrayList<String>();
    for (l.nextSymbol(); l.kind != 0; l.nextSymbol()) res.add(l.kind + ":" + l.symbol);
    return res;
  }

  @Test void longestMatchAndInterning()
  { assertEquals(java.util.List.of("1:a", "22:===", "41:|}", "40:{|", "46:->", "18:=", "23:-", "54:++",
                                   "19::=", "48:[|", "49:|]", "50:|", "25:##", "24:/", "1:b"),
                 tokens("a===|}{|->=-++:=[||]|##/b // c ++\n"));
    Lexer l = lexer("abc " + "d" + "ef");
    l.nextSymbol(); assertSame("abc", l.symbol);
    l.nextSymbol(); assertSame("def", l.symbol);
    assertEquals(java.util.List.of("36:let", "1:lets", "53:`tag", "127:end"), tokens("let lets `tag end"));
    assertThrows(Parser.Error.class, () -> tokens("1 $ 2"));
    assertThrows(Parser.Error.class, () -> tokens("\"open"));
  }

  @Test void escapesInStringsAndChars()
  { assertEquals(java.util.List.of("2:a\tb\n\"q\\", "3:'", "3:\n", "2:\\x"),
                 tokens("\"a\\tb\\n\\\"q\\\\\" '\\'' '\\n' \"\\x\""));
  }

  @Test void numbers() throws Exception
  { assertEquals(java.util.List.of("4:1.5e3", "4:2e-2", "4:3E+1", "4:1", "6:.", "1:x", "4:2", "1:e", "23:-", "1:y"),
                 tokens("1.5e3 2e-2 3E+1 1.x 2e-y"));
    assertEquals("1500.0\n200.0\n0.02\n", Programs.out("1.5e3;\n2e2;\n2e-2;\n"));
  }

  @Test void lineBreaksAndEndOfInput() throws Exception
  { Lexer l = lexer("a\n  bb");
    l.nextSymbol(); assertTrue(l.sameLine);
    l.nextSymbol(); assertFalse(l.sameLine);
    assertEquals("line 2, column 3", l.getPosition());
    l.nextSymbol(); assertEquals(0, l.kind); assertTrue(l.eof);
    l.nextSymbol(); assertEquals(0, l.kind);
    assertEquals(java.util.List.of("1:x"), tokens("x\n"));
    // a line break ends an infix chain: at top level that is a syntax error, in a block two commands
    String[] r = Programs.script("1\n+ 2;\n{ 1\n+ 2 };\n1\n< 2;\n");
    assertEquals("2\ntrue\n", r[0]);
    assertTrue(r[1].contains("line 2, column 1"), r[1]);
    // the last phrase is evaluated without a trailing newline, or even a ';'
    assertEquals("7\n8\n", Programs.main("7;\n8;", "--")[0]);
    assertEquals("7\nlast\n", Programs.out("7;\n\"last\""));
  }
}
