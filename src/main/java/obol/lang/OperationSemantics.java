/*
 * Binds each operator symbol to a lambda that calls the Value method for it, in one table for two
 * operands and one for a single operand. The static initializer fills both once, when the class
 * loads. Because a symbol may sit in both tables, the caller's choice of table decides whether it
 * acts as unary or binary.
 */
package obol.lang;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The meaning of each operator symbol: the Value method of that name. A symbol with no entry is
 * handed to the operand's doInfix or doPrefix.
 */
public class OperationSemantics
{
  /**
   * Java makes a lambda serializable when its target interface extends Serializable, so each
   * lambda below can be serialized.
   */
  public interface Op1 extends Serializable { Value f(Value l); }
  public interface Op2 extends Serializable { Value f(Value l, Value r); }

  public static final java.util.Map<String, Op1> prefix = new Hashtable<String, Op1>();
  /**
   * Hashtable rejects null keys, so looking up a null symbol throws NullPointerException.
   */
  public static final java.util.Map<String, Op2> infix = new Hashtable<String, Op2>();

  static
  {
    infix.put("+",   (l, r) -> l.add(r));
    infix.put("-",   (l, r) -> l.sub(r));
    infix.put("*",   (l, r) -> l.mul(r));
    infix.put("/",   (l, r) -> l.div(r));
    infix.put("%",   (l, r) -> l.mod(r));
    infix.put("**",  (l, r) -> l.exp(r));
    infix.put("++",  (l, r) -> l.cat(r));
    infix.put("==",  (l, r) -> l.identical(r));
    infix.put("===", (l, r) -> l.equivalent(r));
    infix.put("#",   (l, r) -> l.hash(r));
    infix.put("##",  (l, r) -> l.hash2(r));
    infix.put("<>",  (l, r) -> l.diamond(r));
    infix.put("><",  (l, r) -> l.cross(r));
    infix.put("<<",  (l, r) -> l.lsh(r));
    infix.put(">>",  (l, r) -> l.rsh(r));
    infix.put("<",   (l, r) -> l.ls(r));
    infix.put("<=",  (l, r) -> l.le(r));
    infix.put(">",   (l, r) -> l.gr(r));
    infix.put(">=",  (l, r) -> l.ge(r));
    infix.put("&&",  (l, r) -> l.and(r));
    infix.put("||",  (l, r) -> l.or(r));
    infix.put("&",   (l, r) -> l.bitand(r));
    // With two operands, ! and ~ still call not and bitnot, passing the right operand.
    infix.put("!",   (l, r) -> l.not(r));
    infix.put("~",   (l, r) -> l.bitnot(r));

    // Unlike the infix table, this one has no entry for %, **, && or ||.
    prefix.put("+",   l -> l.add());
    prefix.put("-",   l -> l.sub());
    prefix.put("*",   l -> l.mul());
    prefix.put("/",   l -> l.div());
    prefix.put("++",  l -> l.cat());
    prefix.put("==",  l -> l.identical());
    prefix.put("===", l -> l.equivalent());
    prefix.put("#",   l -> l.hash());
    prefix.put("##",  l -> l.hash2());
    prefix.put("<>",  l -> l.diamond());
    prefix.put("><",  l -> l.cross());
    prefix.put("<<",  l -> l.lsh());
    prefix.put(">>",  l -> l.rsh());
    prefix.put("<",   l -> l.ls());
    prefix.put("<=",  l -> l.le());
    prefix.put(">",   l -> l.gr());
    prefix.put(">=",  l -> l.ge());
    prefix.put("&",   l -> l.bitand());
    prefix.put("!",   l -> l.not());
    prefix.put("~",   l -> l.bitnot());
  }
}
