/*
 * Defines the abstract sequence value. Subclasses supply get, lsh, rsh, take, len and iterator,
 * and this class builds indexing, assignment by index, filter, map, concatenation, cloning,
 * printing and equivalence from them. The writeable flag decides whether cloning copies the
 * sequence and whether concatenation shares its operands through Cat or builds a Tuple.List. Cat
 * concatenates two sequences without copying them, by delegating on the left length.
 */
package obol.lang;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/** The class <code>Sequence</code> is the abstract class of
 * Obol sequence values.
 */

abstract public class Sequence extends Value
{ public static final String VERSION="$Id:Sequence.java 4 2006-03-30 15:13:42Z author $";


   // Required library

   abstract public Value get(long i);    // get(i) 
   /**
    * As Cat shows, lsh drops the first i elements, rsh drops the last i, and take keeps the first
    * i.
    */
   abstract public Sequence lsh(long i); // l << i
   abstract public Sequence rsh(long i); // l >> i
   abstract public Sequence take(long i);// l # i
   abstract public long len();           // Length

   abstract public Iterator<Value> iterator();

   /**
    * Consistent with equality
    */

   public int hashCode()
   {  int n=0, l = (int)len();
      for (int i=0; i<l; i++) n = (37*n)+get(i).hashCode();
      return n;
   }

   /**
    * Compare element by element
    */

   public boolean equals(Object other)
   {  if (!(other instanceof Sequence)) return false;

      Sequence oth = (Sequence)other;

      {  int l = (int)len();
         if (l!=oth.len()) return false;
         else
         {  for (int i=0; i<l; i++)
            {  if (!get(i).equals(oth.get(i))) return false;
            }
            return true;
         }
      }

   }
   public Object getKey()
   { return this;
   }

   String open = "[";
   String close = "]";

   boolean writeable = false;

   public void put(long i, Value v)
   {  assert(false):"Not updateable";
      Error(this, "is not a writeable seq. (implementation error)", null);
   }

   /**
    * A read-only sequence is returned as it is. A writeable one is copied into a new Tuple.List
    * that is registered in cloned before its elements are cloned, so cycles lead back to the copy.
    * The copy's values are filled in last.
    */
   public Value makeClone(Hashtable<Value, Value> cloned)
   { if (writeable)
     { Value result = cloned.get(this);
       if (result!=null) return result;
       {  Tuple.List tresult = new Tuple.List(true, new Value[0]);
          Value[] values = new Value[(int)len()];
          cloned.put(this, tresult);
          for (int i=0; i<values.length; i++)
              values[i] = get(i).doClone(cloned);
          tresult.setValues(values);
          return tresult;
       }
     }
     else return this;
   }

   public final Value cat(Value other)
   {  return catenate((Sequence)other);
   }

   /**
    * Empty this returns other unchanged, and read-only this with an empty other returns this. Two
    * read-only operands share through a Cat. Any writeable operand produces a Tuple.List built
    * from both.
    */
   public Sequence catenate(Sequence other)
   {  if (len()==0) return other;
      else
      if (!writeable && other.len()==0)
         return this;
         else
         if (!writeable && !other.writeable)
            return new Cat(this, other);
         else
         return new Tuple.List(true, this, other);
   }

   public String getSignature()
   { return "++:seq seq->seq, #:seq->int, #:seq int->seq, <<:seq int->seq, >>:seq int->seq, ==:seq val->bool, ===:seq val->bool, ():int->val";
   }

   public boolean isTuple()
   { return false;
   }

   /**
    * # with no argument gives the length as a LongValue.
    */
   public final Value hash()
   { return new LongValue(len());
   }

   public final Value lsh(final Value other)
   { return lsh(other.asSubscript(this));
   }

   public final Value rsh(Value other)
   { return rsh(other.asSubscript(this));
   }

   public final Value hash(Value other)
   { return take(other.asSubscript(this));
   }

   /**
    * The index comes from the first argument. Only ArrayIndexOutOfBoundsException is turned into a
    * nonfatal subscript ObolError carrying the sequence and that argument.
    */
   public final Value doApply(Env<String, Value> callsite, Tuple args)
   {  try
      {  final int index = args.firstElement().asSubscript(this);
         return get(index);
      }
      catch(ArrayIndexOutOfBoundsException e)
      {  throw new ObolError("subscript", ConstructorValue.subscript, new Tuple(this, args.firstElement())).nonfatal();
      }
   }

   /**
    * The index is computed when the left side is evaluated, before the assigned value exists.
    * doUpdate then stores that value with put.
    */
   public final Value doLHSApply(Env<String, Value> callsite, Tuple args)
   {  if (!writeable)
         return Error(this, "is not a mutable seq.", null);
      {  final int index = args.firstElement().asSubscript(this);
         return new Value()
                { public Value doUpdate(Value v)
                  {  Sequence.this.put(index, v);
                     return null;
                  }
                };
      }
   }

