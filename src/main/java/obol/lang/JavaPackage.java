/*
 * Resolves dotted names to Java classes or packages lazily. Selecting a field on a package-like
 * node builds and caches a child whose name appends the field. When a name loads as a class, the
 * node wraps it as a JavaObject and forwards field selection and method calls to it. Selecting or
 * calling new builds an instance, or a JavaProxy when the class is an interface. CLASSPATH with
 * URL strings installs a URLClassLoader for children created afterwards.
 */
package obol.lang;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/***   A "reified Java class" looks like a package containing only
       the class we are reifying. It can also look like a package
       containing reified Java classes.
 ***/

public class JavaPackage extends Value
{ public static final String VERSION = "$Id:JavaPackage.java 4 2006-03-30 15:13:42Z jsmith $";

  /**
   * A node that loaded as a class reports that class's type.
   */
  public Value calcTYPE() { return cls==null ? ConstructorValue.newConst("`javapackage") : cls.getTYPE(); }

  final String name;
  JavaObject cls = null;
  /**
   * Caches children so that repeated selection returns the same node; it is used only by nodes
   * that are not classes.
   */
  Hashtable<String,Value> child = new Hashtable<String,Value>();

  /**
   * Only affects printing. It is set when the name fails to load as a class and the runtime
   * already knows a package by that name.
   */
  boolean exists = false;
  URLClassLoader loader;

  public void doPrint(PrintStream out){ out.print(this.name+(exists?" -- package" : "")); }

  /**
   * The name is resolved by the system class loader, or by the loader of the package it was
   * selected from. A name that fails to load is treated as a package.
   */
  public JavaPackage(final String name){ this(name, null); }

  JavaPackage(final String name, URLClassLoader loader){
    this.name  = name;
    this.loader = loader;
    try
    { ClassLoader ldr = loader==null?ClassLoader.getSystemClassLoader():loader;
      this.cls = new JavaObject(ldr.loadClass(name));
    }
    catch (ClassNotFoundException e)
    { this.exists = Package.getPackage(name)!=null;
    }
  }

  public Value doDot(String field)
  {
    if ( field=="new")
    {
      if (cls!=null)
      return
        new Function(name+".new"){
          { TYPE = null; }
          public Value calcTYPE() { return new ConstructionValue(ConstructorValue.newConst("`constructor"), JavaPackage.this.getTYPE()); }
          public void doPrint(PrintStream out){ out.print("constructor "+name+"(...)"); }
          public String getSignature(){ return "()"; }
          public Value doApply(final Env<String, Value> callsite, Tuple args)
          { return JavaPackage.this.doConstruct(args); }
        };
      else
      throw new ValueError(this, "is not a java class, so has no constructor .new", null);
    }

    // The root has an empty name and gets no leading dot, so "" then "java" then "util" gives
    // "java.util". A child keeps the loader current at its creation, so children cached before a
    // CLASSPATH call keep the earlier loader.
    if (cls==null)
    { Value v = child.get(field);
      if (v == null) {
          v = new JavaPackage(name+(name=="" ? "" : ".")+field, loader);
          child.put(field, v);
      }
      return v;
    }
    else
      return cls.doDot(field);
  }

  /**
   * cls must be non-null, and both callers check this; any failure becomes a ValueError.
   */
  public Value doConstruct(Tuple args)
  {  try
     { if (cls.isInterface())
         return cls.createProxy(args);
       else
         return cls.createNew(args);
     }
     catch (InvocationTargetException e)
     {  throw new ValueError(this, ""+e.getCause(), null);
     }
     catch (Exception e)
     {  throw new ValueError(this, ""+e, null);
     }
  }

  public Value doApplyMethod(String field, Tuple args)
  {  try
     { if ( field=="new")
       { if (cls!=null)
           return doConstruct(args);
         else
           throw new ValueError(this, "is not a java class, so has no constructor .new", null);
       }
       // Each argument must wrap a URL string. The new loader replaces any earlier one rather than
       // adding to it, and the loader's URLs are returned.
       if (field == "CLASSPATH" && args.len() > 0)
       { final URL[] path = new URL[(int)args.len()];
         for (int i=0; i<args.len();  i++)
             path[i] = new URL((String)args.get(i).getObject());
         loader = URLClassLoader.newInstance(path);
         return JavaObject.toValues(loader.getURLs());
       }
       // With no arguments this reports the current path, or the empty tuple when none is set.
       if (field == "CLASSPATH" && args.len() == 0)
       { return loader==null ? Tuple.EMPTY : JavaObject.toValues(loader.getURLs());
       }
       else
       if (cls==null)
         throw new ValueError(this, "cannot ."+field+" (because it isn't a class)", null);
       else
         return cls.doApplyMethod(field, args);
     }
     catch (Exception e)
     {  throw new ValueError(this, ""+e, null);
     }
   }

}
