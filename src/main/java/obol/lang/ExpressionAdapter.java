/*
 * Gives every Visitor callback an empty body, so a subclass such as ExpressionPrint overrides only
 * the node kinds it handles and the rest are skipped. No method here descends into children;
 * acceptList is a helper that a subclass calls itself to visit a vector of subexpressions in
 * order.
 */
package obol.lang;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Visitor that does nothing for each kind of node; subclasses override what they need.
 */
public class ExpressionAdapter implements Visitor
{
  /**
   * Visits each expression of the list in order.
   */
  public static void acceptList(Vector<Expression> list, Visitor v)
  { Enumeration<Expression> exprs = list.elements();
    while (exprs.hasMoreElements()) exprs.nextElement().accept(v);
  }

  /**
   * Each callback ignores its node and its children, so a subclass that needs a full walk must
   * override the composite cases and call accept on each child itself.
   */
  public void acceptId(Identifier expr) { }
  public void acceptNum(NumberExpression expr) { }
  public void acceptString(StringExpression expr) { }
  public void acceptCharacter(CharacterExpression expr) { }
  public void acceptConst(ConstructorName expr) { }
  public void acceptConstr(ConstructionExpression expr) { }
  public void acceptInfix(Infix expr) { }
  public void acceptPrefix(Prefix expr) { }
  public void acceptDot(Dot expr) { }
  public void acceptMess(Mess expr) { }
  public void acceptExt(Ext expr) { }
  public void acceptAss(AssignExpression expr) { }
  public void acceptApp(ApplyExpression expr) { }
  public void acceptList(List expr) { }
  public void acceptMap(Map expr) { }
  public void acceptFun(FunctionExpression expr) { }
  public void acceptTry(TryExpression expr) { }
  public void acceptCase(CaseExpression expr) { }
  public void acceptDeclarations(DeclarationExpression expr) { }
  public void acceptBlock(SequentialBlockExpression expr) { }
  public void acceptImport(Import expr) { }
  public void acceptRec(RecordExpression expr) { }
  /**
   * Definitions reach a visitor too: Def.accept calls acceptDef, while DefList overrides accept so
   * that a pattern definition goes only to acceptDefList.
   */
  public void acceptDef(Def expr) { }
  public void acceptDefList(DefList expr) { }
  public void acceptSeq(Seq expr) { }
  public void acceptIf(IfExpression expr) { }
  public void acceptFor(ForExpression expr) { }
  public void acceptWhile(WhileExpression expr) { }
}
