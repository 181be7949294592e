/*
 * A builder interface for syntax trees, generic in the expression and definition node types. Each
 * mk method takes children that are already built and returns a new node, while setPath and
 * setLine carry the source position.
 */
package obol.lang;

import java.util.Vector;

public interface TreeFactory<Expr,Definition> {
   static final String VERSION= "$Id:TreeFactory.java 4 2006-03-30 15:13:42Z devuser $";
   String setPath(String p);
   void setLine(int line);
   Expr mkNum(String v);
   Expr mkId(String v);
   Expr mkString(String v);
   Expr mkChar(String v);
   Expr mkConst(String v);
   Expr mkInfix(String op, Expr lhs, Expr rhs);
   Expr mkExt(Expr lhs, Expr rhs);
   Expr mkDot(String field, Expr expr);
   /**
    * Both sides are vectors, so one assignment node can hold several targets and several values.
    */
   Expr mkAss(Vector<Expr> lhs, Vector<Expr> rhs);
   Expr mkApp(Expr lhs, Expr rhs);
   /**
    * tuple is true for a parenthesised tuple and false for a bracketed list.
    */
   Expr mkList(boolean tuple, Vector<Expr> e);
   Expr mkCase(Expr subject, Vector<Expr> cases);
   Expr mkMap(Vector<Expr> entries);
   Expr mkBlock(Vector<Definition> defs, Expr value);
   Expr mkWhere(Vector<Definition> defs, Expr value);
   /**
    * The same definitions vector serves both plain declarations and a module, told apart only by
    * the flag.
    */
   Expr mkDeclarations(Vector<Definition> defs, boolean module);
   Expr mkImport(Vector<Expr> imports, Expr expr);
   Expr mkSeq(Vector<Expr> list);
   Expr mkRec(Vector<Definition> fields);
   Definition mkDef(Expr lhs, Expr rhs);
   Expr mkFun(Expr lhs, Expr rhs);
   
   Expr mkPrefix(String op, Expr rhs);
   Expr mkIf(Expr c, Expr t, Expr e);
   Expr mkTry(Expr subject, Vector<Expr> cases, Expr epilog); 
   Expr mkWhile(Expr subject, Expr body);
   Expr mkFor(Expr bv, Expr range, Expr guard, Expr body);
   Expr mkSkip();
}
