package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Expression representing an import e1, e2, ... in e.
 * The values denoted by e1, e2, ... are imported into a new
 * environment in which e is evaluated.
 */
public class Import extends Expression implements Serializable {

	Vector<Expression> modules;
	Expression body;

    public String freeVarMessageSuffix() {
        return " used, without being defined, in the body of an import.";
    }

	public Import(Vector<Expression>modules, Expression body) {
		this.modules = modules;
		this.body = body;
	}

	public void accept(Visitor v) {v.acceptImport(this);}

	public KnotEnv<String,Value>elaborate(Env<String,Value> env) {
		// Every module expression is evaluated in the outer env, not newenv, so an import cannot
		// see names brought in by an earlier one.
		KnotEnv<String,Value>newenv = new KnotEnv<String,Value>(env);
		Enumeration<Expression>imports = modules.elements();
		while (imports.hasMoreElements()) {
			Value v = imports.nextElement().value(env);
			v.doImportInto(newenv);
		}
		return newenv;
	}

	public final Value value(Env<String,Value> env) {
		KnotEnv<String,Value> newenv = elaborate(env);
		// Without a body, the result is the set of imported bindings.
		if (body==null) return new Declarations(newenv.getExtension());
		else {
            // the result of the free variable check is not acted upon
            body.checkFreeVariables(newenv);
			return body.value(newenv);
		}
	}
}
