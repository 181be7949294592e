/*
 * Holds a parsed record expression, its list of definitions. The constructor sorts the free
 * variables of the right-hand sides: those the record defines itself are marked with setLevel, and
 * the rest are kept in globals. value evaluates the definitions in order into a new KnotEnv,
 * passing each body the already-built Record, so bodies can refer to the record before all its
 * fields are bound.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/** A parsed record expression holds the defining declarations of the record.
 */

public class RecordExpression extends Expression implements Serializable
{  Vector<Def> list;
   Set<String> globals=new HashSet<String>();
   Set<Identifier> fv;

   /**
    * {@inheritDoc}
    */

   public void accept(Visitor v)
   { v.acceptRec(this);
   }

   public static boolean debugFree = false;

   public RecordExpression(Vector<Def> list)
   { this.list = list;
     // fv is computed once here, and addBvs reports every name in it later.
     fv = FreeVariables.collectRHS(1, list);
     { Set<String> rv = FreeVariables.collectLHS(list);
       if (debugFree) System.err.println(this + " has free "+fv+" defines "+rv);
       {  Iterator<Identifier> ids = fv.iterator();
          while (ids.hasNext())
          {  Identifier id = ids.next();
             if (rv.contains(id.id)) id.setLevel();
             else globals.add(id.id);
          }
       }
       if (debugFree) System.err.println(this + " has unresolved free variables "+globals);
     }
   }

   /**
    * {@inheritDoc}
    */

   final public Value value(Env<String, Value> env)
   {  KnotEnv<String, Value> rec = new KnotEnv<String, Value>();

      Value outer = env.find("$outer");
      // When the environment defines $outer, the record's bindings are wrapped in an OuterEnv with
      // that value.
      Record result = new Record(outer==null? rec: new OuterEnv(outer, rec), globals);
      {  Enumeration<Def> decls = list.elements();
         while (decls.hasMoreElements())
         {  Def decl = decls.nextElement();
            // result already wraps rec, so each body sees the same record that the following binds
            // fill in.
            Value val = decl.body.valueInRecord(env, result);
            decl.bind(rec, val);
         }
      }
      return result;
   }

   public String freeVarMessageSuffix()
   { return " used, without being defined, in a record.";
   }

   /**
    * Against a Record value, each definition tries to bind from the last definition to the first.
    * Any other value falls back to the superclass.
    */
   final public void tryBind(MutableEnv<String, Value> env, Value v)
   { if (v instanceof Record)
          for (int i=list.size()-1; i>=0; i--)
              list.elementAt(i).tryBind(env, this, (Record)v);
      else
          super.tryBind(env,v);
   }


   /**
    * Adds the names of all free variables, whether or not the record defines them.
    */
   public void addBvs(Set<String> ids)
   { Iterator<Identifier> fvs = fv.iterator();
     while (fvs.hasNext())
     { ids.add(fvs.next().id);
     }
   }

   public Def mkDef(Expression rhs)
   { return new DefList(this, rhs);
   }

}
