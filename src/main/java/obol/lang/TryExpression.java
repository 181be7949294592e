/*
 * Evaluates a body and, on a non-fatal ObolError, turns the error into a value and matches it
 * against the handler cases; if no case matches, the original error propagates. ObolError.beginTry
 * and endTry bracket the body, and each exit path calls endTry once. An epilog, when present, runs
 * only after normal completion or handling, and its value replaces the result.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Vector;

public class TryExpression extends Expression implements Serializable {
  Expression body;
  Expression epilog;
  Vector<Expression> cases;
  
  public TryExpression(Expression body, Vector<Expression> cases, Expression epilog) {
    this.body=body; this.cases=cases; this.epilog=epilog;
  }
  
  public void accept(Visitor v) { v.acceptTry(this); }

  public final Value value(Env<String, Value> env) { 
    Value v = null;
    try {
        ObolError.beginTry();
        v = body.value(env);
        ObolError.endTry();
    } catch (ObolError e) {
        ObolError.endTry();
        // Fatal errors skip the handlers and the epilog.
        if (e.fatal) throw e;
        // A thrown value becomes a construction of its constructor, case and bind errors become
        // constructions of message and receiver, and any other error becomes its message string.
        // With no cases the error is absorbed and v stays null.
        if (cases!=null) {
            // e is (maybe) to be transformed into a thrown value v
            if (e.thrown!=null)
            	v=new ConstructionValue(e.thrown,e.receiver);
            else if (e instanceof CasesError)
            	v=new ConstructionValue(ConstructorValue.cases, new Tuple(new StringValue(e.getMessage()), e.receiver));
            else if (e instanceof BindError)
            	v=new ConstructionValue(ConstructorValue.bind,  new Tuple(new StringValue(e.getMessage()), e.receiver));
            else 
            {
            	v=new StringValue(e.getMessage());
            }
            try {
            	v = caseOf(this, env, v, cases);
            } catch (CasesError b) {
                // A failed match rethrows e, not the CasesError raised by matching.
                throw e; // the original throwable
            }
        }
    } catch (RuntimeException | Error e) {
        // ObolError is handled by the first clause, and a rethrow from there is not caught here,
        // so endTry still runs only once.
        ObolError.endTry();
        throw e;
    }
    if (epilog!=null) v=epilog.value(env);
    return v;
  }
}
