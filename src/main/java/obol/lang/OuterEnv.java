package obol.lang;

import java.util.Enumeration;

/**
 * The fields of a record nested in another: "$outer" answers the enclosing record, and every other
 * key is looked up in the fields.
 */
public class OuterEnv implements Env<String, Value>
{
  Value outer;
  Env<String, Value> rec;

  public OuterEnv(Value outer, Env<String, Value> rec)
  { this.outer = outer;
    this.rec = rec;
  }

  public final Value find(String k) { return k == "$outer" ? outer : rec.find(k); }
  public final Env<String, Value> bind(String k, Value v) { return new ExtendEnv<String, Value>(this, new PointEnv<String, Value>(k, v)); }
  public final Env<String, Value> extend(Env<String, Value> env) { return new ExtendEnv<String, Value>(this, env); }
  /** The fields alone; "$outer" is not listed. */
  public final Enumeration<String> keys() { return rec.keys(); }
  public String toString() { return rec.toString(); }
}
