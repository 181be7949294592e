package obol.lang;

/** An Error in a set of cases, perhaps because one case has a LHS that is subsumed by a previous one */

public class CasesError extends BindError
{
    /**
     * Nonfatal like BindError. The message and value are passed on unchanged.
     */
    public CasesError(Expression e, String message, Value v) { super(e,message,v);nonfatal();}
}
