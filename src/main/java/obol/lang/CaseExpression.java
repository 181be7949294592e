/*
 * Evaluates the body once in the current environment, then hands the resulting value, the
 * alternatives and the environment to caseOf.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Vector;

/** An Obol case expression */

public class CaseExpression extends Expression implements Serializable { 
    private static final long serialVersionUID = 1L;
Expression    body;
  Vector<Expression> cases;

  public CaseExpression(Expression body, Vector<Expression> cases)
  { this.body=body;
    this.cases=cases;
  }

  public void accept(Visitor v) { v.acceptCase(this);}

  public final Value value(Env<String,Value> env)
  { return caseOf(this,env,body.value(env),cases);
  }
}
