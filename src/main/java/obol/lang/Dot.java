package obol.lang;

import java.io.Serializable;

/** Selection of a field: expr.field */

public class Dot extends Expression implements Serializable
{
  String field;
  Expression expr;

  public Dot(String field, Expression expr)
  { this.field = field;
    this.expr = expr;
  }

  public void accept(Visitor v) { v.acceptDot(this); }

  public Value value(Env<String, Value> env) { return lvalue(env).deRef(); }

  /** The binding itself, so that it can be assigned */
  public Value lvalue(Env<String, Value> env)
  { try
    { return expr.value(env).doDot(field);
    }
    catch (ObolError e)
    { e.show(this); throw e;
    }
  }

  /** Applying a selection sends a message */
  public Expression mkApp(Expression args) { return new Mess(expr, field, args); }
}