   /**
    * Field names are compared with ==, so they must be the interned strings. filter tests each
    * element once, records the results in sat and counts them, then copies the chosen elements.
    * Only a result identical to TRUE counts. For example, [1,2,3] with an odd test gives sat
    * {t,f,t}, count 2, result [1,3].
    */
   public Value doApplyMethod(String field, Tuple args)
   {  if ((field=="filter") && args.size()==1)
      {  Value p = args.elementAt(0).deRef();
         int n = (int)len(), count=0;
         boolean[] sat = new boolean[n];
         // One argument tuple is reused for every call, with setFirst replacing its element.
         Tuple arg = new Tuple(Value.NULL);
         for (int i=0; i<n; i++)
         {  arg.setFirst(get(i));
            if (Value.TRUE == p.doApply(Value.EMPTYENV, arg).deRef())
            {  sat[i] = true;
               count++;
            }
         }
         {  Tuple res = new Tuple(count);
            for (int i=0; i<n; i++) if (sat[i]) res.addElement(get(i));
            // The result keeps the source's writeable flag, and map does the same.
            res.writeable = this.writeable;
            return res.asList();
         }
      }
      else  if ((field=="map") && args.size()==1)
      {  Value f = args.elementAt(0).deRef();
         int n = (int)len();
         Tuple arg = new Tuple(Value.NULL);
         Tuple res = new Tuple(n);
         for (int i=0; i<n; i++)
         {  arg.setFirst(get(i));
            res.addElement(f.doApply(Value.EMPTYENV,arg).deRef());
         }
         res.writeable = this.writeable;
         return res.asList();
      }
      else
         return super.doApplyMethod(field, args);
   }

   public Value equivalent(Value other)
   { return (obol.lang.Equivalence.decide(this, other))?TRUE:FALSE;
   }

   /**
    * Same hypothesis scheme as Record.eq. The pair is recorded after the lengths match, then
    * elements are compared pairwise with eq, without deRef.
    */
   public boolean eq(Rel<Value,Value> hyp, Value other)
   {  if (this==other) return true;
      if (!(other instanceof Sequence)) return false;

      if (hyp.relates(this, other)||hyp.relates(other, this)) return true;

      {  Sequence otherseq = (Sequence)other;

         if (len()!=otherseq.len()) return false;
         else
         {  Iterator<Value> elts = iterator(), otherelts = otherseq.iterator();
            hyp.add(this, other);
            while (elts.hasNext())
            {  Value v = elts.next(), w = otherelts.next();
               if (!v.eq(hyp, w)) return false;
            }
            return true;
         }
      }
   }

   /**
    * Elements are printed between open and close, separated by ", ", with formatting off.
    */
   public void doPrint(PrintStream p)
   {  boolean f = p.formatting;
      p.formatting = false;
      p.print(open);
      {  Iterator<Value> elts = iterator();
         while (elts.hasNext())
         {  elts.next().tryPrint(p);
            if (elts.hasNext()) p.print(", ");
         }
      }
      p.print(close);
      p.formatting = f;
   }

   /**
    * env is not used, and the enumeration simply walks iterator().
    */
   public Enumeration<Value> enumeration(final Env<String, Value> env)
   { return new Enumeration<Value>()
              {  Iterator<Value> it = Sequence.this.iterator();
                 public boolean hasMoreElements()
                 {  return it.hasNext();
                 }
                 public Value nextElement()
                 {  return it.next();
                 }
                 public String toString()
                 { return "SequenceEnumeration";
                 }
              };
   }

   /** A representation of the result of concatenating two sequences.
    */

   public static class Cat extends Sequence
   {  Sequence l, r;
      /**
       * Both lengths are taken once, at construction.
       */
      long len, llen;
  
      public long len()
      { return len;
      }

      public Cat(Sequence l, Sequence r)
      { this.l = l;
        this.r = r;
        len = (llen=l.len())+r.len(); 
      }

      /**
       * With a left length of 3, get(4) reads r.get(1).
       */
      public final Value get(long n)
      { return n<llen?l.get(n):r.get(n-llen);
      }

      public void put(long n, Value v)
      { if (n<llen) l.put(n,v); else r.put(n-llen, v);
      }

      /**
       * With a left length of 3, lsh(3) returns r, lsh(5) returns r.lsh(2), and lsh(1) catenates
       * l.lsh(1) with r.
       */
      public final Sequence lsh(long n)
      { if (n==0) return this;
        else
        if (n==llen) return r;
        else
        if (n>llen) return r.lsh(n-llen);
        else return l.lsh(n).catenate(r);
      }
     
      /**
       * Mirrors lsh on the right: with a right length of 2, rsh(2) returns l and rsh(4) returns
       * l.rsh(2).
       */
      public final Sequence rsh(long n)
      { if (n==0) return this;
        else
        { long rlen = r.len();
          if (n==rlen) return l;
          else
          if (n>rlen) return l.rsh(n-rlen);
          else return l.catenate(r.rsh(n));
        }
      }

      /**
       * With lengths 3 and 2, take(4) gives l catenated with r.take(1), and take(2) gives
       * l.take(2).
       */
      public final Sequence take(long n)
      { if (n==len) return this;
        else
        if (n==llen) return l;
        else
        if (n>llen)  return l.catenate(r.take(n-llen));
        else return l.take(n);
      }
    
      public final Iterator<Value> iterator()
      {  return new Iterator<Value>()
                 {  Iterator<Value> li = l.iterator(), ri = r.iterator();
                    // Starts on the left iterator and switches to the right one once the left is
                    // exhausted.
                    Iterator<Value> it = li;
                    public void remove()
                    { assert false;
                    }
                    public boolean hasNext()
                    {  if (it.hasNext()) return true;
                       else if (it==ri) return false;
                       else {it=ri; return it.hasNext(); }
                    }
                    // Moves on first too, for a caller that doesn't ask hasNext.
                    public Value next()
                    { hasNext();
                      return it.next();
                    }
                 };
      }
   }
}
