/*
 * Implements a binary relation compared by object identity, not equals. Each left element maps to
 * an identity set of its right elements, and add creates that set on first use. Record.eq and
 * Sequence.eq use it as a set of pairs already assumed equal.
 */
package obol.lang;

import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A binary relation between pairs.
 */

public class Rel<D, R>
{ public static final String VERSION = "$Id:Rel.java 4 2006-03-30 15:13:42Z author $";

  /**
   * Identity keys keep two equal but distinct values apart.
   */
  protected java.util.Map<D, IdentityHashSet<R>> map = new IdentityHashMap<D, IdentityHashSet<R>>();

  public void add(D d, R r)
  { IdentityHashSet<R> mapsto = map.get(d);
    if (mapsto == null)
    { mapsto = new IdentityHashSet<R>();
      map.put(d, mapsto);
    }
    mapsto.add(r);
  }

  public String toString()
  { return map.toString();
  }

   /**
    * The test is directional, which is why callers check both orders.
    */
   public boolean relates(D d, R r)
   { IdentityHashSet<R> mapsto = map.get(d);
     return mapsto != null && mapsto.contains(r);
   }

  public Set<D> dom()
  { return map.keySet();
  }

  /**
   * An identity set stored as a map whose present keys point to a shared TRUE marker.
   */
  static class IdentityHashSet<D> extends IdentityHashMap<D, Boolean>
  { static Boolean TRUE = new Boolean(true);

    public void add(D d)
    { put(d,TRUE);
    }

    public boolean contains(D d)
    { return get(d)!=null;
    }
  }

  /**
   * Reads the arguments as left/right pairs and prints the resulting relation.
   */
  public static void main(String[] args)
  { Rel<String,String> r = new Rel<String,String>();
    for (int i=0; i<args.length; i+=2)
      r.add(args[i], args[i+1]);
    System.err.println(r);
  }

}
