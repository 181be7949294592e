/*
 * An Obol boolean holding a Java boolean together with a matching Boolean object that getObject
 * returns. The logical operators cast the other operand to BoolValue and throw ClassCastException
 * for any other kind, while identical and equivalent simply return false for other kinds.
 */
package obol.lang;

/** An obol boolean */

public class BoolValue extends PrimitiveValue
{
   boolean val;
   Object theObject;

   public BoolValue(boolean val) {this.val=val;theObject=new Boolean(val);TYPE=Value.BOOLTYPE;}

   public final void doPrint(PrintStream p) { p.print(val?"true":"false"); }

   /**
    * Both operands arrive already evaluated, so and/or differ from bitand/bitor only in the Java
    * operator used.
    */
   public final Value and  (Value other) { return Value.newBool(val&&((BoolValue)other).val); }
   public final Value or   (Value other) { return Value.newBool(val||((BoolValue)other).val); }
   public final Value bitand(Value other) { return Value.newBool(val&((BoolValue)other).val); }
   public final Value bitor (Value other) { return Value.newBool(val|((BoolValue)other).val); }          
   public final Value identical(Value other) { 
                        return Value.newBool((other instanceof BoolValue)&&val==((BoolValue)other).val);}
   public final Value equivalent(Value other) { 
                        return Value.newBool((other instanceof BoolValue)&&val==((BoolValue)other).val);}
   public final Value not() {return Value.newBool(!val); }

   /**
    * Returns t when the value is true and f when it is false.
    */
   public final Object doChoose(Object t, Object f) { return val?t:f; }

   public final Object getObject() {return theObject;}
   public final Class getObjectType() {return Boolean.TYPE;}

   public String getSignature() {return  "&&, &, ||, |, ~, ==, ===";}

   /**
    * Booleans are never mutated here, so a clone is the same instance.
    */
   public Value doClone() { return this; }
}
