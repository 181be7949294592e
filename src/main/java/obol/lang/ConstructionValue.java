/*
 * A tag value paired with a payload value, printed as the tag, then a space, then the payload.
 */
package obol.lang;

/** An obolValue consisting of the juxtaposition of two other obolValues */

public class ConstructionValue extends Value
{
  Value tag, val;

  public ConstructionValue(Value tag, Value val)
  { this.tag=tag;
    this.val=val;
  }

  public final void doPrint(PrintStream p)
  { tag.doPrint(p);
    p.print(" ");
    val.doPrint(p);
  }

  public final Value identical(Value other)
  { return this==other?TRUE:FALSE; }
  public final Value equivalent(Value other)
  { if (other instanceof ConstructionValue)
    { ConstructionValue c=(ConstructionValue)other;
      // Tags are compared by reference and payloads by equivalent; a different tag gives FALSE
      // without looking at the payloads.
      return tag==c.tag ? val.equivalent(c.val) : FALSE;
    }
    else return FALSE;
  }

  public final Object getObject() { return this; }
  public final Class getObjectType() { return java.lang.Void.TYPE; }

  public String getSignature() { return "==, ===";  }

  static final Value CONSTR = ConstructorValue.newConst("`constr");


  /**
   * The type of a construction is itself a construction: the `constr tag paired with the payload's
   * type.
   */
  public Value calcTYPE()
  {
   
   return new ConstructionValue(CONSTR, val.getTYPE());
  }

  /**
   * Hash is 37 times the tag hash plus the payload hash.
   */
  public int hashCode()
  {
    return tag.hashCode()*37 + val.hashCode();
  }
}
