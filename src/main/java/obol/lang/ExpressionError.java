package obol.lang;

/** An error raised by evaluating an expression, which it names */

public class ExpressionError extends ObolError
{
  Expression expr;

  public ExpressionError(Expression expr, String message, Value v)
  { super(message, null, v);
    this.expr = expr;
  }

  public String getMessage()
  { return expr + " " + super.getMessage() + (receiver == null ? "" : " " + receiver);
  }
}
