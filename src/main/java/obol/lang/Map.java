package obol.lang;

import java.io.Serializable;
import java.util.Vector;

/** A map expression [| k -> v, ... |]; keys and values are interleaved in list */

public class Map extends Expression implements Serializable
{
  Vector<Expression> list;

  public Map(Vector<Expression> list) { this.list = list; }

  public void accept(Visitor v) { v.acceptMap(this); }

  /** A read-only Mapping */
  public Value value(Env<String, Value> env)
  { Mapping m = new Mapping(false);
    for (int i = 0; i + 1 < list.size(); i += 2)
      m.put(list.elementAt(i).value(env), list.elementAt(i + 1).value(env));
    return m;
  }
}
