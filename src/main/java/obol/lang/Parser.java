/*
 * Recursive-descent parser that reads tokens from the Lexer `l` by their integer `kind` and builds
 * every tree through `factory`, so the `Expr` and `Definition` types stay abstract. Each
 * precedence level parses its operands with the next tighter level and then loops on its own
 * operator kinds. Most of those loops also require `l.sameLine`, so a line break ends an operator
 * chain. Every method starts on its first token and leaves `l` on the first token it did not
 * consume. `ignore` consumes an optional token and `checkFor` a required one, throwing
 * `Parser.Error` otherwise, while the shared `inType` flag changes how `sum` treats '->'.
 */
package obol.lang;

import java.util.Vector;

public class Parser<Expr extends LineNumbered<Expr>,Definition>
{
  public static final String
  VERSION = "$Id:Parser.java 4 2006-03-30 15:13:42Z devuser $";

 /**
  * Extends java.lang.Error, so it is unchecked and is not caught by handlers for Exception; every
  * syntax failure in this parser throws it.
  */
 public static class Error extends java.lang.Error
 {
   public Error(String message) { super(message); }
 }

//======================================================================

public Expr toplevel()
{
  Expr result = cmd();
  // After a directive, a following kind 0, 'let' (36) or 'import' (45) may start the next one
  // without a separator; any other token must be ';', which is consumed here.
  if ( l.kind != 10 && l.kind != 0 && l.kind!=36 && l.kind!=45 )
       checkFor(10,"';' expected between top-level directives.");
  return result;
}

//======================================================================

public Vector<Definition> declarations()
{
  // An (optional) leading 'let' is skipped.
  ignore(36);
  Vector<Definition> decls = new Vector<Definition>();
  // Definitions are joined by 'and', so "let x = 1 and y = 2" yields two Definitions; the loop
  // ends at the first token after a definition that is not 'and'.
  for (;;)
  {
     decls.addElement(declaration());
     if (l.kind!=38) break; // 'and'
     l.nextSymbol();
  }
  return decls;
}

/**
 * `prim` calls this on the 'module' token without consuming it, so the `ignore(44)` below is what
 * steps past the keyword.
 */
public Vector<Definition> moduledeclarations()
{
  // An (optional) leading 'module' is skipped.
  ignore(44);
  return declarations();
}

public Vector<Definition> fields()
{
  // Precondition: the current token is '{|'. The loop leaves the closing '|}' (41) unconsumed for
  // the caller to check.
  l.nextSymbol(); // skip the '{|'
  Vector<Definition> fields = new Vector<Definition>();
  while ( l.kind != 41 ) // '|}'
  {
      fields.addElement(declaration());
      // Syntactic sugar: a ';' is allowed between each pair of fields
      // (and a trailing one is allowed).
      ignore(10);
  }
  return fields;
}

//======================================================================

//  Definitions
//
//      Definition -> DefinitionLHS = Cmd
//  DefinitionLHS -> Elist
//
//  In the current setup a single lexeme lookahead can be used
//  to parse assignments. It would make the parser simpler
//  if a syntactic distinction were drawn between assignable
//  items and non-assignable items (also something similar for things that can be declared)
//

public Definition declaration()
{
  // The left side is an `elist`, so "a, b = e" gives a comma list on the left, and the right side
  // is a full command.
  Expr	lhs = elist();
        checkFor(18,"= expected in declaration");
  Expr  rhs = cmd();
  return factory.mkDef(lhs,rhs);
}

/**
 * True for kinds 22 to 25, the same kinds that `prim` accepts as prefix operators.
 */
public static boolean isOp(int k) {
	return
	k==23 || k==22 || k==24 || k==25;
}

//======================================================================

//  basic expressions
//
//          Expr ->  Cond [ : Expr ]
//          Cond ->  Disj [ ? Expr , Expr ]
//          Disj ->  Conj [ || Conj ]*
//          Conj ->  Rel [ && Rel ]*
//           Rel ->  Sum [ R Sum ]
//           Sum ->  Product [ {+-~} Product ]*
//       Product ->  Factor [ OP2 Factor ]
//        Factor ->  Unary [ OP3 Unary ]
//         Unary ->  App
//           App ->  Prim [ Prim | {- + ~ ! $ @ *} Prim ]*
//           Prim ->  Sel [ . IDENT ]*
//            Sel ->  IDENT | NUM | STRING | CHAR | { Cmd } | ( [Cmd [, Cmd]*] )
// several with a leading reserved-word

