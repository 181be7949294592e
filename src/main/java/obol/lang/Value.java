/*
 * Value is the root of every interpreter value, giving default behaviour for typing,
 * dereferencing, assignment, operators, application, messaging, cloning and printing. Most
 * defaults report failure through Error, which throws a ValueError naming the receiver, so a
 * subclass overrides only the operations it supports. Named operator methods such as add or ls
 * pass their symbol to doInfix or doPrefix, so one override of each dispatcher covers every
 * operator. Printing always runs through tryPrint, which uses the PrintStream's begin/end marks to
 * print a value met again while it is still printing as "...". The nested VS2V family wraps Java
 * functions as applicable values, and the shared TRUE, FALSE, NULL and NOTHING constants support
 * identity tests against TRUE.
 */
package obol.lang;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Obol type of Values.
 */
public abstract class Value implements Serializable
{
    public static final String VERSION 
    = "$Id:Value.java 4 2006-03-30 15:13:42Z devuser $";

    /**
     * Throw a ValueError noting that this object cannot do that
     */
    public Value Error(String message)
    { return Error(this,message,null); }

    /**
     * Every Error overload throws and never returns; the Value return type only lets callers write
     * "return Error(...)" inside methods that must yield a Value.
     */
    public Value Error(String message, Value other)
    { return Error(this,message,other); }

    /**
     * Throw a ValueError noting that this object cannot do that (to the other)
     */
    public static Value Error(Value receiver, String message, Value other)
    { throw new ValueError(receiver,message,other); }

    public static String showArgs(Tuple args) 
    {
        String s=args.toString();
        // Drops the first and last characters of the tuple's printed form and wraps the rest in
        // parentheses; the printed form must be at least two characters long, or substring throws.
        return "("+s.substring(1,s.length()-1)+")";
    } 

    /**
     * By default the key, the wrapped object and therefore getObjectType all come from this value
     * itself.
     */
    public Object getKey() { return getObject(); }
    public Object getObject() { return this; }
    /** the class of this.getObject() */
    public Class getObjectType() { return getObject().getClass(); } 
    public String getType() { return getTYPE().toString(); }
    public String getSignature() { return this.getClass().getName(); }

    /* ==================================================
     * Primitive operations to be overridden in subclasses
     * ==================================================
     */

    /* The TYPE of a value is calculated on first use and then kept. */
    public Value TYPE      = null;
    /**
     * TYPE is computed once by calcTYPE and then reused; because the field is public and
     * non-final, assigning it directly bypasses calcTYPE, and if calcTYPE yields null the
     * calculation repeats on every call.
     */
    public final  Value  getTYPE() { 
	if (TYPE == null) TYPE=calcTYPE();
        return TYPE;
    }

    /* By default the TYPE of a value is `value */
    protected Value calcTYPE()  { return ConstructorValue.VALTYPE; }

    /* By default a value dereferences to itself */
    public Value deRef()        { return this; }

    /* By default a value is not assignable */
    public Value doUpdate(Value arg) { return Error("is not assignable"); }
    /**
     * The Object return type allows either branch object to come back; for non-booleans Error
     * throws before anything is returned.
     */
    public Object doChoose(Object tt, Object ff) { return Error(" is not a boolean "); }
    /* By default operators are errors */
    public Value doInfix(String op, Value arg) { return Error("does not implement "+op,arg); }
    public Value doPrefix(String op) { return Error(" does not have unary "+op); }
    /* By default a value cannot be applied */
    public Value doApply(Env<String,Value> caller, Tuple args) { return Error("cannot be applied"); }
    /* By default the same as doApply */
    public Value doLHSApply(Env<String,Value> caller, Tuple args)  { return doApply(caller, args); }
    /* By default a value cannot be messaged */
    public Value doApplyMethod(String field, Tuple args) { return Error("is not an object -- cannot be messaged"); }
    public Value doApplySuperMethod(Value caller, String field, Tuple args) { return Error("is not an object -- cannot be messaged"); }
    /**
     * By default the receiver is ignored and the record environment is passed to doApply as the
     * caller environment.
     */
    public Value applyAsMethod(Value receiver, Env<String,Value> record, Tuple args) { return doApply(record,args); }
    /* By default the result is an error */
    public Value doDot(String field) { return Error("cannot ." + field); }
    /* By default a Value cannot be enumerated */
    public Enumeration<Value> enumeration(Env<String,Value> env)  { throw new ValueError(this, "cannot be enumerated in a 'for'", null); }
    /* Default cloning is identity */
    public Value doClone(Hashtable<Value,Value> cloned)    
    {
	// The cloned table maps each original to its clone, so a value reached twice during one deep
	// clone gets a single shared copy, keeping sharing in the copied structure.
	Value v=cloned.get(this);
	if (v==null) {
	    v=makeClone(cloned);
	    cloned.put(this,v);
	}
	return v;
    }
    /**
     * Returning this means values that don't override makeClone are shared, not copied.
     */
    public Value makeClone(Hashtable<Value,Value> cloned)    { return this; }
    public Value doClone(Hashtable<Value,Value> cloned, Record newParent) { return doClone(cloned); }
    /**
     * The relation r is unused by default, and the test holds only when equivalent returns the
     * shared TRUE instance.
     */
    public boolean eq(Rel<Value,Value> r, Value v)       { return equivalent(v) == TRUE; }

