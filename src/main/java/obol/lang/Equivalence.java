package obol.lang;

/**
 * Decides ===. Comparisons nested inside one decision, such as a record's own === method, share
 * the relation of pairs already assumed equal, so cyclic values compare in finite time.
 */
public class Equivalence
{
  static Rel<Value, Value> assumed = null;
  static int depth = 0;

  public static boolean decide(Value a, Value b)
  { if (depth == 0) assumed = new Rel<Value, Value>();
    deeper();
    try
    { return a.eq(assumed, b);
    }
    finally
    { shallower();
    }
  }

  public static void deeper() { depth++; }
  public static void shallower() { depth--; }
}
