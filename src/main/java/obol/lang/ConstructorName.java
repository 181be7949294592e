/*
 * A constructor name in source, whose constant is the interned ConstructorValue for that name.
 * Applying it builds a ConstructionExpression rather than an ordinary application.
 */
package obol.lang;

import java.io.Serializable;

/** An Obol Constructor name */

public class ConstructorName extends ConstantExpression implements Serializable { 
    private static final long serialVersionUID = 1L;
public ConstructorName(String text)
  { val = ConstructorValue.newConst(text);
  }

  public void accept(Visitor v) { v.acceptConst(this); }

  public Expression mkApp(Expression args)
  { return new ConstructionExpression(this,args);
  }
}