    /* Printing */
    public void  tryPrint(PrintStream p)			{ if (p.isPrinting(this)) p.print("..."); else { p.beginPrinting(this); doPrint(p); p.endPrinting(this); } } 
    /**
     * With assertions disabled, a subclass that doesn't override this prints nothing.
     */
    public void  doPrint(PrintStream p)		 { assert false: "doPrint should be overridden"; }
    
    /* =====================================================
     * End of primitive operations
     * =====================================================
     */

    public String toFormatString()
    {
        java.io.StringWriter w=new java.io.StringWriter();
        PrintStream s=new PrintStream(new java.io.PrintWriter(w));
        // The formatting flag is the only difference between this and toString.
        s.formatting=true;
        tryPrint(s);
	return w.toString();
    }

    /**
     * The StringWriter classes are set up at start: an error report deep in an overflowing stack
     * prints values, and a class whose set-up fails there can never be used again.
     */
    static { new java.io.StringWriter(); }

    public String toString()
    {
        java.io.StringWriter w=new java.io.StringWriter();
        PrintStream s=new PrintStream(new java.io.PrintWriter(w));
	// ValueError messages and showArgs both reach this method, so every value printed in an error
	// report goes through tryPrint.
	s.formatting=false;
        tryPrint(s);
	return w.toString();
    }

    /**
     * Null means the value has no record environment; callers must check before using the result.
     */
    public Env<String,Value>  getRecordEnv() { return null; }

    /**
     * ValueError's message appends v after this text, giving "<receiver> is not an index into
     * <v>".
     */
    public int asSubscript(Value v)           
    {  throw new ValueError(this, "is not an index into ", v); }

    public void doImportInto(KnotEnv<String,Value> destination)
    {  throw new ValueError(this, "is not a module and cannot be imported", null); }

    /**
     * By default binds this value to _ in the given environment.
     */
    public void   topLevelBehaviour(MutableEnv<String,Value> defaultEnv) { defaultEnv.add("_", this); }

    /**
     * Called when the value is substituted for a variable. By default the value itself.
     */
    public Value  bindValue() { return this; }

    /**
     * calls through .equivalent (in general).
     */
    public boolean equals(Object other)
    {
	// The identity test answers first, so a value always equals itself without calling equivalent;
	// for distinct values whose doInfix lacks "===", the default doInfix throws a ValueError
	// instead of returning false.
	if (!(other instanceof Value)) return false;
	Value oth=(Value)other;
	if (this==oth) return true;
	else return equivalent(oth)==TRUE;
    }

    /* ===============================================
     * The `standard' operations that most objects have. 
     * ===============================================
     */

