/*
 * Wraps a Java object, or a bare Java class when obj is null, so the interpreter can read its
 * fields, call its methods and construct instances by reflection. Interpreter arguments are
 * unpacked through getObject and getObjectType into parallel object and class arrays. findMethod
 * and findConstructor try an exact signature first and then scan public members with
 * widening-aware matching. Results come back through toValue, which maps boxed numbers, strings,
 * booleans and arrays onto interpreter values. JavaProxy goes the other way, presenting a Record
 * as a Java interface, and JavaSubObject layers a Record over a JavaObject so that record entries
 * override it.
 */
package obol.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/***  A JavaObject is a run-time proxy for a "reified" (Java) object that
      responds to a selection as if it is being selected in an obol record.
      Methods invoked upon it are invoked in the Java sense upon the object
      that it reifies. Likewise, selection of a "field" of at reified object
      implements Java's "field access" abstraction.
<p>
      JavaObjects are immutable, and responsible for just a single Java object.
 ***/

public class JavaObject extends Value
{ static public final String VERSION = "$Id:JavaObject.java 4 2006-03-30 15:13:42Z jsmith $";

  /**
   * The constructor name tells an instance from a class or interface wrapper; for example,
   * JavaObject(Runnable.class) gives `javainterface applied to "java.lang.Runnable".
   */
  public Value calcTYPE()
  { String con = obj==null
                 ? cls.isInterface() ? "`javainterface" : "`javaclass"
                 : "`javaobject";
    return new ConstructionValue(ConstructorValue.newConst(con), new StringValue(cls.getName()));
  }
  
  public Object getObject(){ return obj; }
  public Class  getObjectType(){ return cls; }

  static public boolean debugging = false;

  /**
   * When null, this wraps the class cls itself, so only static fields and methods can be reached.
   */
  Object obj;
  /**
   * The class used for every reflective lookup; with the asObject constructor it can differ from
   * obj's runtime class.
   */
  Class  cls;
  protected JavaObject()
  { super();
  }
  /**
   * obj must be non-null, since its runtime class is taken here.
   */
  public JavaObject(Object obj)
  { this.obj = obj;
    this.cls = obj.getClass();
  }

  static Class OBJECT = Object.class;
  static Class STRING = String.class;

  /**
   * With asObject true, lookups and argument matching see only Object's members and type; for
   * example, a wrapped String then exposes toString but not length.
   */
  public JavaObject(boolean asObject, Object obj)
  {  this.obj = obj;
     this.cls = asObject ? OBJECT : obj.getClass();
  }


  public JavaObject(Class cls)
  { this.obj = null;
    this.cls = cls;
  }

  /**
   * Only fields declared directly by cls are found, not inherited ones. For a class wrapper obj is
   * null, so reading an instance field throws and comes back as an error value. When no field
   * matches, a member class of that name is returned as a JavaPackage instead.
   */
  public Value doDot(String field)
  { try
    { Field f = cls.getDeclaredField(field);
      f.setAccessible(true);
      return toValue(f.get(obj));
    }
    catch (NoSuchFieldException e)
    { Class local = findDeclaredClass(field);
      if (local==null)
         return Value.Error(this, "No such field: "+e.getMessage(), null);
      else
        return new JavaPackage(local.getName());
    }
    catch (Exception e)
    {   return Value.Error(this, e+"", null);
    }
  }

  public void doPrint(PrintStream out){ out.print(this.toString()); }

  /**
   * The full name is built as outer name plus "$" plus name, so only classes nested directly in
   * cls match; for example, java.util.Map with "Entry" looks for "java.util.Map$Entry".
   */
  public Class findDeclaredClass(String name)
  { Class[] classes = this.cls.getClasses();
    name = cls.getName()+"$"+name;
    for (int i=0; i<classes.length; i++)
    {  if (classes[i].getName().equals(name)) return classes[i];
    }
    return null;
  }

  /**
   * Converts by runtime class, so boxed numbers are recognised here; null gives nothing.
   */
  public static Value toValue(Object obj){ return obj == null ? Value.NOTHING : toValue(obj.getClass(), obj); }

