package obol.lang;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Visitor class used to calculate the free variables of an expression.
 */
public class FreeVariables extends ExpressionAdapter {
    public static final String VERSION = "$Id:FreeVariables.java 4 2006-03-30 15:13:42Z jdoe $";
    /**
     * Set of bound variable names
     */
    Set<String> bound;
    /**
     * Set of Identifier nodes which are free in the expression
     */
    Set<Identifier> free;

    /**
     * A variable collector is parametrised by the set of variables
     * bound in enclosing scopes, and the position within the hierarchy of nested record expressions.
     *
     * @param nested Number of enclosing record expressions
     * @param bound  Set of bound identifiers
     * @param free   Set of free identifiers
     */
    public FreeVariables(int nested, Set<String> bound, Set<Identifier> free) {
        // Both sets are kept by reference: nested visitors share one free set, so a single
        // traversal fills the caller's set. Visitors that open a scope copy bound before adding to
        // it.
        this.bound = bound;
        this.free = free;
        this.nestedRecords = nested;
    }

    /* An empty FV */
    public FreeVariables() {
        this.bound = new HashSet<String>();
        this.free  = new HashSet<Identifier>();
    }

    /**
     * Number of record expressions entered since the traversal began; the no-argument constructor
     * leaves it at 0.
     */
    int nestedRecords = 0;

    /**
     * Return a set of free identifiers within an expression. <P>
     *
     * Warning: If the expression contains a non-local reference this
     * routine sets the values to be relative to the immediately enclosing
     * record.  So the associated environment extension must have an element
     * denoting that record just below the reference pointer.
     */
    public static  Set<Identifier> collect(Expression e) {
        return collect(new HashSet<Identifier>(), e);
    }

    /**
     * Accumulate free variables
     *
     * @param free  initial set of free [interested] variables
     * @param e    Expression to be examined
     */
    public static Set<Identifier> collect(Set<Identifier> free, Expression e) {
        // Traversal starts with nothing bound and depth 0, so every identifier not bound inside e
        // is free, and its recNest counts the records entered within e.
        e.accept(new FreeVariables(0, new HashSet<String>(), free));
        return free;
    }

    /**
     * Return a set of bound identifiers in a vector of definitions.
     */
    public static Set<String> collectLHS(Vector<Def> defs) {
        return collectLHS(new HashSet<String>(), defs);
    }

    /* return the formal names in a vector of definitions (as a set) */
    public static Set<String> collectLHS(Set<String> result, Vector<Def> defs) {
        Enumeration<Def> def = defs.elements();
        while (def.hasMoreElements()) {
            Def d = def.nextElement();
            // One definition may bind several names; all of them are added.
            Iterator<String> bv = d.bvs();
            while (bv.hasNext()) result.add(bv.next());
        }
        return result;
    }

    /**
         * Return a set of free identifiers in a vector of definitions
         */
    public static Set<Identifier> collectRHS(int nested, Vector<Def> defs) {
        Set<Identifier> result   = new HashSet<Identifier>();
        // The caller supplies the depth, so recNest of identifiers in the right-hand sides counts
        // on from an enclosing record depth.
        FreeVariables fvs = new FreeVariables(nested, new HashSet<String>(), result);
        acceptRHS(defs, fvs);
        return result;
    }

    /**
         * Visit each of the expressions in the definitions
         */
    public static void acceptRHS(Vector<Def> defs, Visitor v) {
        Enumeration<Def> def = defs.elements();
        while (def.hasMoreElements()) def.nextElement().body.accept(v);
    }

    /**
         * Visitor for Identifier.
         */
    public void acceptId(Identifier expr) {
        // These three tests compare references, so they hold only when id is the very String
        // instance of the literal. The bound test uses equals.
        if (expr.id != "this"
                && expr.id != "outer"
                && expr.id != "super"
                && !bound.contains(expr.id)) {
            free.add(expr);
            // setLevel later copies this depth into thisLevel, which decides how many "$outer"
            // links a lookup follows.
            expr.recNest = nestedRecords;
        }
    }

