package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** A parsed block of value expressions is represented by a syntax object of
 * type <code>Seq</code>, and has value defined by the sequence
 * of value expressions. A block can be thought of as an unit tuple expression, 
 * except that it is evaluated sequentially.
 */

public class Seq extends  Expression implements Serializable
{  
   Vector<Expression> list;

   public void accept(Visitor v)
   { v.acceptSeq(this);
   }

   public Seq(Vector<Expression> list)
   { this.list = list;
   }

   /**
    * Expressions are evaluated in order in the same environment, and only the last value is kept.
    * An empty block yields NULL.
    */
   public final Value value(Env<String, Value> env)
   { Value lastValue = NULL;
     Enumeration<Expression> exprs = list.elements();
     while (exprs.hasMoreElements())
     { lastValue = exprs.nextElement().value(env);
     }
     return lastValue;
   }
}
