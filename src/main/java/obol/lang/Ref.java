package obol.lang;

import java.util.Hashtable;

/** A reference supports shared access.
 */

public class Ref extends Value
{  
   Value val;
   static boolean show = false;

   public Ref(Value val)
   { this.val = val;
   }

   /**
    * Returns the new value so that an assignment yields what was stored.
    */
   public final Value doUpdate(Value val)
   { this.val = val;
     return val;
   }

   public final Value deRef()
   { return val;
   }

   public final Object getObject()
   { return val.getObject();
   }

   public final Class getObjectType()
   { return val.getObjectType();
   }

   public final Value doApply(Env<String, Value> callsite, Tuple args)
   { return val.doApply(callsite, args);
   }

   /**
    * With show set, a reference prints as @ followed by its content.
    */
   public final void doPrint(PrintStream p)
   { if (show) p.print("@");
     val.tryPrint(p);
   }

   /**
    * Makes a new Ref around a clone of the current content.
    */
   public Value makeClone(Hashtable<Value, Value> cloned)
   { return new Ref(val.doClone(cloned));
   }

   /**
    * As a field of a cloned record, the content is cloned for the new record, so a method is
    * rebound to it.
    */
   public Value doClone(Hashtable<Value, Value> cloned, Record newParent)
   { Value v = cloned.get(this);
     if (v == null) cloned.put(this, v = new Ref(val.doClone(cloned, newParent)));
     return v;
   }

   @Override public Value calcTYPE()
   { return val.getTYPE();
   }
}