    /**
         * Visitor for infix expressions.
         */
    public void acceptInfix(Infix expr) {
        expr.l.accept(this);
        expr.r.accept(this);
    }

    /**
         * Visitor for dot expressions.
         */
    public void acceptDot(Dot expr) {
        expr.expr.accept(this);
    }

    /**
         * Visitor for ext expressions.
         */
    public void acceptExt(Ext expr) {
        expr.l.accept(this);
        expr.r.accept(this);
    }

    /**
         * Visitor for assignment expressions (e.g.   x,y,z := 1,2,3).
         */
    public void acceptAss(AssignExpression expr) {
        // Both sides are visited, so assigned names that are not bound count as free.
        acceptList(expr.l, this);
        acceptList(expr.r, this);
    }

    /**
         * Visitor for application expressions (e.g. f(x,y,z))
         */
    public void acceptApp(ApplyExpression expr) {
        expr.rator.accept(this);
        expr.args.accept(this);
    }

    /**
         * Visitor for message expressions.
         */
    public void acceptMess(Mess expr) {
        expr.receiver.accept(this);
        expr.args.accept(this);
    }

    /**
         * Visitor for list expressions.
         */
    public void acceptList(List expr) {
        acceptList(expr.list, this);
    }

    /**
         * Visitor for ConstructorName expressions.
         */
    public void acceptConst(ConstructorName expr) {
    }

    /**
         * Visitor for ConstructionExpression expressions.
         */
    public void acceptConstr(ConstructionExpression expr) {
        expr.expr.accept(this);
    }

    /**
         * Visitor for Map expressions.
         */
    public void acceptMap(Map expr) {
        acceptList(expr.list, this);
    }

    /**
         * Visitor for FunctionExpression expressions.
         */
    public void acceptFun(FunctionExpression expr)     {
        // A copy, so the parameter names are bound only in the body and not in expressions this
        // visitor reaches later.
        Set<String> newbound = new HashSet<String>(bound);
        expr.bv.addBvs(newbound);
        expr.body.accept(new FreeVariables(nestedRecords, newbound, free));
        // The reserved-name check covers the whole extended set, including names inherited from
        // enclosing scopes. The error is reported on the function expression.
        checkBvsAcceptable(expr, newbound);
    }

    /**
         * Visitor for try expressions (try <e> catch <cases> then <epilog>).
         */
    public void acceptTry(TryExpression expr) {
        // The body and the finalisation are visited in the current scope. Each catch case gets its
        // own scope. Either part may be null.
        expr.body.accept(this);
        if (expr.epilog != null) {
            expr.epilog.accept(this);
        }
        if (expr.cases != null) {
            cases(expr.cases);
        }
    }

    /**
         * Visitor for case expressions.
         */
    public void acceptCase(CaseExpression expr) {
        expr.body.accept(this);
        cases(expr.cases);
    }

    /**
         * Utility used by try/case visitors. The vector holds alternating patterns and bodies.
         */
    public void cases(Vector<Expression> cases) {
        // Elements are taken two at a time. An odd-length vector makes the second nextElement
        // throw NoSuchElementException.
        Enumeration<Expression> exprs = cases.elements();
        while (exprs.hasMoreElements()) {
            // A fresh copy per case, so one pattern's names are not bound in the next case.
            Set<String> newbound = new HashSet<String>(bound);
            Expression pat = exprs.nextElement();
            Expression body = exprs.nextElement();
            pat.addBvs(newbound);
            body.accept(new FreeVariables(nestedRecords, newbound, free));
            checkBvsAcceptable(pat, newbound);
        }
    }

