package obol.lang;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation class for the run-time closures/continuations explicit environment class.
 * <br/>
 * @see Record
 */
class HashEnv<Key, Data> extends Hashtable<Key, Data> implements MutableEnv<Key, Data> {

    /**
     * Find a named datum in the current scope. Returns null if not found
     */
    public Data find(Key k) {
        // Only this table is searched; there is no enclosing scope, so find and findHere agree.
        return get(k);
    }

    /**
     * Find a named datum in the current scope. Returns null if not found.
     */
    public final Data findHere(Key k) {
        return get(k);
    }

    /**
     * Return an environment containing an immutable extension
     */
    public final Env<Key, Data> bind(Key k, Data d) {
        // This table is left unchanged; the new binding lives in a layered environment.
        return new ExtendEnv<Key, Data>(this, new PointEnv<Key, Data>(k, d));
    }

    /**
     * Extend the current scope in place. Bindings present when the environment was frozen cannot be re-bound.
     */
    public final void add(Key k, Data d) {
        // Only keys present at the last freeze are protected. After freezing {x}, y may be added
        // repeatedly, but adding x throws. A later freeze protects the new snapshot.
        if(frozen != null && frozen.get(k) != null) {
            throw new ValueError(null, "Cannot re-bind a global variable: "+ k.toString() +" to " + d.toString(), null);
        }
        put(k, d);
    }

    /**
     * Extend the current scope in place with bindings from another env.
     */
    public final void add(Env<Key, Data> newenv) {
        Enumeration<Key> keys = newenv.keys();
        while (keys.hasMoreElements()) {
            Key k = keys.nextElement();
            // Each entry goes through add. A frozen key aborts the copy part way, and entries
            // already copied stay.
            add(k, newenv.find(k));
        }
    }

    /* Snapshot of the bindings taken by freeze; null until then */
    Hashtable<Key,Data> frozen = null;

    /**
     * Freeze the current bindings so that they cannot be re-bound by add.
     */
    public final void freeze() {
        // A copy, so bindings put later do not join the protected snapshot.
        frozen = new Hashtable<Key,Data>(this);
    }

    /**
     * Allocate a new environment that encloses the current Env and another.
     */
    public final Env<Key, Data> extend(Env<Key, Data> env) {
        return new ExtendEnv<Key, Data>(this, env);
    }
}