  boolean inType = false;

  public Expr expr()
  {
    Expr res = cond();
    // A type annotation is parsed with `inType` set, so `sum` treats '->' (46) as an infix
    // operator; its tree is not kept, `res` is unchanged, and the old flag is restored so nested
    // annotations work.
    if (l.kind==37) // ':'
    {
      boolean inT=inType; inType=true;
      l.nextSymbol();
      expr();
      inType=inT;
    }
    // 'where' wraps the whole expression parsed so far, e.g. "e where x = 1" gives mkWhere([x =
    // 1], e).
    if (l.kind==42) // 'where'
    {
        l.nextSymbol();
        res = factory.mkWhere(declarations(),res);
    }
    return res;
  }

  public Expr cond()
  {
    Expr res = disj();
    for (;;)
    {
      if ( l.kind!=39 ) return res; // '?'
      l.nextSymbol();
      // Both branches are themselves conditionals, so "a ? b, c ? d, e" nests as mkIf(a, b,
      // mkIf(c, d, e)).
      Expr truePart = cond();
          checkFor(9,"',' expected in conditional expression");
      Expr falsePart = cond();
      res = factory.mkIf(res, truePart, falsePart);
    }
  }

  public Expr cmd()
  {
     return iter();
  }

  public Expr iter()
  {
    switch(l.kind)
    {
      case 32: // 'while'
           l.nextSymbol();
           Expr guard = expr();
           checkFor(33, "'do' expected." );
           // The body is a full command, so it extends as far as a command can.
           return factory.mkWhile(guard,cmd());

      case 34: // 'for'
           l.nextSymbol();
           // An optional guard reuses the 'while' kind: "for x in r while p do c" gives mkFor(x,
           // r, p, c), and `cond` stays null without it.
           Expr bv = expr();
           Expr cond = null;
           checkFor(35, "'in' expected." );
           Expr range = expr();
           if ( l.kind==32 )
           {
             l.nextSymbol();
             cond = expr();
           }
           checkFor(33, "'do' expected." );
           return factory.mkFor(bv, range, cond, cmd());

           default: return assignment();
    }
  }

// The Extended BNF below means
//
//     Assignment   <==== Lword* := Expr
//
//
// assignment ::	      Elist
//			| 	Elist   :=  Elist
//
//

public Expr assignment()
{
  Vector<Expr>
  res = exprList();
  // With ':=', both sides are comma lists and the line is read after ':=' is consumed. Without it,
  // one expression is returned unwrapped and a bare list such as "a, b" throws "misplaced comma".
  if (l.kind == 19) // ':='
  {
      l.nextSymbol();
      int line=l.StartLine;
      return factory.mkAss(res, exprList()).setLine(line);
  }
  else
      if (res.size()==1) return res.elementAt(0);
      else throw new Error("misplaced comma");
}


public Expr elist()
{
  Expr e = expr();
  // A single expression is returned unwrapped. Two or more become a list built with flag true, the
  // same flag `prim` uses for parenthesised tuples: "a, b, c" gives mkList(true, [a, b, c]).
  if (l.kind !=9) return e;
  Vector<Expr> list = new Vector<Expr>();
  while (l.kind==9)
  {
    list.add(e);
    l.nextSymbol();
    e = expr();
  }
  list.add(e);
  return factory.mkList(true,list);
}

public Vector<Expr> exprList()
{
  // Always returns at least one element and never wraps the list in a tree.
  Vector<Expr> list = new Vector<Expr>();
  for (;;)
  {
    list.addElement(expr());
    if (l.kind != 9) break;
    l.nextSymbol();
  }
  return list;
}

  // A sequence of commands separated by ';' or line breaks
  public Expr cmdSeq(int close)
	{
		// Passes -1 as the second closing kind, so only `close` ends the sequence on a new line.
		return cmdSeq(close,-1);
	}

