package obol.lang;

/**
 * An error raised while evaluating. It is a java.lang.Error, so it passes the handlers for
 * Exception. An uncaught error is reported once, on stderr, with the first few expressions it
 * passed through; inside a try nothing is printed.
 */
public class ObolError extends java.lang.Error
{
  /** A fatal error is not caught by a try */
  public boolean fatal = true;
  /** The tag of a thrown value, and the value; either may be null */
  public Value thrown, receiver;

  public ObolError(String message) { super(message); }

  public ObolError(String message, Value thrown, Value receiver)
  { super(message);
    this.thrown = thrown;
    this.receiver = receiver;
  }

  public ObolError fatal() { fatal = true; return this; }
  public ObolError nonfatal() { fatal = false; return this; }

  public String getMessage()
  { return thrown == null ? super.getMessage() : super.getMessage() + " " + receiver;
  }

  static final int SHOWN = 4;
  static int tries = 0;
  static ExpressionPrint printer = null;
  /** The first expressions the error passed through; a deep recursion passes through thousands */
  Expression[] passed = new Expression[SHOWN];
  /** A note on a call (" at _apply(...)"), kept with the expression before it */
  String[] notes = new String[SHOWN];
  int count = 0;
  /** How many of them are printed; -1 until the message is */
  int printed = -1;

  public static void beginTry() { tries++; }
  public static void endTry() { if (tries > 0) tries--; }
  /** Each phrase starts outside any try */
  public static void reset() { tries = 0; }
  public static void setPrinter(ExpressionPrint p) { printer = p; }

  /** An error that a try may still catch is not reported */
  boolean uncaught() { return tries == 0 || fatal; }

  /** Notes an expression the error passed through */
  public void show(Expression e)
  { if (!uncaught()) return;
    if (count < SHOWN) passed[count] = e;
    count++;
  }

  /**
   * Reports the error, once, with the expressions it passed through, and then where it is now,
   * such as the file it came from. A note on a call it passed through is kept for the report, which
   * is not printed deep in a stack that may overflow.
   */
  public void show(String where)
  { if (!uncaught()) return;
    if (where.trim().startsWith("at "))
    { if (count > 0 && count <= SHOWN) notes[count - 1] = where.trim();
      return;
    }
    if (printed < 0)
    { System.err.println("Error: " + getMessage());
      printed = 0;
    }
    for (; printed < Math.min(count, SHOWN); printed++)
    { Expression e = passed[printed];
      if (printer == null) System.err.println("  in " + e.toIdentity());
      else
      { System.err.print("  in line " + e.line + ": ");
        System.err.flush();
        printer.pr(e);
        printer.prln();
      }
      if (notes[printed] != null) System.err.println("  " + notes[printed]);
    }
    if (printed == SHOWN && count > SHOWN)
    { System.err.println("  ...");
      printed++;
    }
    if (where.trim().length() > 0) System.err.println("  " + where.trim());
  }
}
