/*
 * Performs a mutable assignment to one or more targets. Every left side is evaluated to an lvalue
 * and every right side to a value before any update happens, so the right sides see the state from
 * before the assignment. A single right side with several targets is unpacked from a sequence.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/** An Obol mutable assignment */

public class AssignExpression extends Expression implements Serializable {
    private static final long serialVersionUID = 1L;
Vector<Expression> l;
  Vector<Expression> r;
  final boolean unpack;

  public AssignExpression(Vector<Expression> l, Vector<Expression> r)
  { this.l=l;
    this.r=r;
    // Unpacking applies only when exactly one value is assigned to more than one target.
    unpack = (r.size()==1 && l.size()>1);
    // A single right side is also allowed for a single target; that is plain assignment, without
    // unpacking.
    if (l.size()!=r.size() && r.size() != 1)
      throw new Parser.Error("assignment lhs and rhs do not match");
  }

  public void accept(Visitor v) { v.acceptAss(this); }

  public final Value value(Env<String,Value> env)
  { Stack<Value> lvs = new Stack<Value>();
    Stack<Value> rvs = new Stack<Value>();
    try
    {
      Enumeration<Expression> exprs = l.elements();
      while (exprs.hasMoreElements())
        lvs.push(exprs.nextElement().lvalue(env));

      exprs = r.elements();
      while (exprs.hasMoreElements())
        rvs.push(exprs.nextElement().value(env));

      if(unpack)
      {
        Value v = rvs.pop();
        if(!(v instanceof Sequence))
          return Expression.FatalError(this, "Right hand of unpacking assignment should be a sequence", v);
        Sequence s = (Sequence)v;
        if(l.size() != s.len())
          return Expression.FatalError(this, "Right hand side is the wrong size", v);

        // Pushing element 0 first means element i pairs with target i when both stacks are popped
        // from the top.
        for(int i = 0; i < s.len(); i++)
          rvs.push(s.get(i));
      }
      try {
          // Both stacks are popped together, so the last target takes the last value and pairs are
          // matched by position.
          while (!lvs.isEmpty())
            lvs.pop().doUpdate(rvs.pop());
          return Value.NULL;
      } catch (ArrayIndexOutOfBoundsException ex) {
        return Error(this, "Seq index "+ex.getMessage()+" out of bounds.", null);
      } catch (Exception e) {
        return Error(this, e.getMessage(), null);
      }
    } catch ( ObolError e) {
        e.show(this);throw e;
    }
  }
}