  /**
   * theType picks the conversion and is usually a declared return type. Float and double both
   * become DoubleValue, and int and long both become LongValue; byte, short and char fall through
   * to JavaObject. Only String is also recognised by runtime class, so a Double returned from a
   * method declared to return Object stays wrapped. Values and proxies built by JavaProxy are
   * unwrapped back to interpreter values.
   */
  public static Value toValue(Class theType, Object obj)
  { if (debugging) System.err.println("return "+obj+": "+theType);
    if (obj == null) return Value.NOTHING;
    if (theType == Double.TYPE || theType == Double.class) return new DoubleValue(((Double)obj).doubleValue());
    if (theType == Float.TYPE || theType == Float.class) return new DoubleValue(((Float)obj).doubleValue());
    if (theType == Long.TYPE || theType== Long.class) return new LongValue(((Long)obj).longValue());
    if (theType == Integer.TYPE || theType == Integer.class )
       return new LongValue(((Integer)obj).longValue());
    if (theType == STRING|| obj.getClass()==STRING ) return new StringValue((String)obj);
    if (theType == Boolean.TYPE || theType == Boolean.class ) return Value.newBool(((Boolean)obj).booleanValue());
    if (theType.isArray() && obj instanceof Object[]) return new ArraySequence((Object[])obj);
    // A primitive array becomes a sequence over a boxed copy
    if (theType.isArray())
    { Object[] boxed = new Object[java.lang.reflect.Array.getLength(obj)];
      for (int i=0; i<boxed.length; i++) boxed[i] = java.lang.reflect.Array.get(obj, i);
      return new ArraySequence(boxed);
    }
    if (obj instanceof Value) return (Value)obj;
    if (obj instanceof ObolProxy) return ((ObolProxy)obj).__getObolProxy__();
    return new JavaObject(obj);
  }

  /**
   * A null array gives the empty tuple. Each element is converted by its runtime class, and a null
   * one gives nothing.
   */
  public static Tuple toValues(Object[] objs)
  { if (objs==null) return Tuple.EMPTY;
    Tuple values = new Tuple(objs.length);
    for (int i=0; i<objs.length; i++)
        values.addElement(toValue(objs[i]));
    return values;
  }

  /**
   * env is not used; the enumeration runs over the wrapped object.
   */
  public Enumeration<Value> enumeration(final Env<String,Value> env){ return makeEnumeration(obj); }

  /**
   * Elements are converted lazily by toValue as each one is taken. A Map enumerates only its keys,
   * and other Collections go through their iterator. Any other object raises a ValueError.
   */
  public Enumeration<Value> makeEnumeration(Object obj)
  { if (obj instanceof Enumeration)
    { final Enumeration it = (Enumeration)obj;
      return new Enumeration<Value>()
             { public boolean hasMoreElements(){ return it.hasMoreElements() ; }
               public Value nextElement(){ return JavaObject.toValue(it.nextElement()); }
               public String toString() {return obj.toString()+"Enumeration";}
             };
    }
    else if (obj instanceof Iterator)
    { final Iterator it = (Iterator)obj;
      return new Enumeration<Value>()
             { public boolean hasMoreElements(){ return it.hasNext() ; }
               public Value nextElement(){ return JavaObject.toValue(it.next()); }
               public String toString() {return obj.toString()+"Enumeration";}
             };
    }
    else if (obj instanceof java.util.Map)
       return makeEnumeration(((java.util.Map)obj).keySet().iterator());
    else if (obj instanceof Collection)
       return makeEnumeration(((Collection)obj).iterator());
    else
       throw new ValueError(this, " is neither an Enumeration nor an Iterator", null);
  }

  /**
   * Unlike toValues, an empty array also gives the empty tuple. Elements must be non-null, because
   * each one's runtime class is taken.
   */
  public static Sequence toSequence(Object[] objs)
  { if (objs==null || objs.length==0) return Tuple.EMPTY;
    Value[] values = new Value[objs.length];
    for (int i=0; i<objs.length; i++)
        values[i]=toValue(objs[i].getClass(), objs[i]);
    return new Tuple.List(false, values);
  }

  public String toString(){ return obj==null ? this.cls.toString() : obj.toString(); }

