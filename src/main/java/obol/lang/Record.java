/*
 * Represents a record value as its environment of field bindings and routes the language's generic
 * operations to specially named fields when they exist: _apply, _update, _for or _fordelegate,
 * _print, _hashCode, _type, === and operator names. Each such field is called through
 * applyAsMethod with this record as the receiver and rec as the environment. When the field is
 * absent, a default applies: a structural print, a fixed hash, field-by-field equivalence or an
 * error. Several methods share the sorted field-name set from dom(), which is built from rec's
 * keys on first use and then reused.
 */
package obol.lang;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The external representation of a record value. A record value is
 * identified with its environment of field bindings.
 */

public class Record extends Value
{  
   /**
    * Field bindings. find returns null for an absent field, and every hook test below relies on
    * that.
    */
   Env<String, Value> rec;
   /**
    * Names that are free in the record's definitions but not defined by it, as collected by
    * RecordExpression. Clones carry them over.
    */
   Set<String> globals;

   // Brackets and separator

   String BRA = "{|",
          KET = "|}",
          PUNCT = "; ";

   /**
    * Clones are memoised in the cloned table, so shared or cyclic structure maps to a single copy.
    * Each field is cloned with doClone(cloned, result), so a field can be rebound to the new
    * record.
    */
   public Value makeClone(Hashtable<Value, Value> cloned)
   { Value v = cloned.get(this);
     if (v != null) return v;

     { HashEnv<String, Value> h = new HashEnv<String, Value>();
       Record result = new Record(h, globals);
       // The clone is registered before its fields are cloned. A field that leads back to this
       // record therefore finds the clone instead of recursing forever.
       cloned.put(this, result);
       Iterator<String> ks = dom().iterator();
       while (ks.hasNext()) { String k = ks.next();
                              h.add(k, rec.find(k).doClone(cloned, result));
                            }
       return result;
     }
   }

   /**
    * Lists "name:type" pairs in sorted key order, joined by ", ". For example, fields b and a give
    * "a:<type of a>, b:<type of b>".
    */
   @Override 
   public String getSignature()
   { StringBuffer b = new StringBuffer();
     Iterator<String> ks = dom().iterator();
     while (ks.hasNext())
     { String k = ks.next();
       b.append(k);
       b.append(":"); 
       b.append(rec.find(k).getType());
       if (ks.hasNext()) b.append(", ");
     }
     return b.toString();
   }

   /**
    * Without a _type field, the type is the constructor `record applied to the sorted field names
    * as strings. For example, fields y and x give `record with ["x","y"]. Otherwise _type is
    * called as a method with no arguments.
    */
   @Override 
   public Value calcTYPE()
   { Value type = rec.find("_type");
     if (type == null)
     { Vector<Value> fields = new Vector<Value>();
       Iterator<String> ks = dom().iterator();
       while (ks.hasNext())
       { String k = ks.next();
         fields.add (new StringValue(k));
       }
       return new ConstructionValue(ConstructorValue.newConst("`record"), new Tuple(fields).asList());
     }
     else return type.deRef().applyAsMethod(this, rec, Tuple.EMPTY);
   }
 
   /**
    * Leaves rec and globals null, so rec must be set before any method that calls find.
    */
   protected Record() { }

   /**
    * globals stays null with this constructor.
    */
   public Record(Env<String, Value> rec)
   { this.rec = rec;
     checkObject();
   }

   public Record(Env<String, Value> rec, Set<String> globals)
   { this.rec = rec;
     this.globals = globals;
     checkObject();
   }


   /**
    * The returned value may still be a Ref, so callers deRef it before applying it.
    */
   public Value doDot(String field)
   {  Value v = rec.find(field);
      if (v==null) return Error("Has no ."+field);
      else return v;
   }

   public final Env<String, Value> getRecordEnv()
   { return rec;
   }

