package obol.lang;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The abstract class of all syntax trees. Each node remembers the file and line it came from.
 */
public abstract class Expression implements AbstractExpression, LineNumbered<Expression>, Serializable
{
  public static final String VERSION = "$Id:Expression.java 4 2006-03-30 15:13:42Z devuser $";

  /** The file being parsed, given to every node made while it is current */
  static String currentPath = null;
  static int currentLine = 0;

  String path = currentPath;
  int line = currentLine;

  public Expression setLine(int line) { this.line = line; return this; }

  public abstract void accept(Visitor v);

  /** By default the binding of an expression is its value */
  public Value lvalue(Env<String, Value> env) { return value(env); }

  /**
   * Binds the names of this pattern in env so that it matches v; by default nothing matches.
   */
  public void tryBind(MutableEnv<String, Value> env, Value v)
  { throw new BindError(this, "does not match", v);
  }

  /** Adds the names this pattern binds; by default none. */
  public void addBvs(Set<String> ids) { }

  public Def mkDef(Expression rhs)
  { throw new ExpressionError(this, "is not a proper pattern", null);
  }

  public Expression mkApp(Expression args) { return new ApplyExpression(this, args); }

  /**
   * The value of a field of record self: evaluated with "$outer" bound to the record, so that
   * sibling fields can be found.
   */
  public Value valueInRecord(Env<String, Value> env, Record self)
  { return value(env.bind("$outer", self));
  }

  public Value valueInDecl(Env<String, Value> env) { return value(env); }

  public String freeVarMessageSuffix() { return " used, without being defined."; }

  /**
   * Warns about each free identifier that env does not bind; false when there was one.
   */
  public boolean checkFreeVariables(Env<String, Value> env)
  { boolean ok = true;
    Iterator<Identifier> ids = FreeVariables.collect(this).iterator();
    while (ids.hasNext())
    { Identifier id = ids.next();
      if (env.find(id.id) == null)
      { System.err.println("Warning: " + id.toIdentity() + freeVarMessageSuffix());
        ok = false;
      }
    }
    return ok;
  }

  /** The expression followed by where it came from */
  public String toIdentity()
  { return this + " (line " + line + (path == null ? "" : " of " + path) + ")";
  }

  public String toString()
  { StringWriter w = new StringWriter();
    PrintWriter out = new PrintWriter(w);
    new ExpressionPrint(out).pr(this);
    out.flush();
    return w.toString();
  }

  /** Throws a nonfatal error about e */
  public static Value Error(Expression e, String message, Value v)
  { throw new ExpressionError(e, message, v).nonfatal();
  }

  public static Value FatalError(Expression e, String message, Value v)
  { throw new ExpressionError(e, message, v).fatal();
  }

  /** A tuple stays; any other value becomes a one-element tuple */
  public static Tuple tupleIfy(Value v)
  { return (v instanceof Sequence && ((Sequence) v).isTuple()) ? (Tuple) v : new Tuple(v);
  }

  /**
   * cases holds patterns and bodies in turn. The body of the first pattern that matches v is
   * evaluated in env extended by the pattern's bindings.
   */
  public static Value caseOf(Expression e, Env<String, Value> env, Value v, Vector<Expression> cases)
  { for (int i = 0; i + 1 < cases.size(); i += 2)
    { HashEnv<String, Value> bindings = new HashEnv<String, Value>();
      try
      { cases.elementAt(i).tryBind(bindings, v);
      }
      catch (BindError b)
      { continue;
      }
      return cases.elementAt(i + 1).value(env.extend(bindings));
    }
    throw new CasesError(e, "no case matches", v);
  }

  public static final NullValue NULL = Value.NULL;
  public static final BoolValue TRUE = Value.TRUE, FALSE = Value.FALSE;

  public static final Identifier THIS = new Identifier("this");

  /**
   * Builds every node for the Parser.
   */
  public static TreeFactory<Expression, Def> factory = new TreeFactory<Expression, Def>()
  {
    public String setPath(String p) { String old = currentPath; currentPath = p; return old; }
    public void setLine(int line) { currentLine = line; }
    public Expression mkNum(String v) { return new NumberExpression(v); }
    public Expression mkId(String v) { return v == "this" ? THIS : new Identifier(v); }
    public Expression mkString(String v) { return new StringExpression(v); }
    public Expression mkChar(String v) { return new CharacterExpression(v); }
    public Expression mkConst(String v) { return new ConstructorName(v); }
    public Expression mkInfix(String op, Expression l, Expression r) { return new Infix(op, l, r); }
    public Expression mkExt(Expression l, Expression r) { return new Ext(l, r); }
    public Expression mkDot(String field, Expression e) { return new Dot(field, e); }
    public Expression mkAss(Vector<Expression> l, Vector<Expression> r) { return new AssignExpression(l, r); }
    public Expression mkApp(Expression l, Expression r) { return l.mkApp(r); }
    public Expression mkList(boolean tuple, Vector<Expression> e) { return new List(tuple, e); }
    public Expression mkCase(Expression e, Vector<Expression> cases) { return new CaseExpression(e, cases); }
    public Expression mkMap(Vector<Expression> entries) { return new Map(entries); }
    public Expression mkBlock(Vector<Def> defs, Expression e) { return new SequentialBlockExpression(defs, e); }
    public Expression mkWhere(Vector<Def> defs, Expression e) { return new SequentialBlockExpression(defs, e); }
    public Expression mkDeclarations(Vector<Def> defs, boolean module) { return new DeclarationExpression(defs, module); }
    public Expression mkImport(Vector<Expression> imports, Expression e) { return new Import(imports, e); }
    public Expression mkSeq(Vector<Expression> list) { return new Seq(list); }
    public Expression mkRec(Vector<Def> fields) { return new RecordExpression(fields); }
    public Def mkDef(Expression l, Expression r) { return l.mkDef(r); }
    public Expression mkFun(Expression bv, Expression body) { return new FunctionExpression(bv, body); }
    public Expression mkPrefix(String op, Expression e) { return new Prefix(op, e); }
    public Expression mkIf(Expression c, Expression t, Expression e) { return new IfExpression(c, t, e); }
    public Expression mkTry(Expression e, Vector<Expression> cases, Expression epilog) { return new TryExpression(e, cases, epilog); }
    public Expression mkWhile(Expression guard, Expression body) { return new WhileExpression(guard, body); }
    public Expression mkFor(Expression bv, Expression range, Expression guard, Expression body) { return new ForExpression(bv, range, guard, body); }
    public Expression mkSkip() { return new Seq(new Vector<Expression>()); }
  };
}