    public Value  identical(Value other)           { return newBool(this==other); } 
    public Value  equivalent(Value other)          { return doInfix("===", other); } 
    public Value  identical()                      { return doPrefix("=="); } 
    public Value  equivalent()                     { return doPrefix("==="); } 
    public Value  hash(Value key)	           { return doInfix("#",key);   }
    public Value  hash2(Value key)	           { return doInfix("##",key);  }
    public Value  cross(Value key)	           { return doInfix("><",key);  }
    public Value  diamond(Value key)	           { return doInfix("<>",key);  }
    /**
     * Each binary helper only forwards its operator symbol, so a subclass that lacks "+" in its
     * doInfix yields the error "does not implement +" naming the other operand.
     */
    public Value  add(Value other)                 { return doInfix("+", other); } 
    public Value  cat(Value other)                 { return doInfix("++", other); } 
    public Value  sub(Value other)                 { return doInfix("-", other); } 
    public Value  mul(Value other)                 { return doInfix("*", other); } 
    public Value  exp(Value other)                 { return doInfix("**", other); } 
    public Value  mod(Value other)                 { return doInfix("%", other); } 
    public Value  div(Value other)                 { return doInfix("/", other); } 
    /**
     * The binary forms of "!" and "~" dispatch to doInfix just like the arithmetic operators,
     * separately from the unary not() and bitnot().
     */
    public Value  not(Value other)                 { return doInfix("!", other); }
    public Value  bitnot(Value other)              { return doInfix("~", other); }
    public Value  and(Value other)                 { return doInfix("&&", other); } 
    public Value  or(Value other)                  { return doInfix("||", other); } 
    public Value  bitand(Value other)              { return doInfix("&", other); }
    public Value  bitor(Value other)               { return doInfix("|", other); }
    public Value  lsh(Value other)                 { return doInfix("<<", other); }
    public Value  rsh(Value other)                 { return doInfix(">>", other); }
    public Value  ls(Value other)	           { return doInfix("<", other);  }
    public Value  le(Value other)		   { return doInfix("<=", other);  }
    public Value  gr(Value other)		   { return doInfix(">", other);  }
    public Value  ge(Value other)		   { return doInfix(">=", other);  }
    /**
     * The unary forms mirror the binary ones through doPrefix; the trailing notes show the source
     * form each one stands for.
     */
    public Value  hash()			   { return doPrefix("#");  } // #l
    public Value  hash2()			   { return doPrefix("##"); } // ##l
    public Value  cross()			   { return doPrefix("><"); } // ><l
    public Value  diamond()			   { return doPrefix("<>"); } // <>l
    public Value  cat()			           { return doPrefix("++");  } // ++l
    public Value  add()                            { return doPrefix("+");  } // +l
    public Value  sub()                            { return doPrefix("-");  } // -l
    public Value  mul()                            { return doPrefix("*"); }
    public Value  div()                            { return doPrefix("/"); }
    public Value  not()                            { return doPrefix("!"); }
    public Value  bitnot()                         { return doPrefix("~");  }
    public Value  and()                            { return doPrefix("&&");  } // &&l
    public Value  or()                             { return doPrefix("||");  } // ||l
    public Value  bitand()                         { return doPrefix("&");  } // &l
    public Value  bitor()                          { return doPrefix("|"); } // |l
    public Value  lsh()                            { return doPrefix("<<"); }
    public Value  rsh()                            { return doPrefix(">>"); }
    public Value  ls()	                           { return doPrefix("<");  } // <l
    public Value  le()			           { return doPrefix("<=");  } // <=l
    public Value  gr()			           { return doPrefix(">");  } // >l
    public Value  ge()			           { return doPrefix(">=");  } // >=l
 
    /*==========End of ``standard'' operations==============*/

    /**
     *  The empty environment
     */
    protected static Env<String,Value> EMPTYENV = new EmptyEnv<String,Value>();

    /* Base classes ================================================ */

    public static final Tuple UnitTuple(Value v)
    { return new Tuple(new Value[] {v}); }

    /**
     * A VS2V has to catch all the exceptions, return Error(...)
     * Typically these mean a class cast exception.
     */
    public static abstract class VS2V extends Value
    {
        /**
         * kind is set by each typed subclass constructor and is both printed as "name: kind" and
         * returned as the signature; name is left empty here.
         */
        String name=""; String kind="";

        public abstract Value vs2v(Tuple arg);
        /**
         * A ClassCastException from vs2v is reported as a badly-typed argument, and any other
         * Exception becomes a "raises:" error carrying its text.
         */
        public Value doApply(Env<String,Value> caller, Tuple argv)
        { try { return vs2v(argv); }
          catch (ClassCastException e) 
          { return Error(this, "badly-typed argument: " + argv, null); }
          catch (Exception e)
          { return Error(this, "raises: " + e, null); }
        }

        /**
         * Calls vs2v directly, so exceptions skip the translation done in doApply, and the
         * receiver and record are ignored.
         */
        public Value applyAsMethod(Value receiver, Env<String,Value> record, Tuple argv)
        { return vs2v(argv); }


