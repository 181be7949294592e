package obol.lang;

import java.io.Serializable;

/** A parsed string expression is represented by a special case of
 * ConstantExpression whose <code>val</code> is specifically a
 * StringValue.
 */

public class StringExpression extends ConstantExpression implements Serializable
{  
   private static final long serialVersionUID = 1L;
   
   /**
    * The value is built once from the literal text when the expression is made.
    */
   public StringExpression(String text)
   { val = new StringValue(text);
   }

   public void accept(Visitor v)
   { v.acceptString(this);
   }
}
