/*
 * Handles a definition whose left side is a pattern: the inherited id stays null, and elaborate
 * and bind pass the value to the pattern's tryBind, which binds the names it matches.
 */
package obol.lang;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A definition pattern = rhs, binding every name of the pattern */

public class DefList extends Def
{
  Expression pattern;

  public DefList(Expression pattern, Expression rhs)
  { super(null, rhs);
    this.pattern = pattern;
  }

  public void accept(Visitor v) { v.acceptDefList(this); }

  public Iterator<String> bvs()
  { Set<String> ids = new HashSet<String>();
    pattern.addBvs(ids);
    return ids.iterator();
  }

  /**
   * Unlike Def, no Ref is made here; pattern.tryBind receives the value directly.
   */
  public void elaborate(KnotEnv<String, Value> env)
  { pattern.tryBind(env, body.valueInDecl(env).bindValue());
  }

  public void bind(KnotEnv<String, Value> rec, Value v)
  { pattern.tryBind(rec, v);
  }

  /**
   * A record pattern looks a field up by its single id, which a DefList lacks, so this case always
   * fails.
   */
  public void tryBind(MutableEnv<String, Value> env, RecordExpression recpattern, Record r)
  { throw new BindError(recpattern, "is not a proper pattern", r);
  }
}
