package obol.lang;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class TopEnv extends HashEnv<String, Value> implements Externalizable {
    public TopEnv() {}
    
    boolean restored = false;
    
    /**
     * After deserialization, lookups go to the running environment of Obol.obol rather than to
     * this table.
     */
    public Value find(String k) { return restored ? Obol.obol.env.get(k) : get(k); }

    /**
     * Nothing is written or read, so a restored TopEnv carries no bindings of its own.
     */
    public void   readExternal(ObjectInput in) { restored = true; }
    public void   writeExternal(ObjectOutput out) { }

}
