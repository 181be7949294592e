package obol.lang;

import java.io.Serializable;

/**
 * The Expression class for conditional [if] expressions
 */
public class IfExpression extends Expression implements Serializable {
    /*
     * Boolean guard
     */
    Expression guard;
    /*
     * Expression to be evaluated if the guard is true
     */
    Expression trueEx;
    /*
     * Expression to be evaluated if the guard is false
     */
    Expression falseEx;

    /**
     * Construct a conditional (if) expression.
     */
    public IfExpression(Expression guard, Expression trueEx, Expression falseEx) {
        this.guard = guard;
        this.trueEx = trueEx;
        this.falseEx = falseEx;
    }

    /**
     * Visitor accept.
     */
    public void accept(Visitor v) {
        v.acceptIf(this);
    }

    /**
     * Evaluate `trueEx' if the Value denoted by the guard is true and `falseEx' otherwise
     */
    public final Value value(Env<String, Value> env) {
        // The guard's value chooses the branch, and only that branch is evaluated. The cast relies
        // on doChoose returning one of the two expressions given.
        return ((Expression) guard.value(env).doChoose(trueEx,falseEx)).value(env);
    }

    @Override
    public Value lvalue(Env<String, Value> env) {
        // The same choice applies to the binding, so a conditional may name an assignment target.
        return ((Expression) guard.value(env).doChoose(trueEx,falseEx)).lvalue(env);
    }
}
