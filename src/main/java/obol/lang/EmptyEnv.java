/*
 * The empty environment that lookups end at: find gives null, and bind starts a one-entry
 * PointEnv.
 */
package obol.lang;

import java.util.Enumeration;
import java.util.Collections;

/**
 * Binds nothing.
 */
public class EmptyEnv<Key, Data> implements Env<Key, Data>
{
  public final Data find(Key k) { return null; }
  public final Env<Key, Data> bind(Key k, Data d) { return new PointEnv<Key, Data>(k, d); }
  /**
   * Extending nothing adds no layer.
   */
  public final Env<Key, Data> extend(Env<Key, Data> env) { return env; }
  public final Enumeration<Key> keys() { return Collections.emptyEnumeration(); }
}
