package obol.lang;

import java.io.Serializable;

/** A message send: receiver.field(args) */

public class Mess extends Expression implements Serializable
{
  Expression receiver;
  String field;
  Expression args;

  public Mess(Expression receiver, String field, Expression args)
  { this.receiver = receiver;
    this.field = field;
    this.args = args;
  }

  public void accept(Visitor v) { v.acceptMess(this); }

  /**
   * A message to super runs the method of the record being extended, with this unchanged.
   */
  public Value value(Env<String, Value> env)
  { try
    { Value r = receiver.value(env);
      Tuple a = tupleIfy(args.value(env));
      if (receiver instanceof Identifier && ((Identifier) receiver).id == "super")
        return r.doApplySuperMethod(env.find("this"), field, a);
      return r.doApplyMethod(field, a);
    }
    catch (ObolError e)
    { e.show(this); throw e;
    }
    catch (Exception e)
    { return Error(this, e.getMessage(), null);
    }
  }
}
