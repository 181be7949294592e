package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** A parsed block of declarations and value expressions is represented by a syntax object of
 * type <code>SequentialBlockExpression</code>, and has value determined by a its list of declarations 
 * and body as follows. The declarations in the list are evaluated and bound in succession in a new
 * environment of a <code>KnotEnv</code>. The body of the block is
 * then evaluated in the resulting environment. This value is the result of the evaluation.
 */

public class SequentialBlockExpression extends Expression implements Serializable
{  private static final long serialVersionUID = 1L;
   Vector<Def> decls;
   Expression  body;
  
   public void accept(Visitor v)
   { v.acceptBlock(this);
   }

   public SequentialBlockExpression(Vector<Def> decls, Expression body)
   {  this.decls = decls;
      this.body  = body;
   }

   /**
    * Declarations are elaborated in order into one new environment that extends env. Later ones
    * can see earlier ones, and env itself gets no new bindings.
    */
   public KnotEnv<String, Value> elaborate(Env<String, Value> env)
   { KnotEnv<String, Value> newenv = new KnotEnv<String, Value>(env);
     Enumeration<Def> decls = this.decls.elements();
     while (decls.hasMoreElements()) decls.nextElement().elaborate(newenv);
     return newenv;
   }
   
   /**
    * The body is evaluated in the elaborated environment, and its value is the block's value.
    */
   final public Value value(Env<String, Value> env)
   { KnotEnv<String, Value> newenv = elaborate(env);
     return body.value(newenv);
   }

}
