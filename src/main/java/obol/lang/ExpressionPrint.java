package obol.lang;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Prints syntax trees back in concrete syntax, in a form that the Parser reads as the same tree.
 * Subexpressions are put in parentheses, and commands in braces, wherever they could otherwise be
 * read differently.
 */
public class ExpressionPrint extends ExpressionAdapter
{
  PrintWriter out;

  /**
   * True while the node being printed may be followed by a token that a trailing command could
   * take as its own (such as '|' or 'then'); false when only a closing token or ';' follows.
   */
  boolean open = false;

  public ExpressionPrint(PrintWriter out) { this.out = out; }

  /** Prints e as a whole phrase */
  public void pr(Expression e) { visit(e, false); }

  public void prln() { out.println(); out.flush(); }

  static final String KEYWORDS =
    " try catch if then else fi while do for in let and where with module import case of end ";

  /** Whether s reads as a single identifier */
  static boolean isIdent(String s)
  { if (s == null || s.length() == 0 || KEYWORDS.indexOf(" " + s + " ") >= 0) return false;
    for (int i = 0; i < s.length(); i++)
    { char c = s.charAt(i);
      if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || i > 0 && c >= '0' && c <= '9'))
        return false;
    }
    return true;
  }

  /** A declaration or import that only a following ';' ends */
  static boolean bare(Expression e)
  { return e instanceof DeclarationExpression && !((DeclarationExpression) e).module
        || e instanceof Import && ((Import) e).body == null;
  }

  /** Commands that are not expressions: only braces make them one */
  static boolean command(Expression e)
  { return e instanceof WhileExpression || e instanceof ForExpression
        || e instanceof AssignExpression || bare(e);
  }

  /** Expressions whose last part takes in as much as it can */
  static boolean openEnded(Expression e)
  { return e instanceof CaseExpression || e instanceof TryExpression
        || e instanceof SequentialBlockExpression || e instanceof Import;
  }

  /** Expressions that can stand as they are for an operand, an operator or a receiver */
  static boolean atomic(Expression e)
  { if (e instanceof NumberExpression) return !((NumberExpression) e).val.toString().startsWith("-");
    if (e instanceof IfExpression) return !(((IfExpression) e).falseEx instanceof IfExpression);
    if (e instanceof DeclarationExpression) return ((DeclarationExpression) e).module;
    return e instanceof Identifier || e instanceof ConstantExpression
        || e instanceof ConstructionExpression || e instanceof ApplyExpression
        || e instanceof Dot || e instanceof Mess || e instanceof List || e instanceof Map
        || e instanceof RecordExpression || e instanceof Seq || e instanceof FunctionExpression;
  }

  void visit(Expression e, boolean o)
  { boolean saved = open;
    open = o; e.accept(this); open = saved;
  }

  /** Prints e where a prim is expected */
  void sub(Expression e)
  { if (command(e)) braces(e); else if (atomic(e)) visit(e, true); else paren(e); }

  /** Prints e where an expression is expected, followed by a separator or keyword */
  void expr(Expression e)
  { if (command(e)) braces(e); else if (openEnded(e)) paren(e); else visit(e, true); }

  /** Prints e where a command is expected: in an open place as an expression */
  void body(Expression e, boolean o)
  { if (o) expr(e); else if (bare(e)) braces(e); else visit(e, false); }

  void paren(Expression e)
  { out.print('(');
    if (command(e)) braces(e); else visit(e, false);
    out.print(')');
  }

  void braces(Expression e) { out.print("{ "); visit(e, false); out.print(bare(e) ? "; }" : " }"); }

  /** Arguments: a tuple, or a function, brings its own parentheses */
  void args(Expression e)
  { if (e instanceof List && ((List) e).tuple || e instanceof FunctionExpression) visit(e, true);
    else paren(e);
  }

  void list(String start, Vector<Expression> list, String end)
  { out.print(start);
    for (int i = 0; i < list.size(); i++) { if (i > 0) out.print(", "); expr(list.elementAt(i)); }
    out.print(end);
  }

  void defs(String start, Vector<Def> decls, String sep)
  { out.print(start);
    for (int i = 0; i < decls.size(); i++) { if (i > 0) out.print(sep); decls.elementAt(i).accept(this); }
  }

  /** Patterns and bodies in turn; only the last body is followed by what follows the node */
  void cases(Vector<Expression> cases, boolean o)
  { for (int i = 0; i + 1 < cases.size(); i += 2)
    { if (i > 0) out.print(" | ");
      sub(cases.elementAt(i));
      out.print(" -> ");
      body(cases.elementAt(i + 1), o || i + 2 < cases.size());
    }
  }

  void quote(String s, char q)
  { out.print(q);
    for (int i = 0; i < s.length(); i++)
    { char c = s.charAt(i);
      if (c == '\n') out.print("\\n");
      else if (c == '\t') out.print("\\t");
      else out.print(c == '\\' || c == q ? "\\" + c : String.valueOf(c));
    }
    out.print(q);
  }

  void field(String f) { out.print('.'); if (isIdent(f)) out.print(f); else quote(f, '"'); }

  public void acceptId(Identifier e) { out.print(e.id); }
  public void acceptNum(NumberExpression e) { out.print(e.val.toString()); }
  public void acceptString(StringExpression e) { quote(((StringValue) e.val).val, '"'); }
  public void acceptConst(ConstructorName e) { out.print(e.val.toString()); }

  public void acceptCharacter(CharacterExpression e)
  { quote(e.val instanceof CharacterValue ? String.valueOf(((CharacterValue) e.val).val)
                                          : ((StringValue) e.val).val, '\'');
  }

  public void acceptConstr(ConstructionExpression e) { out.print(e.tag.val.toString()); args(e.expr); }
  public void acceptInfix(Infix e) { sub(e.l); out.print(" " + e.op + " "); sub(e.r); }
  public void acceptPrefix(Prefix e) { out.print(e.op); sub(e.expr); }
  public void acceptDot(Dot e) { sub(e.expr); field(e.field); }
  public void acceptMess(Mess e) { sub(e.receiver); field(e.field); args(e.args); }
  public void acceptExt(Ext e) { sub(e.l); out.print(" with "); expr(e.r); }
  public void acceptAss(AssignExpression e) { list("", e.l, " := "); list("", e.r, ""); }
  public void acceptApp(ApplyExpression e) { sub(e.rator); args(e.args); }
  public void acceptList(List e) { if (e.tuple) list("(", e.list, ")"); else list("[", e.list, "]"); }

  public void acceptMap(Map e)
  { out.print("[|");
    for (int i = 0; i + 1 < e.list.size(); i += 2)
    { out.print(i > 0 ? ", " : " ");
      expr(e.list.elementAt(i));
      out.print(" -> ");
      expr(e.list.elementAt(i + 1));
    }
    out.print(" |]");
  }

  public void acceptFun(FunctionExpression e)
  { out.print("(\\ "); expr(e.bv);
    out.print(" -> "); body(e.body, false);
    out.print(')');
  }

  public void acceptTry(TryExpression e)
  { out.print("try "); expr(e.body);
    if (e.cases != null && e.cases.size() > 0)
    { out.print(" catch "); cases(e.cases, open || e.epilog != null); }
    if (e.epilog != null) { out.print(" then "); body(e.epilog, open); }
  }

  public void acceptCase(CaseExpression e)
  { out.print("case "); expr(e.body);
    out.print(" of "); cases(e.cases, open);
  }

  public void acceptDeclarations(DeclarationExpression e)
  { defs(e.module ? "module let " : "let ", e.decls, " and ");
    if (e.module) out.print(" end");
  }

  public void acceptBlock(SequentialBlockExpression e)
  { defs("let ", e.decls, " and ");
    out.print(" in "); body(e.body, open);
  }

  public void acceptImport(Import e)
  { list("import ", e.modules, "");
    if (e.body != null) { out.print(" in "); body(e.body, open); }
  }

  public void acceptRec(RecordExpression e) { defs(e.list.isEmpty() ? "{|" : "{| ", e.list, "; "); out.print(" |}"); }

  /** An operator definition prints as the pattern that made it: this + x = ..., or - this = ... */
  public void acceptDef(Def d)
  { if (!isIdent(d.id) && d.body instanceof FunctionExpression)
    { FunctionExpression f = (FunctionExpression) d.body;
      if (d.id.length() > 1 && d.id.endsWith("_")) out.print(d.id.substring(0, d.id.length() - 1) + " this");
      else { out.print("this " + d.id + " "); sub(f.bv); }
      out.print(" = "); expr(f.body);
    }
    else { out.print(d.id + " = "); expr(d.body); }
  }

  public void acceptDefList(DefList d) { expr(d.pattern); out.print(" = "); expr(d.body); }

  /** A declaration within the sequence is ended by the ';' that follows it */
  public void acceptSeq(Seq e)
  { if (e.list.isEmpty()) { out.print("{}"); return; }
    out.print("{ ");
    for (int i = 0; i < e.list.size(); i++)
    { Expression c = e.list.elementAt(i);
      if (i > 0) out.print("; ");
      if (bare(c)) visit(c, false); else body(c, false);
    }
    out.print(bare(e.list.lastElement()) ? "; }" : " }");
  }

  /** An if in the else part is read to its own fi, which then closes both */
  public void acceptIf(IfExpression e)
  { out.print("if "); expr(e.guard);
    out.print(" then "); body(e.trueEx, false);
    if (e.falseEx != null) out.print(" else ");
    if (e.falseEx instanceof IfExpression) e.falseEx.accept(this);
    else
    { if (e.falseEx != null) body(e.falseEx, false);
      out.print(" fi");
    }
  }

  public void acceptFor(ForExpression e)
  { out.print("for "); expr(e.bv);
    out.print(" in "); expr(e.range);
    if (e.guard != null) { out.print(" while "); expr(e.guard); }
    out.print(" do "); body(e.body, open);
  }

  public void acceptWhile(WhileExpression e)
  { out.print("while "); expr(e.guard);
    out.print(" do "); body(e.body, open);
  }
}
