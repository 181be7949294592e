package obol.lang;

import java.io.Serializable;

/** <TT>Prefix</TT> is the class of expressions that apply a
 unary (prefix) operator to the value of their operand.
*/
public class Prefix extends Expression implements Serializable
{
   String     op;
   Expression expr;
     
   public Prefix(String op,Expression expr)
     {
       this.op   = op;
       this.expr = expr;
       // The operator is looked up by name. If it is not found, the operand's own doPrefix is
       // used.
       this.implementation =
       OperationSemantics.prefix.get(op);
       if (implementation==null)
       implementation = new OperationSemantics.Op1()
       			{	public Value f(Value l) { return l.doPrefix(op); }};
     }
   
   public void accept(Visitor v)
     { v.acceptPrefix(this); }   
   
  OperationSemantics.Op1 implementation;

  public final Value value(final Env<String,Value> env)
    {
      Value v = expr.value(env);    
      try
      {
        // A ClassCastException means the operand lacks this operator. Other exceptions become an
        // Error with their message. An ObolError from either place is annotated with this
        // expression and rethrown.
        try
        {
          return implementation.f(v);
        }
        catch (ClassCastException ex)
        {
          return Error(this, v+" does not have unary "+op, null);  
        }
        catch (Exception e)
        { return Error(this,e.getMessage(),null); }
      }
      catch (ObolError e)
      { e.show(this); throw e; }
    }
   
   /** Generate the definition of the operator:
    * <TT>op_</TT> bound to a parameterless function with body <TT>rhs</TT>
    */
   public Def mkDef(Expression rhs)
     { if (expr==Expression.THIS)
       return new Def(op+"_",new FunctionExpression(List.EMPTY,rhs));
       else throw new ExpressionError(this,"is not a proper pattern",null).fatal();
     }
}
