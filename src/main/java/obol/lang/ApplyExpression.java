/*
 * Evaluates a function application. The operator is evaluated to a Value, which is then asked to
 * apply itself to the argument value after tupleIfy. value handles ordinary calls, and lvalue
 * handles assignment targets through doLHSApply. Both turn Java exceptions into Obol errors, and
 * both show an ObolError against this expression before rethrowing it. mkDef turns an application
 * on the left of a definition into a function definition.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Set;

/** Application of rator to args */

public class ApplyExpression extends Expression implements Serializable { 
    private static final long serialVersionUID = 1L;
Expression rator;
  Expression args;
  public ApplyExpression(Expression rator, Expression args)
  { this.rator=rator;
    this.args=args;
  }

  public void accept(Visitor v) { v.acceptApp(this); }

  public Value lvalue(Env<String,Value> env)
  { try {
    // When the interpreter is interruptable, every application yields the thread, giving other
    // threads a chance to run during long evaluations.
    if (Obol.interruptable) Thread.yield();
    return rator.value(env).doLHSApply(env, tupleIfy(args.value(env)));
     } catch (NullPointerException e) {
         if (Obol.debugExn)  e.printStackTrace();
         return Error(this, "NullPointer", null);
     } catch (Exception e) {
         if (Obol.debugExn) e.printStackTrace();
         return Error(this, e.getMessage(), null);
     } catch (ObolError e) {
         e.show(this);throw e;
     }
  }

  public final Value value(Env<String,Value> env)
  { try {
    if (Obol.interruptable) Thread.yield();
    return rator.value(env).doApply(env, tupleIfy(args.value(env)));
     } catch (NullPointerException e) {
         if (Obol.debugExn)  e.printStackTrace();
         return Error(this, "NullPointer", null);
     } catch (java.lang.StackOverflowError e) {
    ObolError err = new ExpressionError(this, "[Stack Overflow]", null);
    err.show(this);
    throw err;
     } catch (Exception e) {
         if (Obol.debugExn) e.printStackTrace();
         return Error(this, e.getMessage(), null);
     } catch (ObolError e) {
         e.show(this); throw e;
     }
  }

  public void addBvs(Set<String> ids)
  {
    rator.addBvs(ids);
    args.addBvs(ids);
  }

  /**
   * For an operator identifier f, the definition binds f to a function named f over args. An
   * argument that is itself an application is rejected as a pattern. When the operator is another
   * application, mkDef recurses with an anonymous function of these args, adding one curried
   * parameter per level.
   */
  public Def mkDef(Expression rhs)
  {
    if (args instanceof ApplyExpression)
      throw new ExpressionError(this, "is not a proper pattern",null);
    if (rator instanceof Identifier)
      return rator.mkDef(new FunctionExpression(((Identifier)rator).id, args, rhs));
    else
      return rator.mkDef(new FunctionExpression(args, rhs));
  }
}
