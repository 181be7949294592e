/*
 * Value for something wholly undefined: the shared UNKNOWN prints as ?, and identity, every infix
 * operator and every prefix operator go through Value.Error, naming the attempted operation.
 */
package obol.lang;

public class UnknownValue extends Value {
  public void doPrint(PrintStream p) { p.print("?"); }
  
  public static UnknownValue UNKNOWN = new UnknownValue();
  
  @Override
  public Value identical(Value other) { return Value.Error(this, "is completely undefined, so cannot ==", other); }

  @Override
  public Value doInfix(String op, Value other) { return Value.Error(this,"is completely undefined, so cannot "+op, other); }

  @Override
  public Value doPrefix(String op) { return Value.Error(this, "is completely undefined, so cannot "+op, null); }
  
  /**
   * Builds a fresh `unknown constant on each call rather than caching one.
   */
  @Override
  public Value calcTYPE() { return ConstructorValue.newConst("`unknown");} 
}
