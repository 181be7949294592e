/*
 * Layers one environment over another without copying: find tries ext and then base, and bind and
 * extend wrap this whole layer as the new base, so the newest layer is searched first.
 */
package obol.lang;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Looks a key up in ext first, then in base.
 */
public class ExtendEnv<Key, Data> implements Env<Key, Data>
{
  Env<Key, Data> base, ext;

  public ExtendEnv(Env<Key, Data> base, Env<Key, Data> ext)
  { this.base = base;
    this.ext = ext;
  }

  public final Data find(Key k)
  { Data d = ext.find(k);
    // A null from ext counts as unbound there, so the lookup falls through to base.
    return d == null ? base.find(k) : d;
  }

  public final Env<Key, Data> bind(Key k, Data d)
  { return new ExtendEnv<Key, Data>(this, new PointEnv<Key, Data>(k, d)); }

  public final Env<Key, Data> extend(Env<Key, Data> env)
  { return new ExtendEnv<Key, Data>(this, env); }

  /**
   * The keys of both, each once.
   */
  public final Enumeration<Key> keys()
  { Set<Key> keys = new LinkedHashSet<Key>(Collections.list(ext.keys()));
    // The keys of ext go in first, so shadowing keys come before base keys, and the set drops
    // duplicates.
    keys.addAll(Collections.list(base.keys()));
    return Collections.enumeration(keys);
  }

  public String toString() { return ext + " over " + base; }
}
