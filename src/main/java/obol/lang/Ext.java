package obol.lang;

import java.io.Serializable;

/** An extension: l with r, where r may use super for the value of l */

public class Ext extends Expression implements Serializable
{
  Expression l, r;

  public Ext(Expression l, Expression r)
  { this.l = l;
    this.r = r;
  }

  public void accept(Visitor v) { v.acceptExt(this); }

  public Value value(Env<String, Value> env)
  { try
    { Value base = l.value(env);
      return base.cat(r.value(env.bind("super", base)));
    }
    catch (Exception e)
    { return Error(this, e.getMessage(), null);
    }
  }
}
