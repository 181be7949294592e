package obol.lang;

import java.io.Serializable;
import java.util.Set;
import java.util.Vector;

/** A parenthesised tuple (a, b) or a bracketed list [a, b] */

public class List extends Expression implements Serializable
{
  boolean tuple;
  Vector<Expression> list;

  public static final List EMPTY = new List(true, new Vector<Expression>());

  public List(boolean tuple, Vector<Expression> list)
  { this.tuple = tuple;
    this.list = list;
  }

  public void accept(Visitor v) { v.acceptList(this); }

  /**
   * Parentheses give a Tuple, brackets a read-only list.
   */
  public Value value(Env<String, Value> env)
  { Value[] values = new Value[list.size()];
    for (int i = 0; i < values.length; i++) values[i] = list.elementAt(i).value(env);
    return tuple ? new Tuple(values) : new Tuple.List(false, values);
  }

  /**
   * Matches a sequence of the same length, element by element.
   */
  public void tryBind(MutableEnv<String, Value> env, Value v)
  { if (v instanceof Sequence && ((Sequence) v).len() == list.size())
      for (int i = 0; i < list.size(); i++) list.elementAt(i).tryBind(env, ((Sequence) v).get(i));
    else super.tryBind(env, v);
  }

  public void addBvs(Set<String> ids)
  { for (int i = 0; i < list.size(); i++) list.elementAt(i).addBvs(ids);
  }

  public Def mkDef(Expression rhs) { return new DefList(this, rhs); }
}
