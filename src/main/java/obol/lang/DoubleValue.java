/*
 * Wraps a double as an obol real: num lets each arithmetic operation and comparison take an int or
 * a real on the right, and each yields a new real or a boolean.
 */
package obol.lang;

/** An obol real. To Java it is a primitive double. */

public class DoubleValue extends PrimitiveValue
{
  /**
   * Shared type tag that every real's constructor sets as TYPE.
   */
  static Value REALTYPE = ConstructorValue.newConst("`real");

  double val;

  public DoubleValue(double val) { this.val = val; TYPE = REALTYPE; }

  /** The number an int or a real stands for; any other value raises ClassCastException */
  static double num(Value v) { return v instanceof LongValue ? ((LongValue) v).val : ((DoubleValue) v).val; }

  public void doPrint(PrintStream p) { p.print(val); }

  public Object getObject() { return Double.valueOf(val); }
  public Class getObjectType() { return Double.TYPE; }
  public String getSignature() { return "+, -, *, /, %, **, <, <=, >, >=, ==, ==="; }
  public int hashCode() { return Double.hashCode(val); }

  /**
   * With a real receiver, mixing works: 2.5 + 1 reads the LongValue 1 as 1.0 and gives 3.5; an
   * operand of any other kind fails in num.
   */
  public Value add(Value o) { return new DoubleValue(val + num(o)); }
  public Value sub(Value o) { return new DoubleValue(val - num(o)); }
  public Value mul(Value o) { return new DoubleValue(val * num(o)); }
  /**
   * Division and remainder follow Java double rules, so dividing by 0 gives an infinity or NaN
   * rather than an error.
   */
  public Value div(Value o) { return new DoubleValue(val / num(o)); }
  public Value mod(Value o) { return new DoubleValue(val % num(o)); }
  public Value exp(Value o) { return new DoubleValue(Math.pow(val, num(o))); }

  public Value ls(Value o) { return newBool(val < num(o)); }
  public Value le(Value o) { return newBool(val <= num(o)); }
  public Value gr(Value o) { return newBool(val > num(o)); }
  public Value ge(Value o) { return newBool(val >= num(o)); }

  public Value identical(Value o) { return equivalent(o); }
  /**
   * Equality does not mix as the comparisons do: 1.0 == 1 is false, because the other value is not
   * a DoubleValue, and NaN never equals itself.
   */
  public Value equivalent(Value o) { return newBool(o instanceof DoubleValue && val == ((DoubleValue) o).val); }

  /**
   * Unary minus negates; unary plus returns this unchanged.
   */
  public Value sub() { return new DoubleValue(-val); }
  public Value add() { return this; }
}