   /**
    * Without _hashCode, every record hashes to 237. Otherwise the method's result is turned into
    * an int with asSubscript.
    */
   public int hashCode()
   {  Value hashcode = rec.find("_hashCode");
      if (hashcode==null) return 237;
      {  Value c = hashcode.deRef().applyAsMethod(this, rec, Tuple.EMPTY);
         return c.asSubscript(this);
      }
   }

   /**
    * The default printing runs with formatting switched off. A _print result is printed with
    * formatting on, and the finally block restores the flag even when printing throws.
    */
   public void doPrint(PrintStream p)
   { Value print = rec.find("_print");
     if (print == null)
     { boolean f = p.formatting;
       p.formatting = false;
       recPrint(p, BRA, KET, PUNCT,  rec, dom());
       p.formatting = f;
     }
     else
     { boolean f = p.formatting;
       p.formatting = true;
       try
       { print.deRef().applyAsMethod(this, rec, Tuple.EMPTY).tryPrint(p);
       }
       finally
       { p.formatting = f;
       }
     }
   }
 
   /**
    * An ObolError raised by _apply gets " at _apply" plus the arguments added to its message and
    * is then rethrown.
    */
   public Value doApply(final Env<String, Value> callsite, Tuple args)
   { Value fun = rec.find("_apply");
     if (fun==null) return Error("cannot be applied", null);
     else
     try
     { return fun.applyAsMethod(this, rec, args).deRef();
     }
     catch (ObolError e)
     { e.show(" at _apply"+showArgs(args));
       throw e;
     }
   }

   /**
    * _update is called with the subscript arguments straight away. The returned value's doUpdate
    * later applies that result to the assigned value, so r(i) := v runs _update(i) first and then
    * applies its result to v.
    */
   public Value doLHSApply(final Env<String, Value> callsite, Tuple args)
   { Value fun = rec.find("_update");
     if (fun==null) return Error("cannot be applied on the left of an assignment", null);
     else
     { final Value upd = fun.applyAsMethod(this, rec, args).deRef();
       return new Value()
              { public Value doUpdate(Value arg)
                { try
                  { return upd.deRef().doApply(callsite, UnitTuple(arg));
                  }
                  catch (ObolError e)
                  { e.show(" at _update"+showArgs(args));
                    throw e;
                  }
                }
              };
     }
   }

   /**
    * _for takes precedence. Its result must answer hasNext and next. The result of _fordelegate
    * supplies its own enumeration instead.
    */
   public Enumeration<Value> enumeration(final Env<String, Value> env)
   { Value elts = rec.find("_for");
     if (elts==null) // try _fordelegate
     { elts = rec.find("_fordelegate");
       if (elts==null)
         throw new ValueError(this, "has no '_for' or '_fordelegate' field, and so cannot be the target of a 'for'", null);
       elts = elts.applyAsMethod(this, rec, Tuple.EMPTY);
       return elts.deRef().enumeration(env);
     }
     else 
     { elts = elts.applyAsMethod(this, rec, Tuple.EMPTY);
       final Value hasnext = elts.doDot("hasNext").deRef(),
                   getnext = elts.doDot("next").deRef();
       return new Enumeration<Value>()
              { public boolean hasMoreElements()
                { return ((BoolValue)hasnext.doApply(env, Tuple.EMPTY)).val;
                }
                public Value nextElement()
                { return getnext.doApply(env, Tuple.EMPTY);
                }
                public String toString()
                { return "RecordEnumeration";
                }
              };
     }
   }

   /**
    * Built lazily by dom() and only assigned there. It holds the keys present at the first call.
    */
   protected SortedSet<String> dom = null;
   protected SortedSet<String> dom()
   { if (dom==null) 
     { dom = new TreeSet<String>();
       Enumeration<String> k = rec.keys();
       while (k.hasMoreElements()) 
       { dom.add(k.nextElement());
       }
     }
     return dom;
   }

   /**
    * Matches keys made only of letters, digits and underscores, which print without quotes.
    */
   static Pattern regular = Pattern.compile("[a-zA-Z_0-9]*");