  public Expr cmdSeq(int close, int close1)
  {
     Vector<Expr> list = new Vector<Expr>();
     for (;;)
     {
       // The sequence continues after ';' or when the next token starts a new line, and the ';' is
       // then optional. A token on the same line that is not ';' ends it. "{ a; b }" parses a,
       // consumes ';', parses b, then stops at '}' on the same line. The closing token is left for
       // the caller.
       list.addElement(cmd());
       if (l.kind==10 || !l.sameLine)
       	{
       		ignore(10);
       		if ((l.kind == close || l.kind == close1) ) break;
       	}
       else break;
     }
     // A one-command sequence is returned unwrapped rather than as mkSeq.
     return
       (list.size()==1)
       ?
       list.elementAt(0)
       :
       factory.mkSeq(list)
       ;
  }

  public Expr disj()
  {
    Expr res = conj();
     // Left-associative: "a || b || c" gives ((a || b) || c); an operator at the start of a new
     // line ends the disjunction.
     while (l.sameLine && l.kind==21)
     {
     	String symbol = l.symbol; l.nextSymbol();
        int    line=l.StartLine;
        res = factory.mkInfix(symbol,res,conj()).setLine(line);
     }
     return res;
  }

  public Expr conj()
  {
    Expr res = rel();
    // Left-associative over kind 20, which binds tighter than `disj`'s kind 21 because each
    // operand is a `rel`.
    while (l.sameLine && l.kind==20)
    {
    	String symbol = l.symbol; l.nextSymbol();
        int    line=l.StartLine;
        res =  factory.mkInfix(symbol,res,rel()).setLine(line);
    }
    return res;
  }

  public Expr rel()
  {
    Expr res = sum();
    // The first relational operator is accepted without the `sameLine` test; only the chained ones
    // below need it.
    if (l.kind==22) // relational
    {
    	String symbol = l.symbol; l.nextSymbol(); // R
    	Expr last = sum();
        int line=l.StartLine;
        res = factory.mkInfix(symbol,res,last).setLine(line);
        while (l.sameLine && l.kind==22) // chained: a R b R c means (a R b) && (b R c)
    	{
    	   symbol = l.symbol; l.nextSymbol(); // R
    	   Expr next = sum();
           line=l.StartLine;
           // "a < b <= c" gives &&(<(a, b), <=(b, c)); the middle operand's tree `last` is the
           // same object in both comparisons, not parsed twice.
           res =  factory.mkInfix("&&",res,factory.mkInfix(symbol,last,next).setLine(line)).setLine(line);
           last = next;
    	}
    }
    return res;
  }

  public Expr sum()
  {
    Expr res = product();
    // Left-associative loop over kinds 23, 43 ('with') and 54, plus '->' (46) only while `inType`
    // is set; all but 'with' take a `product` as right operand.
    while (l.sameLine
    	&&
	( l.kind==23
    	  || l.kind==43 || l.kind==54
			||
		( inType && l.kind==46 ) ))
    {
            if	(   (l.kind == 23)
            	   || (l.kind == 54)
            	   || (inType && l.kind == 46)
            	)
            {
            	String symbol = l.symbol; l.nextSymbol();
                   int    line=l.StartLine;
                   res = factory.mkInfix(symbol,res,product()).setLine(line);
            }
            else
            {
            	// Unlike the other operators, 'with' takes a full expr() on its right. For
            	// example, a with b + c gives ext(a, b + c).
            	l.nextSymbol();
              	res = factory.mkExt(res,expr());
            }
    }
    return res;
  }

  public Expr product()
  {
    Expr res = factor();
    // Left-associative over kind 24; its operands are factors, so kind 25 binds tighter.
    while (l.sameLine && l.kind==24)
    {
            String symbol = l.symbol;
            l.nextSymbol();
            int    line=l.StartLine;
            res = factory.mkInfix(symbol,res,factor()).setLine(line);
    }
    return res;
  }

  public Expr factor()
  {
    // Left-associative over kind 25, the tightest binary level; operands are applications.
    Expr res = app();
    while (l.sameLine && l.kind==25)
    {
            String symbol = l.symbol;
            l.nextSymbol();
            int    line=l.StartLine;
            res = factory.mkInfix(symbol,res,app()).setLine(line);
    }
    return res;
  }

