package obol.lang;

import java.util.Set;

/** An abstract superclass of expressions which always denote constants.
  * The Value which is denoted is in instance variable {@link #val}. */

public abstract class ConstantExpression extends Expression
{
  Value val;

  public final Value value(Env<String,Value> env) { return val; }

  public String toString() {return val.toString(); }

  /**
   * Matching a constant binds no names. Only a value that is not equivalent goes on to
   * Expression.tryBind.
   */
  public void tryBind(MutableEnv<String,Value> env, Value v)
  { if (val.equivalent(v)==Value.FALSE) super.tryBind(env,v);
  }
  /**
   * A constant introduces no bound variables.
   */
  public void addBvs(Set<String> ids) { }

  public Def mkDef(Expression rhs) { return new DefList(this, rhs); }
}