   /**
    * Entries are indented two more than the surrounding level, and the indent is restored before
    * KET. Fields a=1 and "x y"=2 print as "{|", "a=1; ", "\"x y\" = 2", then "|}" on separate
    * lines. Bare keys get "=" with no spaces and quoted keys get " = ".
    */
   static void recPrint(PrintStream p, String BRA, String KET, String PUNCT, Env<String, Value> rec, 
                        Set<String> keys) 
   { int in = p.indent;
     p.indent+=2;
     p.print(BRA);
     p.println();
     { 
       Iterator<String> k = keys.iterator();
       while (k.hasNext())
       { String key = k.next();
         Matcher m = regular.matcher(key);
         if (m.matches())
         { p.print(key);
           p.print('=');
         }
         else
         { p.print('"');
           p.print(key);
           p.print("\" = ");
         }
         Value v = rec.find(key);
         // A field holding NOTHING prints as NULL.
         if (v==NOTHING) NULL.tryPrint(p); else v.tryPrint(p);
         if (k.hasNext()) { p.print(PUNCT); p.println(); }
       }
     }
     p.indent = in;
     p.println();
     p.print(KET);
   }

   /**
    * The method is found in this record but runs with callerthis as its receiver, while the
    * environment is still this record's rec.
    */
   public Value doApplySuperMethod(Value callerthis, String field, Tuple args)
   { return doDot(field).deRef().applyAsMethod(callerthis, rec, args);
   }

   public Value doApplyMethod(String field, Tuple args)
   { return doDot(field).deRef().applyAsMethod(this, rec, args);
   }

   /**
    * other must be a Record, otherwise the cast throws ClassCastException.
    */
   public Value cat(Value other)
   { return new ExtendedRecord(this, (Record)other);
   }
  
   public Value doInfix(String op, Value other)
   { return doApplyMethod(op, UnitTuple(other));
   }

   /**
    * A prefix operator calls the field named op followed by "_". Interning lets methods that
    * compare field names with == recognise it.
    */
   public Value doPrefix(String op)
   { return doApplyMethod((op+"_").intern(), Tuple.EMPTY);
   }

   public Value equivalent(Value other)
   { return obol.lang.Equivalence.decide(this, other)? TRUE: FALSE;
   }

   /**
    * Equivalence is decided against the hypothesis relation hyp. A pair is recorded before its
    * fields are compared, so cyclic records end up as equal instead of looping. With a === field,
    * the user method alone decides, between Equivalence.deeper and shallower. Otherwise the sorted
    * domains must match exactly, and each field is compared after deRef, by identity or by eq.
    */
   public boolean eq(Rel<Value,Value> hyp, Value other)
   {  if (this==other) return true;
      if (!(other instanceof Record)) return false;
      {  Record theother = (Record)other;

         if (hyp.relates(this, theother) || hyp.relates(theother, this)) return true;

         Value userdefined = rec.find("===");
         if (userdefined!=null)
         {  hyp.add(this, theother);
            try
            { obol.lang.Equivalence.deeper();
              return Value.TRUE == userdefined.deRef().applyAsMethod(this, rec, UnitTuple(other));
            }
            finally
            { obol.lang.Equivalence.shallower();
            }
         }
         else
         {  SortedSet<String> thisdom = dom();
            SortedSet<String> theotherdom = theother.dom();
            if (!thisdom.equals(theotherdom)) return false;
            hyp.add(this, theother);
            {  Iterator<String> fs = thisdom.iterator();
               while (fs.hasNext())
               {  String field = fs.next();
                  Value thisv = rec.find(field).deRef();
                  Value theotherv = theother.rec.find(field).deRef();
                  if (!(thisv == theotherv || thisv.eq(hyp, theotherv))) return false;
               }
               return true;
            } 
         }
      }
   }

   /**
    * Hook called by both public constructors. It does nothing here.
    */
   public void checkObject ()
   { 
   }

}
