/*
 * Evaluates a for loop for its effects: each element of the range is matched against bv, the guard
 * is checked in env extended by that match, and the body runs only when the guard passes; the loop
 * yields NULL.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;

/** for bv in range while guard do body: the guard, when present, filters the elements */

public class ForExpression extends Expression implements Serializable
{
  Expression bv, range, guard, body;

  public ForExpression(Expression bv, Expression range, Expression guard, Expression body)
  { this.bv = bv;
    this.range = range;
    this.guard = guard;
    this.body = body;
  }

  public void accept(Visitor v) { v.acceptFor(this); }

  public Value value(Env<String, Value> env)
  { try
    { Enumeration<Value> elts = range.value(env).enumeration(env);
      while (elts.hasMoreElements())
      { HashEnv<String, Value> bound = new HashEnv<String, Value>();
        // A fresh HashEnv per element keeps one iteration's bindings out of the next; an element
        // that bv does not match throws out of the loop.
        bv.tryBind(bound, elts.nextElement());
        Env<String, Value> inner = env.extend(bound);
        // A guard whose doChoose gives null skips this element only, without stopping the loop.
        if (guard == null || guard.value(inner).doChoose(this, null) != null) body.value(inner);
      }
    }
    catch (Exception e)
    { return Error(this, e.getMessage(), null);
    }
    return NULL;
  }
}
