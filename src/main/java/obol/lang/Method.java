package obol.lang;

import java.util.Hashtable;

/**
 * A function defined in a record. Its body runs with "this" bound to the receiver, and with
 * "$outer" bound to the receiver, through which fields of the record are found.
 */
public class Method extends Function
{
  Record self;

  /** Log each application of a method */
  public static boolean debugFree = false;

  public Method(String name, Env<String, Value> env, Record self, Expression bv, Expression body)
  { super(name, env, bv, body);
    this.self = self;
  }

  public Value applyAsMethod(Value receiver, Env<String, Value> record, Tuple args)
  { if (debugFree) System.err.println("method " + name + " of " + receiver.getSignature() + " applied to " + showArgs(args));
    return body.value(new ThisEnv(receiver, env.extend(args.bindArgs(bv)).bind("$outer", receiver)));
  }

  /** Applied as a plain function, the method runs for the record it was made in */
  public Value doApply(Env<String, Value> callsite, Tuple args)
  { return applyAsMethod(self, self.rec, args);
  }

  /** A clone of the record gets a method of its own */
  public Value doClone(Hashtable<Value, Value> cloned, Record newParent)
  { return new Method(name, env, newParent, bv, (Expression) body);
  }
}