        /**
         * A fresh constant is built per instance, but getTYPE caches it after the first call.
         */
        public Value calcTYPE() { return ConstructorValue.newConst("`javaprimitivefunction"); }
        public void doPrint(PrintStream p)  { p.print(name+": "+kind ); } 
        public String getSignature() { return kind; }
    }

    public static abstract class V2V extends VS2V
    {
        public abstract Value v2v(Value arg);
        /**
         * Exactly one argument is accepted; a ClassCastException raised inside v2v by a typed
         * subclass's cast is turned into the same "applied to (...)" error as a wrong argument
         * count.
         */
        public Value vs2v(Tuple uu)  // uu.size==1
           {  try 
              {  if (uu.size()==1) return v2v(uu.firstElement());
                 else return Error("applied to "+showArgs(uu));
              }
              catch (ClassCastException ex) { return Error("applied to "+showArgs(uu)); }

           }
    }

    public static abstract class N2V extends VS2V
    {
        public abstract Value n2v(); 
        /**
         * Only an empty tuple calls n2v; any argument makes it an error.
         */
        public Value vs2v(Tuple uu) 
        {  if (uu.size()==0) return n2v();
           else return Error("applied to "+showArgs(uu));
        }
    }

    public static abstract class S2V extends V2V
    {
       public S2V() { kind = "string->value"; }
       public abstract Value f(String u); 
       public Value v2v(Value v) 
       {  
          // A non-string argument fails this cast, and V2V.vs2v reports it as an "applied to"
          // error.
          return f(((StringValue)v).val);
       }
    }

    public static abstract class D2D extends V2V
    {
       public D2D() { kind = "real->real"; }
       public abstract double f(double x);
       /**
        * There is no numeric widening: passing a LongValue fails the DoubleValue cast and is
        * reported as an error, not converted.
        */
       public Value v2v(Value v) { return new DoubleValue(f(((DoubleValue)v).val)); }
    }

    public static abstract class L2V extends V2V
    {
       public L2V() { kind = "int->value"; }
       public abstract Value f(long x);
       /**
        * The long is unwrapped from a LongValue, and f builds whatever Value it returns.
        */
       public Value v2v(Value v) { return f(((LongValue)v).val);  }
    }

    public static abstract class D2L extends V2V
    {
       public D2L() { kind = "real->int"; }
       public abstract long f(double x);
       /**
        * f's long result is wrapped in a new LongValue; a non-real argument fails the cast.
        */
       public Value v2v(Value v) {  return new LongValue(f(((DoubleValue)v).val));  }
    }

    public static abstract class L2L extends V2V
    {
       public L2L() { kind = "int->int"; }
       public abstract long f(long x);
       /**
        * Both argument and result are longs, so the argument must be a LongValue.
        */
       public Value v2v(Value v) { return new LongValue(f(((LongValue)v).val));   }
    }

    public static abstract class L2D extends V2V
    {
       public L2D() { kind = "int->real"; }
       public abstract double f(long x);
       /**
        * A LongValue argument gives a new DoubleValue result.
        */
       public Value v2v(Value v) { return new DoubleValue(f(((LongValue)v).val));   }
    }


    public static String getBvs(Vector<String> bv)
    {
        StringBuffer b=new StringBuffer("(");
        // Joins the names with ", " inside parentheses, so ["x","y"] gives "(x, y)" and an empty
        // vector gives "()".
        for (int i=0; i<bv.size(); i++)
        { b.append(bv.elementAt(i));
          if (i<bv.size()-1) b.append(", ");
        }
        b.append(")"); 
        return b.toString();
    }

    /* ==== Pre-defined ==== */

    /** The type of NULL */
    public static Value NULLTYPE = ConstructorValue.newConst("`null");

    /** The null value */
    public static NullValue NULL = new NullValue("{}");

    /** The Unit */
    public static NullValue NOTHING = new NullValue("");

    /** The type of TRUE and FALSE */
    public static Value BOOLTYPE   = ConstructorValue.newConst("`bool");

    /**
     * TRUE and FALSE are the only BoolValues newBool hands out, which lets equals and eq test
     * results with == TRUE.
     */
    public static BoolValue TRUE   = new BoolValue(true);
    public static BoolValue FALSE  = new BoolValue(false);

    public static BoolValue newBool(boolean b) { return b ? TRUE : FALSE; }
}
