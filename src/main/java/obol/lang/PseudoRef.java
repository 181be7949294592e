/*
 * Abstract PseudoFun that passes its name to the superclass and again delegates `getObjectType`
 * and `getObject` to `deRef()`.
 */
package obol.lang;

public abstract class PseudoRef extends PseudoFun
{
    String name;
   
    public PseudoRef(String name) { super(name); }

   public Class  getObjectType()  { return this.deRef().getObjectType(); }
   public Object getObject()      { return this.deRef().getObject();     }	     

   public abstract Value deRef();
   
}
