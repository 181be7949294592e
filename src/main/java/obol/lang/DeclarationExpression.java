/*
 * Evaluates a group of definitions in a new KnotEnv layered over the current environment. The
 * bindings it gains are returned as a Module or as plain Declarations, depending on the module
 * flag.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** An Obol expression composed of a group of local declarations */

public class DeclarationExpression extends Expression implements Serializable
{
    Vector<Def> decls;
    boolean module;

    public DeclarationExpression(Vector<Def> decls, boolean module) {
        this.decls = decls;
        this.module = module;
    }

    public void accept(Visitor v) { v.acceptDeclarations(this); }

    /**
     * Each definition elaborates into the same new environment, in vector order.
     */
    public KnotEnv<String, Value> elaborate(Env<String, Value> env) {
        KnotEnv<String, Value> newenv = new KnotEnv<String, Value>(env);

        Enumeration<Def> decls = this.decls.elements();
        while (decls.hasMoreElements())
            decls.nextElement().elaborate(newenv);
        return newenv;
    }

    public final Value value(Env<String, Value> env)
    {
        KnotEnv<String, Value> newenv = elaborate(env);
        // Both kinds of result wrap newenv's extension rather than newenv itself.
        return module ? new Module(newenv.getExtension()) :
                new Declarations(newenv.getExtension());
    }
}