    /**
         * Visitor for Declarations.
         */
    public void acceptDeclarations(DeclarationExpression expr) {
        Set<String> newbound = new HashSet<String>(bound);
        // All declared names are added before any right-hand side is visited, so definitions may
        // refer to one another in any order.
        collectLHS(newbound, expr.decls);
        acceptRHS(expr.decls, new FreeVariables(nestedRecords, newbound, free));
        checkBvsAcceptable(expr, newbound);
    }

    /**
         * Array of strings that may not be bound by any expression.
         */
    static String [] forbidden = {
        "true", "false", "this", "?", "super", "outer",
    };

    /**
         * Utility that checks that bvs |- forbidden is empty
         *
         * @param culprit Expression that should raise the compile-time error.
         */
    public void checkBvsAcceptable(Expression culprit, Set<String> bvs) {
        for(int i =0; i< forbidden.length; i++) {
            // The first forbidden name in array order is reported; a set holding both "this" and
            // "?" reports "this".
            if (bvs.contains(forbidden[i])) {
                throw new ExpressionError(culprit, "binds or declares a reserved variable: "+forbidden[i], null);
            }
        }
    }

    /**
         * Visitor for Sequential Block.
         */
    public void acceptBlock(SequentialBlockExpression expr) {
        Set<String> newbound = new HashSet<String>(bound);
        collectLHS(newbound, expr.decls);
        FreeVariables fvs = new FreeVariables(nestedRecords, newbound, free);
        // The same visitor sees the definitions and the body, so the body sees every declared
        // name.
        acceptRHS(expr.decls, fvs);
        expr.body.accept(fvs);
        checkBvsAcceptable(expr, newbound);
    }

    /**
         * Visitor for Import.
         */
    public void acceptImport(Import expr) {
    }

    /**
         * Visitor for Rec.
         */
    public void acceptRec(RecordExpression expr) {
        Set<String> newbound = new HashSet<String>(bound);
        collectLHS(newbound, expr.list);
        // Right-hand sides lie one record deeper. A name free in a record nested inside another
        // record within e gets recNest 2.
        FreeVariables fvs = new FreeVariables(nestedRecords + 1, newbound, free);
        acceptRHS(expr.list, fvs);
        checkBvsAcceptable(expr, newbound);
    }

    /**
         * Visitor for Def.
         */
    public void acceptDef(Def expr) {
        // Definitions are reached only through acceptRHS, which visits their bodies. The assertion
        // acts only when assertions are enabled.
        assert false : "Def should not be seen";
    }

    /**
         * Visitor for DefList.
         */
    public void acceptDefList(DefList expr) {
        assert false : "DefList should not be seen";
    }

    /**
         * Visitor for Seq.
         */
    public void acceptSeq(Seq expr) {
        acceptList(expr.list, this);
    }

    /**
         * Visitor for Prefix.
         */
    public void acceptPrefix(Prefix expr) {
        expr.expr.accept(this);
    }

    /**
         * Visitor for IfExpression.
         */
    public void acceptIf(IfExpression expr) {
        expr.guard.accept(this);
        expr.trueEx.accept(this);
        expr.falseEx.accept(this);
    }

    /**
         * Visitor for ForLoop.
         */
    public void acceptFor(ForExpression expr) {
        Set<String> newbound = new HashSet<String>(bound);
        expr.bv.addBvs(newbound);
        // The range is visited in the enclosing scope, so the loop variable is not bound there.
        // The body and guard do see it.
        expr.range.accept(this);
        expr.body.accept(new FreeVariables(nestedRecords, newbound, free));
        if (expr.guard != null)
            expr.guard.accept(new FreeVariables(nestedRecords, newbound, free));
        // The error is reported on the loop pattern, not the whole loop.
        checkBvsAcceptable(expr.bv, newbound);
    }

    /*
     * Visitor for WhileLoop
     */
    public void acceptWhile(WhileExpression expr) {
        // A while loop binds nothing, so both parts use the current scope.
        expr.guard.accept(this);
        expr.body.accept(this);
    }

}
