package obol.lang;

/** {} and the invisible NOTHING; to Java they are null */

public class NullValue extends PrimitiveValue
{
  String printName;

  public NullValue(String printName) { this.printName = printName; TYPE = NULLTYPE; }

  public void doPrint(PrintStream p) { p.print(printName); }

  public Object getObject() { return null; }
  public Object getKey() { return this; }
  public Class getObjectType() { return Object.class; }
  public Value equivalent(Value o) { return newBool(this == o); }

  /** A pickled null reads back as the same value */
  Object readResolve() { return printName.length() == 0 ? NOTHING : NULL; }
}
