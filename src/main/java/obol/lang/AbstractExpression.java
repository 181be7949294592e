package obol.lang;

/** The interface of all expressions that can be installed in the environment. */

public interface AbstractExpression
{
  /**
   * Evaluates this expression in env, which maps names to Values.
   */
  public Value value(Env<String,Value> env);
}
