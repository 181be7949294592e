package obol.lang;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

/** A definition id = body, in a declaration or a record */

public class Def implements Serializable
{
  String id;
  Expression body;

  public Def(String id, Expression body)
  { this.id = id;
    this.body = body;
  }

  public void accept(Visitor v) { v.acceptDef(this); }

  /** The names this definition binds */
  public Iterator<String> bvs() { return Collections.singleton(id).iterator(); }

  /**
   * Binds id, in env itself, to a reference to the value of body, so that a function can call
   * itself and the name can be assigned.
   */
  public void elaborate(KnotEnv<String, Value> env)
  { env.add(id, new Ref(body.valueInDecl(env).bindValue()));
  }

  /** Binds a field of a record being built */
  public void bind(KnotEnv<String, Value> rec, Value v)
  { rec.add(id, new Ref(v));
  }

  /**
   * Matches field id of record r against the pattern body.
   */
  public void tryBind(MutableEnv<String, Value> env, RecordExpression pattern, Record r)
  { Value v = r.rec.find(id);
    if (v == null) throw new BindError(pattern, "has a field that does not match: " + id, r);
    body.tryBind(env, v.deRef());
  }
}
