/*
 * Builds a tagged value from a constructor name and an argument expression. As a pattern, it also
 * matches such values.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Set;

/** An Obol construction */

public class ConstructionExpression extends Expression implements Serializable { 
ConstructorName tag;
  Expression expr;
  public ConstructionExpression(ConstructorName tag, Expression expr)
  { this.tag=tag;
    this.expr=expr;
  }
  public void accept(Visitor v) { v.acceptConstr(this); }

  /**
   * The argument value is passed through deRef before it is paired with the tag.
   */
  public final Value value(Env<String,Value> env)
  { return new ConstructionValue(tag.val,expr.value(env).deRef());
  }

  /**
   * As a pattern, the tag and the payload are matched separately against the parts of a
   * ConstructionValue; any other value falls back to the default tryBind.
   */
  public void tryBind(MutableEnv<String,Value> env, Value v)
  { if (v instanceof ConstructionValue)
    { ConstructionValue c=(ConstructionValue)v;
      tag.tryBind(env, c.tag);
      expr.tryBind(env, c.val);
    }
    else super.tryBind(env,v);

  }
  public void addBvs(Set<String> ids) { expr.addBvs(ids); }
}