  /**
   * callerthis is ignored, so a super call is a plain Java call on the wrapped object.
   */
  public final Value doApplySuperMethod(Value callerthis, String field, Tuple args){ return doApplyMethod(field,args); }

  /**
   * The first argument must be a Record. Proxy creation needs cls to be an interface, and
   * JavaPackage calls this only in that case.
   */
  public Value createProxy(Tuple args)
  { return new JavaProxy( this.cls, (Record)args.elementAt(0) );
  }

  public boolean isInterface()
  { return this.cls.isInterface();
  }

  /**
   * A single tuple argument is unpacked, so new((a,b)) and new(a,b) both reach a two-argument
   * constructor. Each argument's getObjectType serves as its static type for matching. The result
   * is converted with cls as its declared type.
   */
  public Value createNew(Tuple args)
  throws
     InstantiationException, IllegalAccessException, InvocationTargetException
  { if (args.size()==1 && args.firstElement() instanceof Tuple) args = (Tuple)args.firstElement();
    Object[] objects = new Object[args.size()];
    Class[]  classes = new Class[args.size()];
    for (int i=0; i<args.size(); i++)
    { Object o = args.elementAt(i).getObject();
      Class  c = args.elementAt(i).getObjectType();
      objects[i] = o;
      classes[i] = c;
    }
    return toValue(this.cls, findConstructor(classes).newInstance(objects));
  }

  /**
   * Overload choice depends on each argument's getObjectType. An exception thrown by the invoked
   * method is printed and rethrown as a fatal ValueError that carries its cause. Other reflection
   * failures, such as illegal arguments or access, are rethrown as nonfatal. For a class wrapper
   * obj is null, so only static methods can be invoked.
   */
  public Value doApplyMethod(String field, Tuple args)
  {
    Object[] objects = new Object[args.size()];
    Class[]  classes = new Class[args.size()];
    for (int i=0; i<args.size(); i++)
    { Object o = args.elementAt(i).getObject();
      Class  c = args.elementAt(i).getObjectType();
      objects[i] = o;
      classes[i] = c;
    }
    try
    { if (debugging) System.err.println(this+"."+field+"("+showTypes(classes)+")");
      java.lang.reflect.Method m = findMethod(field, classes);
      return toValue(m.getReturnType(), m.invoke(obj, objects));
    }
    catch (InvocationTargetException e)
    {  e.getCause().printStackTrace();
       throw new ValueError(this, ""+e.getCause(), null);
    }
    catch (Exception e)
    {  throw new ValueError(this, e+"", null).nonfatal();
    }
  }

   /**
    * Used in debug output and error messages; for example, {int, String} gives "int, class
    * java.lang.String".
    */
   public static String showTypes(Class[] classes)
   { StringBuffer b = new StringBuffer();
     for (int i=0; i<classes.length; i++)
     {  b.append(classes[i]);
        if (i+1 != classes.length) b.append(", ");
     }
     return b.toString();
   }

  /**
   * Tries an exact public match, inherited members included. It then takes the first public method
   * of that name whose parameters accept the argument types. Class.getMethods has no defined
   * order, so when several overloads fit, which one is picked is not defined.
   */
  public java.lang.reflect.Method findMethod(String name, Class[] types)
  { try
    { java.lang.reflect.Method m = this.cls.getMethod(name,types);
      m.setAccessible(true);
      return m;
    }
    catch (NoSuchMethodException e)
    {  if (debugging) System.err.println("MATCHING "+name+"("+showTypes(types)+")");
       java.lang.reflect.Method[] ms = this.cls.getMethods();
       for (int i = 0; i<ms.length; i++)
       { java.lang.reflect.Method m = ms[i];
         if (!(m.getName().equals(name))) continue;
         Class[] paramtypes = m.getParameterTypes();
         if (isAssignable(paramtypes, types))
         { if (debugging) System.err.println(name+"("+showTypes(paramtypes)+") FITS");
           m.setAccessible(true);
           return m;
         }
         else
         { if (debugging) System.err.println(name+"("+showTypes(paramtypes)+") FAILS");
         }
       }
       throw new ValueError(this, " has no method "+name+"("+showTypes(types)+")", null);
    }
  }

