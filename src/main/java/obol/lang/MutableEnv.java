package obol.lang;

/**
 * An environment that can be extended in place.
 */
public interface MutableEnv<Key, Data> extends Env<Key, Data>
{
  /** The datum bound to k by this environment's own additions, or null */
  Data findHere(Key k);
  void add(Key k, Data d);
  void add(Env<Key, Data> env);
}
