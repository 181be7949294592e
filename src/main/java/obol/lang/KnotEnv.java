/*
 * Keeps its own bindings in a mutable hash table layered over a fixed outer environment, and
 * lookups check the local table first. add changes the table in place. Results of bind and extend
 * hold this object, so they still see entries added later.
 */
package obol.lang;

import java.util.Enumeration;

public class KnotEnv<Key, Data> implements MutableEnv<Key, Data>
{ Env<Key, Data> env;
  HashEnv<Key, Data> extenv = new HashEnv<Key, Data>();
  Env<Key, Data> getExtension(){ return extenv; }

  public KnotEnv(Env<Key, Data> env)
  { this.env    = env;
  }
  
  public KnotEnv()
  { this.env    = new EmptyEnv<Key, Data>();
  }

  public final Data findHere(Key k){  return extenv.find(k); }
  public final Data find(Key k)
  {  Data d = extenv.find(k);
     if (d==null) return env.find(k);
     return d;
  }
  public final Env<Key, Data> bind(Key k, Data d){  return new ExtendEnv<Key, Data>(this, new PointEnv<Key, Data>(k,d)); }
  public final void add(Key k, Data d){             extenv.add(k, d); }
  public final void add(Env<Key, Data>newenv){      extenv.add(newenv); }
  public final Env<Key, Data> extend(Env<Key, Data>env){ return new ExtendEnv<Key, Data>(this,env); }
  public final Enumeration<Key>  keys(){ return extenv.keys(); }
  public String toString(){ return extenv.toString(); }
}
