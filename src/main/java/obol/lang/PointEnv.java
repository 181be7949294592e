package obol.lang;

import java.util.Enumeration;

/**
 A <TT>PointEnv</TT> is an environment that binds a single key to a
 single datum. It relies on pointer comparison for equality of keys.
*/
public class PointEnv<Key,Data> implements Env<Key,Data>
{
  /**
   * Keys are compared with ==, so an equal but distinct key object is not found.
   */
  Key k;
  Data     d;
 
  /** Bind k to d  in a new Env. */
  public PointEnv(Key k,Data d)
    { this.k=k; this.d=d; }
  
  /** The value bound to k  in this Env or null */
  public final Data find(Key k)
    { return this.k==k ? d : null; }

  public final String toString()
  { return k.toString()+"="+d.toString(); }

  /**
   * This PointEnv is never modified; binding wraps it in a new ExtendEnv.
   */
  public final Env<Key,Data> bind(Key k,Data d)
  { return new ExtendEnv<Key,Data>(this,new PointEnv<Key,Data>(k,d)); }
  
  public final Env<Key,Data> extend(Env<Key,Data> env)
  { return new ExtendEnv<Key,Data>(this,env); }
  
  /** An <TT>Enumeration</TT> of the single key in this <TT>PointEnv</TT>. */
  public final Enumeration<Key> keys()
    { return
        new Enumeration<Key>()
          {  boolean once=true;
             // The enumeration yields k exactly once.
             public boolean hasMoreElements() { return once; }
             public Key       nextElement()  
                 {  once=false; return PointEnv.this.k; }
          };
    }

}
