package obol.lang;

import java.io.Serializable;
import java.util.Set;

/**
 * Expression class corresponding to Identifiers.
 */
public class Identifier extends Expression implements Serializable {
    /**
     * The identifier's string text
     */
    String id;

    /**
     * Constructor.
     * @param id The identifier's string text.
     */
    public Identifier(String id) {
        this.id = id;
    };

    /**
     * The identifier's printname, including any record skip prefix.
     */
    String printName = null;

    /**
     * The toString for an identifier includes an enclosing record denotation when appropriate
     */
    public String toString() {
        // Cached on first use; setLevel clears the cache when the level changes.
        if (printName == null) printName = PrintName(thisLevel)+id;
        return printName;
    }

    /**
     * The record skip prefix for an identifier n records out.
     */
    protected String PrintName(int n) {
        switch (n) {
        case 0: return "";
        case 1: return "this.";
        // For example, n = 3 gives "outer.outer.this.".
        default: return "outer." + PrintName(n-1);
        }
    }

    /**
     * Accept a visitor.
     */
    public void accept(Visitor v) {
        v.acceptId(this);
    }

    /**
     * Positional data for the component; set during free variable collection
     */
    public int thisLevel = 0;
    /**
     * Written by free-variable collection. Lookups use thisLevel, which changes only when setLevel
     * copies recNest into it.
     */
    public int recNest = 0;
    /**
     * Set the positional data for the component (printName will be invalid
     * until recomputed)
     */
    public void setLevel() {
        thisLevel = recNest;
        printName = null;
    }

    /**
     * Find the (unde-referenced) binding of the identifier, skipping thisLevel enclosing records.
     */
    public Value lvalue(Env<String, Value> env) {
        int i = 0;
        while (i < thisLevel) {
            // Each step goes through the "$outer" binding of the current record environment.
            // thisLevel enclosing records must each provide one.
            env = (env.find("$outer")).getRecordEnv();
            i++;
        }
        Value v = env.find(id);
        // Returns the binding itself, such as a Ref, where value returns its contents.
        return (v == null) ? FatalError(this, "variable undeclared: " + toIdentity(), null) : v;
    }
    /**
     * Evaluate the component, not in OO mode.
     */
    public final Value value(Env<String, Value> env) {
        int i = 0;
        while (i < thisLevel) {
            env = env.find("$outer").getRecordEnv();
            i++;
        }
        Value v = env.find(id);
        return (v == null) ? FatalError(this, "variable undeclared: " + toIdentity(), null) : v.deRef();
    }

    /**
     * Extend the tuple with the value of the identifier, unless it is the empty identifier. <P>
     * The empty identifier is used to denote a position in a "don't-care". throw an excpetion if an existing Value does not match a new one.
     */
    public final void tryBind(MutableEnv<String, Value> env, Value v) {
        // A reference comparison: names are interned, also those read back from a pickle.
        if (id == "_") return;
        Value it = env.findHere(id);
        // New bindings are wrapped in Ref. A name repeated in a pattern must match its earlier
        // value: binding x to 1 twice succeeds, but then binding x to 2 throws.
        if (it == null) env.add(id, new Ref(v));
        else if (it.deRef().equivalent(v) == FALSE) throw new BindError(this,"is already bound to a value that does not match", v);
    }
    /**
     * Add this identifier to a set of bvs.
     */
    public void addBvs(Set<String> ids) {
        ids.add(id);
    }

    public Def mkDef(Expression rhs) {
        return new Def(id, rhs);
    }
}
