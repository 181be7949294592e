/*
 * Value whose printing, object type and object all delegate to the value returned by the
 * subclass's `deRef()`. Printing writes that value followed by `name`.
 */
package obol.lang;

public abstract class PseudoFun extends Value 
{
    String name;
   
    public PseudoFun(String name) { this.name = name; }

    public void doPrint(PrintStream p)
    {
      this.deRef().doPrint(p);
      p.print(name);
    }
 
   public Class  getObjectType()  { return this.deRef().getObjectType(); }
   public Object getObject()      { return this.deRef().getObject();     }	     

   public abstract Value deRef();
   
}
