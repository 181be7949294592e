package obol.lang;

/** A real that Java sees as a boxed java.lang.Float, as system.java.float gives it */

public class DoubleValueAsJavaFloat extends DoubleValue
{
  public DoubleValueAsJavaFloat(double val) { super(val); }

  public Object getObject() { return Float.valueOf((float) val); }
  public Class getObjectType() { return Float.class; }
}
