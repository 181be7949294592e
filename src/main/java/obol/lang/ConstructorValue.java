/*
 * A symbolic constant identified only by its name. newConst keeps one instance per name in a
 * static table, so identical and equivalent are both reference comparisons. Deserialised copies
 * resolve back to the shared instance. Applying a constant builds a ConstructionValue.
 */
package obol.lang;

import java.util.Hashtable;

/** A constant symbol constant Value */

public class ConstructorValue extends PrimitiveValue
{
  String name;

  public ConstructorValue(String name)
  { this.name=name;
    TYPE = CONST;
  }

  /**
   * Holds one entry for every name ever requested; entries are never removed.
   */
  private static Hashtable<String,Value> consts = new Hashtable<String,Value>();
  public static Value newConst(String name)
  { Value res=consts.get(name);
    if (res==null)
    { consts.put(name,res=new ConstructorValue(name));
    }
    return res;
  }

  public final void doPrint(PrintStream p) { p.print(name); }

  public final Value identical(Value other)
  { return this==other?TRUE:FALSE; } 
  public final Value equivalent(Value other)
  { return this==other?TRUE:FALSE; } 

  /** A pickled constant reads back as the one instance of its name */
  Object readResolve() { return newConst(name); }

  public final Object getObject() { return this; }
  public final Class getObjectType() { return java.lang.Void.TYPE; }
  public final Value calcTYPE() { return CONST; }

  public String getSignature() { return "==, ===";  }

  public int hashCode()
  { return name.hashCode(); }

  /**
   * With exactly one argument, that argument becomes the payload directly; with any other count,
   * the whole tuple does. So one argument x gives payload x, and two arguments give the tuple of
   * both.
   */
  public Value doApply
    (Env<String,Value> callsite, Tuple args)
   { return new ConstructionValue(this, args.len()==1?args.get(0L):args);
   }

  // Special values and their symbols
  public static Value 
     bind        = newConst("`bind"),
     thrown      = newConst("`thrown"),
     cases       = newConst("`case"),
     subscript   = newConst("`subscript"),
     enumeration = newConst("`enumeration"),
     CONST       = newConst("`const"),
     VALTYPE     = newConst("`val");
}
