/*
 * Declares the double dispatch used to walk expression trees: a walker implements all twenty-eight
 * methods, and a node's accept hands itself to the one for its class, as WhileExpression.accept
 * calls acceptWhile. A new node kind needs a new method here, which every class implementing this
 * interface must then supply.
 */
package obol.lang;

/**
 * One method per kind of node; each node's accept calls the method for its own class.
 */
public interface Visitor
{
  void acceptId(Identifier expr);
  void acceptNum(NumberExpression expr);
  void acceptString(StringExpression expr);
  void acceptCharacter(CharacterExpression expr);
  void acceptConst(ConstructorName expr);
  void acceptConstr(ConstructionExpression expr);
  void acceptInfix(Infix expr);
  void acceptPrefix(Prefix expr);
  void acceptDot(Dot expr);
  void acceptMess(Mess expr);
  void acceptExt(Ext expr);
  void acceptAss(AssignExpression expr);
  void acceptApp(ApplyExpression expr);
  void acceptList(List expr);
  void acceptMap(Map expr);
  void acceptFun(FunctionExpression expr);
  void acceptTry(TryExpression expr);
  void acceptCase(CaseExpression expr);
  void acceptDeclarations(DeclarationExpression expr);
  void acceptBlock(SequentialBlockExpression expr);
  void acceptImport(Import expr);
  void acceptRec(RecordExpression expr);
  void acceptDef(Def expr);
  void acceptDefList(DefList expr);
  void acceptSeq(Seq expr);
  void acceptIf(IfExpression expr);
  void acceptFor(ForExpression expr);
  void acceptWhile(WhileExpression expr);
}
