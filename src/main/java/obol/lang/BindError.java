package obol.lang;

/** An Error in a binding, perhaps because the shapes of the bindings on the two
  * sides of an equal sign do not match */

public class BindError extends ExpressionError {
   /**
    * Always marked nonfatal. The message and value pass unchanged to ExpressionError.
    */
   public BindError(Expression e, String message, Value v)
   {
    super(e,message,v);
    nonfatal();
   }
}
