package obol.lang;

/** An obol int. Mixed with a real it gives a real; an operand of another type is cast, and so
 * raises ClassCastException. To Java it is a primitive int, or a long when it does not fit. */

public class LongValue extends PrimitiveValue
{
  static Value INTTYPE = ConstructorValue.newConst("`int");

  long val;

  public LongValue(long val) { this.val = val; TYPE = INTTYPE; }

  public void doPrint(PrintStream p) { p.print(val); }

  public Object getObject() { return val == (int) val ? (Object) Integer.valueOf((int) val) : Long.valueOf(val); }
  public Class getObjectType() { return val == (int) val ? Integer.TYPE : Long.TYPE; }
  public String getSignature() { return "+, -, *, /, %, **, &, <<, >>, ~, <, <=, >, >=, ==, ===, #"; }
  public int hashCode() { return Long.hashCode(val); }

  public Value add(Value o) { return o instanceof DoubleValue ? new DoubleValue(val).add(o) : new LongValue(val + ((LongValue) o).val); }
  public Value sub(Value o) { return o instanceof DoubleValue ? new DoubleValue(val).sub(o) : new LongValue(val - ((LongValue) o).val); }
  public Value mul(Value o) { return o instanceof DoubleValue ? new DoubleValue(val).mul(o) : new LongValue(val * ((LongValue) o).val); }
  public Value div(Value o) { return o instanceof DoubleValue ? new DoubleValue(val).div(o) : new LongValue(val / ((LongValue) o).val); }
  public Value mod(Value o) { return o instanceof DoubleValue ? new DoubleValue(val).mod(o) : new LongValue(val % ((LongValue) o).val); }

  /** A negative int exponent gives a real */
  public Value exp(Value o)
  { if (o instanceof DoubleValue || ((LongValue) o).val < 0) return new DoubleValue(val).exp(o);
    long r = 1;
    for (long n = ((LongValue) o).val; n > 0; n--) r *= val;
    return new LongValue(r);
  }

  public Value ls(Value o) { return newBool(val < DoubleValue.num(o)); }
  public Value le(Value o) { return newBool(val <= DoubleValue.num(o)); }
  public Value gr(Value o) { return newBool(val > DoubleValue.num(o)); }
  public Value ge(Value o) { return newBool(val >= DoubleValue.num(o)); }

  public Value identical(Value o) { return equivalent(o); }
  public Value equivalent(Value o) { return newBool(o instanceof LongValue && val == ((LongValue) o).val); }

  public Value bitand(Value o) { return new LongValue(val & ((LongValue) o).val); }
  public Value bitor(Value o) { return new LongValue(val | ((LongValue) o).val); }
  public Value lsh(Value o) { return new LongValue(val << ((LongValue) o).val); }
  public Value rsh(Value o) { return new LongValue(val >> ((LongValue) o).val); }
  /** n # m is the interval of m ints from n */
  public Value hash(Value o) { return new Interval(val, ((LongValue) o).val); }

  public Value sub() { return new LongValue(-val); }
  public Value add() { return this; }
  public Value bitnot() { return new LongValue(~val); }

  /** An int that does not fit is out of range for any sequence */
  public int asSubscript(Value v)
  { if (val != (int) val) throw new ArrayIndexOutOfBoundsException(String.valueOf(val));
    return (int) val;
  }
}
