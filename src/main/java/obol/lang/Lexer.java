package obol.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Hashtable;

/**
 * Splits an input stream into tokens. kind and symbol describe the current token, and nextSymbol
 * advances. The lexer never reads beyond the character just after the current token (apart from a
 * peek within the same line), so interactive phrases are evaluated before more input is asked for.
 */
public class Lexer
{
  /** The kind of the current token: 0 at end of input, 128 before any token. */
  public int kind = 128;
  /** The text of the current token, always interned. */
  public String symbol = "";
  /** The current character: the first one not yet part of a token. */
  public char ch = ' ';
  /** Set once the end-of-input token has been produced. */
  public boolean eof = false;
  /** The line (from 1) on which the current token starts. */
  public int StartLine = 1;
  /** True when no line break lies between the previous token and the current one. */
  public boolean sameLine = true;

  private final PushbackInputStream in;
  private int line = 1, col = 0, startCol = 0;
  /** ch is past the last character of the input. */
  private boolean atEnd = false;
  /** The stream has reported its end; pending counts bytes pushed back since. */
  private boolean ended = false;
  private int pending = 0;

  private static final Hashtable<String,Integer> keywords = new Hashtable<String,Integer>();
  private static final Hashtable<String,Integer> operators = new Hashtable<String,Integer>();

  private static void put(Hashtable<String,Integer> table, int kind, String... symbols)
  {
    for (String s : symbols) table.put(s, kind);
  }

  static
  {
    String[] words = { "try", "catch", "if", "then", "else", "fi", "while", "do", "for", "in", "let" };
    for (int i = 0; i < words.length; i++) put(keywords, 26+i, words[i]);
    put(keywords, 38, "and");    put(keywords, 42, "where");  put(keywords, 43, "with");
    put(keywords, 44, "module"); put(keywords, 45, "import"); put(keywords, 51, "case");
    put(keywords, 52, "of");     put(keywords, 127, "end");

    put(operators, 6, ".");  put(operators, 9, ",");  put(operators, 10, ";");
    put(operators, 12, "("); put(operators, 13, ")"); put(operators, 14, "[");
    put(operators, 15, "]"); put(operators, 16, "{"); put(operators, 17, "}");
    put(operators, 18, "="); put(operators, 19, ":=");
    put(operators, 20, "&&"); put(operators, 21, "||");
    put(operators, 22, "<", "<=", ">", ">=", "==", "===", "<>", "><", "!");
    put(operators, 23, "+", "-", "~");
    put(operators, 24, "*", "/", "%", "&", "<<", ">>");
    put(operators, 25, "**", "#", "##");
    put(operators, 37, ":");  put(operators, 39, "?");  put(operators, 40, "{|");
    put(operators, 41, "|}"); put(operators, 46, "->"); put(operators, 47, "\\");
    put(operators, 48, "[|"); put(operators, 49, "|]"); put(operators, 50, "|");
    put(operators, 54, "++");
  }

  public Lexer(InputStream stream)
  {
    in = new PushbackInputStream(stream, 2);
  }

  /** Reads one byte; a read error counts as the end of the input. */
  private int read()
  {
    if (pending > 0) pending--;
    else if (ended) return -1;
    try
    { int c = in.read();
      if (c < 0) ended = true;
      return c;
    }
    catch (IOException e) { ended = true; return -1; }
  }

  private void unread(int c)
  {
    if (c < 0) return;
    try { in.unread(c); pending++; } catch (IOException e) { }
  }

  private int peek()
  {
    int c = read();
    unread(c);
    return c;
  }

  private static boolean digit(int c)  { return c >= '0' && c <= '9'; }
  private static boolean letter(int c) { return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_'; }

  /** Advances ch to the next character of the input. */
  public void nextChar()
  {
    if (atEnd) return;
    if (ch == '\n') { line++; col = 0; }
    col++;
    int c = read();
    if (c < 0) { atEnd = true; ch = '\0'; }
    else ch = (char) c;
  }

  /** Skips to the end of the current line; ch is left at the line break. */
  public void readComment()
  {
    while (!atEnd && ch != '\n') nextChar();
  }

  /** Drops the rest of the current input line and forgets the current token. */
  public void flush()
  {
    readComment();
    kind = 128;
  }

  public void close()
  {
    try { in.close(); } catch (IOException e) { }
  }

  /** The position of the current token. */
  public String getPosition()
  {
    return "line "+StartLine+", column "+startCol;
  }

  /** Reads the next token into kind and symbol. */
  public void nextSymbol()
  {
    sameLine = true;
    for (;;)
    {
      if (atEnd) break;
      if (ch == '\n') { sameLine = false; nextChar(); }
      else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\f') nextChar();
      else if (ch == '/' && peek() == '/') readComment();
      else break;
    }
    StartLine = line;
    startCol = col;
    if (atEnd)
    {
      kind = 0;
      symbol = "<eof>";
      eof = true;
      return;
    }
    StringBuilder b = new StringBuilder();
    if (letter(ch))
    {
      while (letter(ch) || digit(ch)) { b.append(ch); nextChar(); }
      symbol = b.toString().intern();
      Integer k = keywords.get(symbol);
      kind = k == null ? 1 : k;
    }
    else if (digit(ch))
    {
      digits(b);
      if (ch == '.' && digit(peek())) { b.append(ch); nextChar(); digits(b); }
      if (ch == 'e' || ch == 'E')
      {
        int c = read(), d = -1;
        if (c == '-' || c == '+') d = read();
        unread(d);
        unread(c);
        if (digit(c) || digit(d))
        {
          b.append(ch); nextChar();
          if (!digit(ch)) { b.append(ch); nextChar(); }
          digits(b);
        }
      }
      kind = 4;
      symbol = b.toString().intern();
    }
    else if (ch == '"' || ch == '\'')
    {
      char quote = ch;
      nextChar();
      while (!atEnd && ch != quote)
      {
        if (ch == '\\')
        {
          nextChar();
          if (atEnd) break;
          switch (ch)
          {
            case 'n':  b.append('\n'); break;
            case 't':  b.append('\t'); break;
            case '\\': case '"': case '\'': b.append(ch); break;
            default:   b.append('\\').append(ch);
          }
        }
        else b.append(ch);
        nextChar();
      }
      if (atEnd) throw new Parser.Error(quote == '"' ? "Unterminated string" : "Unterminated character");
      nextChar();
      kind = quote == '"' ? 2 : 3;
      symbol = b.toString().intern();
    }
    else if (ch == '`')
    {
      b.append(ch);
      nextChar();
      if (!letter(ch)) throw new Parser.Error("Identifier expected after `");
      while (letter(ch) || digit(ch)) { b.append(ch); nextChar(); }
      kind = 53;
      symbol = b.toString().intern();
    }
    else
    {
      String s = String.valueOf(ch);
      symbol = s.intern();
      nextChar();
      if (!operators.containsKey(s)) throw new Parser.Error("Unknown character '"+s+"'");
      while (!atEnd && operators.containsKey(s+ch)) { s = s+ch; nextChar(); }
      kind = operators.get(s);
      symbol = s.intern();
    }
  }

  private void digits(StringBuilder b)
  {
    while (digit(ch)) { b.append(ch); nextChar(); }
  }
}