  public Expr app()
  {
  int line;
  Expr res = selectFrom(prim());
  // Application by juxtaposition is left-associative. Because && binds tighter than ||, numbers,
  // identifiers, constants, strings and characters continue it only on the same line, while '(',
  // '[', '[|', '{' and '{|' continue it even after a line break. Selection applies to the whole
  // application so far: "f x.a" gives dot(a, app(f, x)).
  while (
          l.sameLine &&
          (
            l.kind==4
          ||
            l.kind==1
          ||
            l.kind==53
          ||
            l.kind==2
          ||
            l.kind==3
          )
          ||
            l.kind==12
          ||
            l.kind==14
          ||
            l.kind==48
          ||
    	    l.kind==16
    	  ||
    	    l.kind==40
        )
    {
            line=l.StartLine;
            res  = factory.mkApp(res,prim()).setLine(line);
            res = selectFrom(res);
    }
    return res;
  }

  public Expr selectFrom(Expr res)
  {
    // Chained selections nest leftward: "r.a.b" gives dot(b, dot(a, r)). There is no `sameLine`
    // test here.
    while (l.kind==6) // '.'
    {
        String symbol;
        l.nextSymbol();
        // The field name is read before its token is consumed, and a string token is accepted as a
        // field name as well as an identifier.
        symbol = l.symbol;
        if (l.kind==2) l.nextSymbol();
        else checkFor(1,"Field name expected");
        res = factory.mkDot(symbol,res).setLine(l.StartLine);
    }
    return res;
  }

