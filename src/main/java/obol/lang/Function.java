package obol.lang;

/**
 * Implementation class supporting values denoted by functions
 */
public class Function extends Value {
    /**
     * Only the four-argument constructor sets env, bv and body. doApply, applyAsMethod and
     * getSignature dereference them.
     */
    Env<String, Value> env;
    Expression bv;
    AbstractExpression body;
    String name;

    // Type of functions
    final public static  Value FUNCTION = ConstructorValue.newConst("`function");

    /**
     * Construct a named function without a closure.
     */
    public Function(String name) {
        super();
        this.TYPE = FUNCTION;
        this.name = name;
    }

    /**
     * Construct a function closed over the given environment.
     */
    public Function(String name, Env<String, Value> env, Expression bv, AbstractExpression body) {
        super();
        this.TYPE = FUNCTION;
        this.name = name;
        this.env  = env;
        this.bv   = bv;
        this.body = body;
    }

    /**
     * Apply the function: bind the arguments to the formal parameters in the closure's environment
     * and evaluate the body there.
     */
    public Value doApply(final Env<String, Value> callsite, Tuple args) {
        // Arguments are bound over the closure's environment. callsite is ignored, so free names
        // resolve where the function was created.
        Env<String, Value> newenv = env.extend(args.bindArgs(bv));
        return body.value(newenv);
    }

    /**
     * Print the function's name and signature.
     */
    public void doPrint(PrintStream p) {
        p.print("fun " + name + " " + getSignature());
    }

    /**
     * Application as method ... treat as a non-method
     */
    public Value applyAsMethod(Value receiver,  Env<String, Value> record, Tuple args) {
        // The receiver and record are ignored. The call behaves exactly like a plain application.
        return doApply(env, args);
    }

    /**
     * Two instances of this class are equivalent only if they are the same instance.
     */
    public Value equivalent(Value other) {
        // Identity only: two closures built from the same expression are not equivalent.
        return (this == other) ? TRUE : FALSE;
    }

    public String getSignature() {
        return bv.toString()+"->val";
    }

}
