package obol.lang;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map from values, compared by their getKey(), to values. Applying it looks a key up; a
 * writeable mapping (a dict) can be assigned through, as in d(k) := v. A for visits its keys.
 */
public class Mapping extends Value
{
  boolean writeable;
  /** Each key maps to the pair {key, value} */
  LinkedHashMap<Object, Value[]> entries = new LinkedHashMap<Object, Value[]>();

  public Mapping(boolean writeable) { this.writeable = writeable; }

  public Value calcTYPE() { return ConstructorValue.newConst(writeable ? "`dict" : "`map"); }
  public String getSignature() { return "(): val->val"; }

  public void put(Value key, Value v) { entries.put(key.getKey(), new Value[] { key, v }); }

  /** Adds every entry of from to into */
  public static void aug(Mapping into, Mapping from)
  { Iterator<Value[]> es = from.entries.values().iterator();
    while (es.hasNext())
    { Value[] e = es.next();
      into.put(e[0], e[1]);
    }
  }

  static Value key(Tuple args) { return args.len() == 1 ? args.get(0L) : args; }

  public Value doApply(Env<String, Value> callsite, Tuple args)
  { Value[] e = entries.get(key(args).getKey());
    if (e == null) throw new ValueError(this, "has no entry for", key(args)).nonfatal();
    return e[1];
  }

  public Value doLHSApply(Env<String, Value> callsite, Tuple args)
  { if (!writeable) return Error("is not a mutable map", null);
    final Value key = key(args);
    return new Value()
           { public Value doUpdate(Value v) { put(key, v); return v; }
           };
  }

  public Enumeration<Value> enumeration(Env<String, Value> env)
  { java.util.List<Value> keys = new java.util.ArrayList<Value>();
    for (Value[] e : entries.values()) keys.add(e[0]);
    return Collections.enumeration(keys);
  }

  public void doPrint(PrintStream p)
  { boolean f = p.formatting;
    p.formatting = false;
    p.print("[| ");
    Iterator<Value[]> es = entries.values().iterator();
    while (es.hasNext())
    { Value[] e = es.next();
      e[0].tryPrint(p);
      p.print(" -> ");
      e[1].tryPrint(p);
      if (es.hasNext()) p.print(", ");
    }
    p.print(" |]");
    p.formatting = f;
  }
}