  public Expr prim()
  {
    // The start line is captured before the first token is consumed, so every tree built here
    // records the line of its opening token.
    int line=l.StartLine;
    switch(l.kind)
    {
        case 1: // identifier
           {
              String symbol = l.symbol;
              l.nextSymbol();
              return factory.mkId(symbol).setLine(line);
           }

        case 2: // string
           {
              Expr res = factory.mkString(l.symbol).setLine(line);
              l.nextSymbol(); // STRING
              return res;
           }

        case 3: // character
        {
           Expr res = factory.mkChar(l.symbol).setLine(line);
           l.nextSymbol(); // CHAR
           return res;
        }

        case 4: // number
        {
           Expr res = factory.mkNum(l.symbol).setLine(line);
           l.nextSymbol(); // NUM
           return res;
        }

        case 53: // constant
        {
           Expr res = factory.mkConst(l.symbol).setLine(line);
           l.nextSymbol();
           return res;
        }

        case 22:
        case 23:
        case 24:
        case 25:
        {
           String symbol = l.symbol;
           l.nextSymbol();  // prefix operator
           // The operand is a whole application, so "op f x" with a kind 22 to 25 operator gives
           // prefix(op, app(f, x)).
           return factory.mkPrefix(symbol,app()).setLine(line);
        }

        case 12: // '('
        {
           Expr e = null;
           l.nextSymbol(); // (
           // "()" yields the shared EMPTYTUPLE object, "(a)" yields a unwrapped, and "(a, b)"
           // yields mkList(true, [a, b]).
           if ( l.kind==13 )
        	   e = EMPTYTUPLE;
           else {
        	   Vector<Expr> list = exprList();
           if ( l.kind == 19 )
           {
               // assignment of a multiple value command
               // Syntax:      (l_1, l_2, ... l_n) := (r_1, r_2, ... r_n)
               // Semantics:   Assignment to sequence l_1, l_2 ... l_n
               // of (list of) expressions r_1, r_2, ... r_n.
               l.nextSymbol();
               line=l.StartLine;
               Vector<Expr> rhs = exprList();
               e =  factory.mkAss(list,rhs).setLine(line);
           }
           else
		   if (list.size()==1)
              e = list.firstElement();
           else
		   {
		       e = factory.mkList(true,list).setLine(line);
		   }
		   }
           checkFor(13,"')' expected");
           return e;
        }

        case 14: // '['
        {
           Vector<Expr> list = new Vector<Expr>();
           l.nextSymbol(); // [
           // "[]" gives an empty list; elements are comma separated and each is a full `expr`. The
           // list is built with flag false, unlike tuples.
           if ( l.kind!=15 )
           {
             for ( ; ; )
			{
			  list.addElement(expr());
			  if ( l.kind==15 ) break;
                checkFor(9,"',' expected in [ ... ]");
			}
             }
			l.nextSymbol(); // consume the ']'
			return factory.mkList(false,list).setLine(line);
		}

        case 40: // '{|'
        {
           // `fields` consumes the opening '{|', and `checkFor` then consumes the '|}' that
           // `fields` stopped on.
           Vector<Definition> decls = fields();
           checkFor(41,"'|}' expected.");
           return factory.mkRec(decls).setLine(line);
        }

        case 16: // '{'
           {
              Expr
              result = null;
              l.nextSymbol(); // '{'
              // "{}" yields the shared EMPTYSEQ; otherwise the block is a command sequence that
              // ends at '}'.
              if (l.kind==17)
                 result = EMPTYSEQ;
              else
              {
                 result = cmdSeq(17).setLine(line);
              }
              checkFor(17,"'}' expected after block");
              return result;
           }

        case 48: // '[|'
        {
           Vector<Expr> list = new Vector<Expr>();
           l.nextSymbol();   // '[|'
           if ( l.kind!=49 )
           {
             for ( ; ; ) // not '|]'
			{
			  // Keys and values are stored interleaved: "[| k1 -> v1, k2 -> v2 |]" gives
			  // mkMap([k1, v1, k2, v2]).
			  list.addElement(expr());
                 checkFor(46,"'->' expected in [| ... |]");
			  list.addElement(expr());
			  if ( l.kind==49 ) break;
                 checkFor(9,"',' expected in [| ... |]");
			}
             }
			checkFor(49,"'|]' expected after [| ..." );
			return factory.mkMap(list).setLine(line);
		}

        case 51: // 'case'
        {
			l.nextSymbol();
                Expr e = expr();
                checkFor(52,"'of' expected in case expression");
			// `cases()` returns the patterns and bodies interleaved in a single vector.
			return factory.mkCase(e, cases());
        }

        case 47: // function abstraction
        {
        	l.nextSymbol();
                // Parameters are parsed as an `elist`, so "a, b" gives a comma list, and the body
                // is a full command.
                Expr args = elist();
                checkFor(46,"'->' expected after '' pattern ");
        		return factory.mkFun(args,cmd());
        }

		case 36: // 'let'
		{
           		// `declarations` itself consumes the 'let' token through its `ignore(36)`.
           		Vector<Definition> decls = declarations();
           		Expr res;
              	switch (l.kind)
              	{
              		case 10:
              		case 36:
              		case 45:
              		case 0:
              			// Before ';', 'let', 'import' or kind 0, the declarations stand alone with
              			// flag false, and that token is left for the caller (see `toplevel`).
              			res = factory.mkDeclarations(decls,false).setLine(line);
              			break;
              		case 35:
              			{
              				l.nextSymbol();
              				// With 'in', the declarations are scoped over the following command.
              				res = factory.mkBlock(decls,cmd()).setLine(line);
              			}
              			break;
              		default: throw new Error("Parsing a 'let': expected ';' or 'in' expr ");
              	}
			return res;
		}

		case 44: // 'module'
       	{
           		// Parsed like a 'let', but the flag is true and a closing 'end' is required.
           		Vector<Definition> decls = moduledeclarations();
                          checkFor(127,"Parsing a 'module': expected 'end'");
              			return factory.mkDeclarations(decls,true).setLine(line);
		}

		case 45: // 'import'
		{
			Vector<Expr> imports = new Vector<Expr>();
			do 
			{
				// The first pass consumes 'import' and each later pass consumes a ',' or 'and'
				// separator: "import a, b" gives [a, b].
				l.nextSymbol();
				imports.add(expr());
			} while (l.kind==9 || l.kind==38);
           		switch (l.kind)
              	{
              		case 10:
              		case 36:
              		case 45:
              		case 0:
              			return factory.mkImport(imports,null).setLine(line);
              		case 35:
              			{
              				l.nextSymbol();
              				return factory.mkImport(imports,cmd()).setLine(line);
              			}
              		default: throw new Error("Parsing an 'import': expected ';' or 'in' expr ");
              	}
		}

      case 26: // 'try'
		{
			l.nextSymbol();
   			Expr body = expr();
   			Vector<Expr> cases = null;
   			Expr epilog = null;
   			// Catch cases (kind 27), an epilog after kind 29, or both may follow the body. If
   			// neither follows, an Error is thrown.
   			if ( l.kind==27 )
   			{
   				l.nextSymbol();
   					cases = cases();
   			}
   			if ( l.kind==29 )
   			{
   				l.nextSymbol();
   					epilog = cmd();
   			}
   			if ( cases==null && epilog==null )
   				throw new Error("'catch' expecting pattern 'in' expression or 'then' expression");
   			return factory.mkTry(body,cases,epilog).setLine(line);
        }

     // if ... then ... [else ...] fi
     case 28:
     {
        Expr
        result = null;
        l.nextSymbol();
        Expr guard = expr();
        checkFor(29,"'then' expected.");
        // The then-part stops at 'fi' (31) or 'else' (30) and leaves that token for `elsePart`.
        Expr thenpart = cmdSeq(31,30);
        result = factory.mkIf(guard,thenpart,elsePart()).setLine(line);
        return result;
     }

    default: throw new Error("expression expected");
  }
 }

