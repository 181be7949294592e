package obol.lang;

import java.io.Serializable;

/**
 * Expression class wrapping operations for the creation of functions.
 */
public class FunctionExpression extends Expression implements Serializable {

    Expression body, bv;
    String name;

    /**
     * Construct a function expression as a lambda abstraction.
     */
    public FunctionExpression(Expression bv, Expression body) {
        this.bv = bv;
        this.body = body;
        // An unnamed function prints as "fun" followed by two spaces and its signature.
        this.name = "";
    }

    /**
     * Construct a named function expression
     */
    public FunctionExpression(String name, Expression bv, Expression body) {
        this.bv = bv;
        this.body = body;
        this.name = name;
    }

    /**
     * Visitor accept
     */
    public void accept(Visitor v) {
        v.acceptFun(this);
    }

    /**
     * Evaluate the function.
     */
    public final Value value(Env<String, Value> env) {
        // Each evaluation captures env and yields a new Function, so by identity it never equals
        // an earlier one.
        return new Function(name, env, bv, body);
    }

    /**
     * Evaluate the method.
     */
    public final Value valueInRecord(Env<String, Value> env, final Record self) {
        // Inside a record the same expression yields a Method tied to self.
        return new Method(name, env, self, bv, body);
    }

    /**
     * Evaluate the function (not as a method) when it appears in a declaration.
     */
    public final Value valueInDecl(Env<String, Value> env) {
        // Within a declaration it yields a plain function, never a Method.
        return value(env);
    }

}