  /**
   * Uses the same exact-then-scan strategy as findMethod, over public constructors only.
   */
  public Constructor findConstructor(Class[] types)
  { try
    { Constructor c = this.cls.getConstructor(types);
      if (debugging) System.err.println(c);
      c.setAccessible(true);
      return c;
    }
    catch (NoSuchMethodException e)
    {  if (debugging) System.err.println("MATCHING "+this.cls+"("+showTypes(types)+")");
       Constructor[] ms = this.cls.getConstructors();
       for (int i = 0; i<ms.length; i++)
       { Constructor m = ms[i];
         Class[] paramtypes = m.getParameterTypes();
         if (isAssignable(paramtypes, types))
         { if (debugging) System.err.println(this.cls+"("+showTypes(paramtypes)+") FITS");
           m.setAccessible(true);
           return m;
         }
         else
         { if (debugging) System.err.println(this.cls+"("+showTypes(paramtypes)+") FAILS");
         }
       }
       throw new ValueError(this, " has no constructor "+this.cls+"("+showTypes(types)+")", null);
    }
  }

  /**
   * Arity must match exactly, so a varargs member matches only when its array is passed as a
   * single argument.
   */
  static boolean isAssignable(Class[] to, Class[] from)
  { if (to.length!=from.length) return false;
    for (int i=0; i<to.length; i++)
    { if (!isAssignableFrom(to[i], from[i])) return false;
    }
    return true;
  }

  /**
   * Allows identity and Java's primitive widening conversions; for example, to=long from=int
   * passes, and to=int from=long fails. Everything else falls to Class.isAssignableFrom, which is
   * a subtype test for references and does no boxing, so to=int from=Integer.class fails.
   */
  static boolean isAssignableFrom(Class<?> to, Class<?> from){
    return to.isPrimitive() && from.isPrimitive() && 
            (to == from
               || (from == Byte.TYPE && (to == Short.TYPE || to == Integer.TYPE || to == Long.TYPE || to == Float.TYPE || to == Double.TYPE))
               || (from == Short.TYPE && (to == Integer.TYPE || to == Long.TYPE || to == Float.TYPE || to == Double.TYPE))
               || (from == Character.TYPE && (to == Integer.TYPE || to == Long.TYPE || to == Float.TYPE || to == Double.TYPE))
               || (from == Integer.TYPE && (to == Long.TYPE || to == Float.TYPE || to == Double.TYPE))
               || (from == Long.TYPE && (to == Float.TYPE || to == Double.TYPE))
               || (from == Float.TYPE && to == Double.TYPE)
           ) || to.isAssignableFrom(from);
  }
  /**
   * Compares the wrapped objects by reference. A class wrapper, with obj null, is identical only
   * to this same Value.
   */
  public Value identical(Value other)
  { if (this==other) return BoolValue.TRUE;
    if (this.obj==null) return BoolValue.FALSE;
    if (this.obj==other.getObject()) return BoolValue.TRUE;
    return BoolValue.FALSE;
  }

 /***  A JavaProxy provides the Java-specific perspective of an Obol object
       that is to be treated as an object obeying an interface.
  ***/

  public static class JavaProxy extends Value
  { public Value calcTYPE() { return new ConstructionValue(ConstructorValue.newConst("`javaproxy"), new StringValue(cls.getName())); }
    public Object getObject()   { return proxy; } // We must *NOT* expose the record itself
    public Class  getObjectType() { return cls; }

    /**
     * The interface the proxy implements.
     */
    final Class  cls;
    /**
     * The backing record that every call is routed to.
     */
    final Record   obj;
    /**
     * The Java object handed out in place of the record.
     */
    final Object proxy;

    public JavaProxy(Class cls, Record object)
    { this.obj   = object;
      this.cls   = cls;
      // The proxy also implements ObolProxy so that toValue can recover this JavaProxy. It is
      // defined in Obol's class loader, so cls must be visible from that loader.
      this.proxy = Proxy.newProxyInstance(Obol.class.getClassLoader(), new Class[]{cls,ObolProxy.class}, handler);
    }

    public Value doApplyMethod(String field, Tuple args){ return obj.doApplyMethod(field,args); }    

    public Value doDot(String field){ return obj.doDot(field); }