 protected Expr elsePart()
 {
     // The line is captured before 'else' is consumed.
     int line=l.StartLine;
     if ( l.kind==30 ) // 'else'
     {
     	l.nextSymbol();
     	// An 'else if' is parsed as a nested if by `expr`, and that nested if consumes the only
     	// 'fi': "if a then b else if c then d fi" needs a single 'fi'.
     	if (l.kind==28) return expr(); else
     	{
     		Expr elsepart = cmdSeq(31).setLine(line);
          		checkFor(31,"'fi' expected");
          		return elsepart;
        	}
     }
     else
     {
     	checkFor(31,"'fi' expected");
     	// A missing else-part becomes `mkSkip()`.
     	return factory.mkSkip();
     }
}

           public Vector<Expr> cases()
           {
             Vector<Expr> res = new Vector<Expr>();
             for (;;)
             {
               // A pattern is an app(), so it cannot contain infix operators unless parenthesised.
               // Patterns and bodies are stored interleaved, and alternatives are separated by
               // '|'.
               Expr pat = app();
               checkFor(46,
               "'->' expected in body of cases or catch (probably a malformed pattern)");
               // Each body is a full command, so a body that is itself a case expression takes any
               // following '|' alternatives as its own.
               Expr body = cmd();
               res.add(pat); res.add(body);
               if ( l.kind!=50 ) break;
               l.nextSymbol();
             }
             return res;
           }

//======================================================================

  public final Vector<Expr> empty = new Vector<Expr>(0);

  protected void ignore(int kind)
      { if (l.kind==kind) l.nextSymbol(); }

  protected void checkFor(int kind, String message)
      { if (l.kind==kind) l.nextSymbol(); else throw new Error(message); }

  /**
   * Both stay null until the constructor builds them with the factory; they are then shared by
   * every empty block and every empty tuple.
   */
  Expr EMPTYSEQ   = null;
  Expr EMPTYTUPLE = null;

  Vector<String> EMPTYARGS   = new Vector<String>();
  /**
   * Holds `EMPTYARGS` as its one element once the constructor has run.
   */
  Vector<Vector<String>> CURRYEMPTYARGS = new Vector<Vector<String>>();

  TreeFactory<Expr,Definition>  factory;
  Lexer                         l;

//======================================================================

  public Parser(Lexer l, TreeFactory<Expr,Definition> factory)
  {
  CURRYEMPTYARGS.add(EMPTYARGS);
  this.l = l;
  this.factory = factory;
  // `factory` must be assigned before these two lines, because they call it.
  EMPTYSEQ = factory.mkSeq(new Vector<Expr>());
  EMPTYTUPLE = factory.mkList(true,new Vector<Expr>());
  }


}
