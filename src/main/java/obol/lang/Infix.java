/*
 * Represents a binary operator applied to two operands. The constructor resolves the operator
 * once, taking its implementation from OperationSemantics.infix and otherwise falling back to the
 * left value's doInfix. value evaluates the left operand, then the right, and applies that
 * implementation. mkDef turns a pattern of the form this op x into a function definition named by
 * the operator.
 */
package obol.lang;

import java.io.Serializable;

/**
 * Expression class for representing infix operations.
 */

public class Infix extends Expression implements Serializable {
    /**
     * The operator represented by an infix expression
     */
    String op;

    /**
     * The operands represented by an infix expression
     */
    Expression l, r;

    OperationSemantics.Op2 implementation;

    /**
     * Construct an infix expression.
     */
    public Infix(String op, Expression l, Expression r) {
        this.op = op;
        this.l = l;
        this.r = r;
        // Unknown operators get a fallback, so implementation is non-null after construction.
        this.implementation = OperationSemantics.infix.get(op);
        if (implementation == null) {
            implementation = new OperationSemantics.Op2() {
                public Value f(Value l, Value r) { return l.doInfix(op,r); }
            };
        }
    };

    /**
     * Visitor accept.
     */
    public void accept(Visitor v) {
        v.acceptInfix(this);
    }

    public final Value value(Env<String, Value> env) {
        Value lv = l.value(env);
        Value rv = r.value(env);
        try {
            try {
                return implementation.f(lv, rv);
            } catch (ClassCastException ex) {
                return FatalError(this, lv + " cannot " + op, rv);
            } catch (Exception e) {
                return Error(this, e.getMessage(), null);
            }
        } catch (ObolError e) {
            e.show(this);
            throw e;
        }
    }

    @Override
    public Def mkDef(Expression rhs) {
        // This is a reference comparison, so only the shared THIS expression itself qualifies as
        // the left operand.
        if (l == Expression.THIS) {
            return new Def(op, new FunctionExpression(r, rhs));
        }
        throw new ExpressionError(this, "is not a proper pattern", null).fatal();
    }
}
