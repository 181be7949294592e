package obol.lang;

/** An int that Java sees as a boxed java.lang.Long, as system.java.long gives it */

public class LongValueAsJavaInteger extends LongValue
{
  public LongValueAsJavaInteger(long val) { super(val); }

  public Object getObject() { return Long.valueOf(val); }
  public Class getObjectType() { return Long.class; }
}
