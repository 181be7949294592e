package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A mapping from keys to data. Binding and extension leave this environment unchanged and give a
 * new one layered over it. Serializable, since pickled closures carry their environments.
 */
public interface Env<Key, Data> extends Serializable
{
  /** The datum bound to k, or null */
  Data find(Key k);
  Env<Key, Data> bind(Key k, Data d);
  /** env is searched first, then this */
  Env<Key, Data> extend(Env<Key, Data> env);
  Enumeration<Key> keys();
}
