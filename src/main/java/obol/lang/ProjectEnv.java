package obol.lang;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/** A <TT>ProjectEnv</TT> restricts an environment to the keys
   of a projection set.
*/
public class ProjectEnv<Key,Data> implements Env<Key,Data>
{
  Env<Key,Data>    env;
  Set<Key>         proj;
 
 public ProjectEnv(Env<Key,Data> env,Set<Key> proj)
   { 
     this.env = env; this.proj=proj;
   }

 /** The Value bound to k in this Env or <TT>null</TT> */
 public final Data find(Key k)
   { 
     // Keys outside proj are hidden even when env binds them.
     return proj.contains(k) ? env.find(k) : null;
   }

  /** bind k to d in a new Env. */
  public final Env<Key,Data> bind(Key k,Data d)
    { return new ExtendEnv<Key,Data>(this,new PointEnv<Key,Data>(k,d)); }

  public final Env<Key,Data> extend(Env<Key,Data> env)
    { return new ExtendEnv<Key,Data>(this,env); }

 Vector<Key> keys = null;

  /** An Enumeration of the keys of the projection that are
    bound in the environment. It is built once, by scanning
    the projection, and then cached.
    */
 public final Enumeration<Key> keys()
    { 
      if (keys==null)
      {
         keys = new Vector<Key>();	
	 Iterator<Key> ks = proj.iterator();
         // Keys bound to null in env are left out.
         while (ks.hasNext())
         { Key k = ks.next(); if (env.find(k)!=null) keys.add(k); }
      }
      return keys.elements();
    }
}
