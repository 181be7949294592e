/*
 * Runs a while loop, evaluating guard and body in the same environment on each pass.
 */
package obol.lang;

import java.io.Serializable;

/** while guard do body */

public class WhileExpression extends Expression implements Serializable
{
  Expression guard, body;

  public WhileExpression(Expression guard, Expression body)
  { this.guard = guard;
    this.body = body;
  }

  public void accept(Visitor v) { v.acceptWhile(this); }

  public Value value(Env<String, Value> env)
  { while (guard.value(env).doChoose(this, null) != null) body.value(env);
    return NULL;
  }
}