    public void doPrint(PrintStream out){ obj.doPrint(out); }

    /**
     * Extends the record and wraps the result in a fresh proxy for the same interface.
     */
    public Value cat(Value other){ return new JavaProxy(this.cls, (Record)obj.cat(other)); }

    /**
     * A record entry named like the called method wins, even over hashCode, equals and toString.
     * Otherwise the Object methods are handled next, and after them an invoke_ entry receives the
     * method name and the converted arguments. Results go back through getObject, so they must fit
     * the interface's return type. hashCode uses the handler's identity hash, which stays fixed
     * for each JavaProxy.
     */
    final InvocationHandler handler = new InvocationHandler ()
    { public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
         throws Throwable
      { String name = method.getName();
        if (obj.rec.find(name)!=null) return obj.doApplyMethod(name,JavaObject.toValues(args)).getObject();
        if (name == "hashCode") return new Integer(this.hashCode());
        if (name == "equals") return obj.equivalent(JavaObject.toValue(args[0])).getObject();
        if (name == "toString") return obj.toString();
        if (name == "__getObolProxy__") return JavaProxy.this;
        if (obj.rec.find("invoke_")!=null)
        { Tuple obolargs = new Tuple(new StringValue(name), JavaObject.toValues(args));
          return obj.doApplyMethod("invoke_", obolargs).getObject();
        }
        else
          throw new ValueError(JavaProxy.this, "has no proxy method "+name, null);
      }
    };
  }

  /**
   * Combining with a record yields a JavaSubObject; other must be a Record.
   */
  public  Value cat(Value other){ return new JavaSubObject(this, (Record)other); }

  /**
   * Shares obj and cls with sup, so inherited reflective calls still reach the same Java object.
   */
  public static class JavaSubObject extends JavaObject
  { JavaObject sup; Record sub;

    /**
     * A _show entry is applied with this subobject as self; otherwise the output is sup's text
     * followed by "with" and the record.
     */
    public String toString()
    { Value show = sub.rec.find("_show");
      if (show==null)
         return sup.toString()+" with "+sub.rec.toString();
      else
         return show.deRef().applyAsMethod(this, sub.rec, Tuple.EMPTY).toString();
    }

    /**
     * Without _print this prints toString, which itself honours _show.
     */
    public void doPrint(PrintStream out)
    { Value print = sub.rec.find("_print");
      if (print==null)
         super.doPrint(out);
      else
         print.deRef().applyAsMethod(this, sub.rec, Tuple.EMPTY).doPrint(out);
    }

    public JavaSubObject(JavaObject sup, Record sub)
    { this.sup = sup;
      this.sub = sub;
      this.obj = sup.obj;
      this.cls = sup.cls;
    }
    /**
     * Without a _type entry, the type pairs the list of the record's field names with the wrapped
     * object's type.
     */
    public Value calcTYPE() 
    { Value type = sub.rec.find("_type");
      if (type==null)
        {  Vector<Value> fields = new Vector<Value>();
           for (Iterator<String> ks = sub.dom().iterator(); ks.hasNext();)
           { String k = ks.next(); 
             fields.add(new StringValue(k));
           }
           return new ConstructionValue(ConstructorValue.newConst("`javasubobject"), new Tuple(new Tuple(fields).asList(), sup.getTYPE()));
        }
      else
         return type.deRef().applyAsMethod(this, sub.rec, Tuple.EMPTY);
    }

    /**
     * Record methods run with this subobject as self, so they see the record's other entries as
     * well as the Java object.
     */
    public final Value doApplyMethod(String field, Tuple args)
    { Value f = sub.rec.find(field);
      if (f==null) 
        return sup.doApplyMethod(field,args);
      else
        return f.deRef().applyAsMethod(this,sub.rec,args);
    }
    public final Env<String,Value> getRecordEnv(){ return sub.rec; }
    /**
     * A record entry is returned as found, without deRef.
     */
    public Value doDot(String field)
    { Value v = sub.rec.find(field);
      if (v==null) v = sup.doDot(field);
      return v;
    }
  }

  /**
   * Lets toValue turn a Java proxy back into the JavaProxy that made it.
   */
  public interface ObolProxy
  { public Value __getObolProxy__();
  }
}
