/*
 * Builds and runs the interpreter for the Obol language. The constructor fills a global
 * environment and three module environments with constants, built-in functions and settings
 * objects, and the settings objects read and write static flags of this class. doFile reads,
 * parses, evaluates and prints expressions one at a time, either from a file or from standard
 * input. Relative file names are resolved against the directory of the file being loaded and then
 * against the search path, and a stack of directories tracks nested loads. main chooses console or
 * window mode, creates the single shared instance, freezes its global environment, runs scripts
 * named on the command line and then starts an interactive session. In window mode an evaluation
 * can run on its own thread, so that stop() can end it through the static interaction field.
 */
package obol.lang;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * The class holds one interpreter's environments and search state as instance fields. It also
 * hosts process-wide static state: the output streams, behaviour flags, the current interpreter
 * and the running evaluation thread, which the built-ins, main and stop() all share.
 */
public class Obol implements Externalizable
{
   public final static String VERSION = "$Id: Obol.java 14 2006-07-18 13:50:50Z devuser $";
   /**
    * Bound into the system module as system.CVSINFO after conversion by JavaObject.toValue, and
    * read nowhere else in this class.
    */
   private final String[] CVSINFO   = { "$Id: Obol.java 14 2006-07-18 13:50:50Z devuser $",
                                        "$Id:Expression.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:File.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:FreeVariables.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Interval.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:JavaObject.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:JavaPackage.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Lexer.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Mapping.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:OperationSemantics.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Parser.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:PipedObolInputStream.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:PipedObolOutputStream.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:PrintStream.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Rel.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:ReadStream.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Sequence.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:TreeFactory.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Tuple.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:Value.java 4 2006-03-30 15:13:42Z devuser $",
                                        "$Id:VirtualTerminal.java 4 2006-03-30 15:13:42Z devuser $"
                                      };

   /**
    * Neither externalization method reads or writes any field, so a serialized Obol holds no state
    * of its own. After deserialization readResolve substitutes the interpreter currently stored in
    * the static field obol.
    */
   public void readExternal(ObjectInput in)
   {
   }
   
   public void writeExternal(ObjectOutput out)
   {
   }

   /** A built-in read back belongs to the running interpreter */
   public Obol() { }
   /**
    * Returns whatever obol holds when an object is read back, so the result is null if no
    * interpreter has been created yet.
    */
   Object readResolve() { return obol; }

   /**
    * Stack of directories used to resolve relative file names. The constructor pushes "." as the
    * base, and doFile pushes the parent directory of each file it opens and pops it when that file
    * is done, so the top always belongs to the innermost file being loaded.
    */
   Stack<java.io.File> loadPath = new Stack<java.io.File>();
   /**
    * Modules keyed by the exact name string given to loadModule. Two different spellings of one
    * path are cached as separate modules, and unloadModule removes an entry so that the next load
    * reads the file again.
    */
   Hashtable<String, Value> loadCache;
  
   /**
    * Global environment that receives most built-ins. main and refresh freeze it right after
    * construction.
    */
   public HashEnv<String, Value> env;
   /**
    * Bound under the name "java" inside the system module, not in the global environment.
    */
   public HashEnv<String, Value> javamod;
   public HashEnv<String, Value> math;
   public HashEnv<String, Value> system;
   /**
    * Starts as the full command line. main replaces it through setArgs with the part that begins
    * at the script name, and the system.args setting converts it again on every read.
    */
   public String[] args;
   
   /**
    * These static streams are created by setupStaticStreams. They must exist before the
    * constructor runs, because the stdout and stderr bindings capture the objects present at that
    * moment.
    */
   public static PrintWriter out;
   public static PrintStream outStream;

   public static PrintWriter err;
   public static PrintStream errStream;

   /**
    * Populates every environment in a fixed order: modules first, then constants, built-in
    * functions, math, Java support, settings and path handling. The instance is constructed and
    * populated but not frozen here.
    */
   public Obol(final String[] args) throws Exception
   {
      // The working directory is the base of the load stack, so a relative name given at top level
      // is looked up there before OBOLPATH.
      loadPath.push(new java.io.File("."));
      loadCache = new Hashtable<String, Value>();

      // The global environment is a TopEnv, while the three modules use plain HashEnv instances.
      env = new TopEnv();

      javamod  = new HashEnv<String, Value>();
      math     = new HashEnv<String, Value>();
      system   = new HashEnv<String, Value>();

      this.args = args;
      // The Java helpers are reachable only as system.java, because javamod is added to the system
      // module and not to the global environment.
      val(system, "java",         new Module(javamod));
      val(env,    "math",         new Module(math));
      val(env,    "system",       new Module(system));
      // The global module wraps env itself, so the global environment contains a binding that
      // leads back to it.
      val(env,    "global",       new Module(env));

      val(env,    "true",         Value.TRUE);
      val(env,    "false",        Value.FALSE);
      // These bind the stream objects current at construction. Replacing outStream or errStream
      // later does not change these bindings; refresh reconstructs the interpreter after resetting
      // the streams, which rebinds them.
      val(env,    "stdout",       Obol.outStream);
      val(env,    "stderr",       Obol.errStream);
      // Wraps System.in as it is at construction. In window mode main has already replaced
      // System.in with the pipe fed by the terminal, so stdin reads typed input.
      val(env,    "stdin",        new ReadStream(new LineNumberReader(new InputStreamReader(System.in))));
      val(env,    "?",            UnknownValue.UNKNOWN);
      
      // On a cache miss the file is evaluated into a fresh KnotEnv whose parent is env, and the
      // module is built from module.getExtension(). Any exception is turned into a ValueError
      // carrying only its message.
      fun(env, "loadModule", "string->module", new Value.S2V()
                                            { public Value f(String name)
                                              {  Value v = loadCache.get(name);
                                                 // A cache hit returns the same Module object, so
                                                 // loading a name twice does not run the file's
                                                 // top-level code again.
                                                 if (v==null)
                                                 {  try
                                                    { KnotEnv<String, Value> module = new KnotEnv<String, Value>(env);
                                                      doFile(name, module);
                                                      v = new Module(module.getExtension());
                                                      // The module is cached only after doFile returns
                                                      // normally. A load that fails leaves no entry, and
                                                      // the next call tries the file again.
                                                      loadCache.put(name, v);
                                                    }
                                                    catch (Exception e)
                                                    { throw new ValueError(null,e.getMessage(), null);
                                                    }
                                                 }
                                                 return v;
                                              }
                                            }
         );

      // Unlike loadModule, the file is evaluated straight into the global environment and nothing
      // is cached, so every call runs the file again. The call returns NULL.
      fun(env, "loadFile", "string->{}", new Value.S2V()
                                            { public Value f(String name)
                                              {  try
                                                 { doFile(name, env);
                                                 }
                                                 catch (Exception e)
                                                 { throw new ValueError(null,e.getMessage(), null);
                                                 }
                                                 return Value.NULL;
                                              }
                                            }
         );
       
      // Chooses the error from the arguments. A single string raises a ValueError with that text,
      // a single value of another type raises a "thrown" ObolError carrying that value, and no
      // arguments or several raise a "thrown" ObolError carrying the whole tuple. For example,
      // throw("x") gives a ValueError, while throw(1,2) carries the tuple (1,2). Each case is
      // marked nonfatal before it is thrown.
      fun(env, "throw", "val->", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.len()==1 && args.get(0L) instanceof StringValue) throw new ValueError(null, ((StringValue)args.get(0L)).val, null).nonfatal(); else if (args.len()==1) throw new ObolError("thrown",ConstructorValue.thrown, args.get(0L)).nonfatal(); else throw new ObolError("thrown",ConstructorValue.thrown, args).nonfatal(); } });
      // newArray(n, f) checks for exactly two arguments and takes the length from the first
      // argument through asSubscript. With f = 0, newArray(3, 0) gives [0,0,0] without any call,
      // because a primitive value is stored in every slot. With a function f, the result is [f(0),
      // f(1), f(2)]. The result is always marked writeable.
      fun(env, "newArray",  "(int, (val|int->val))->array", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                             Value f = args.elementAt(1).deRef();
                                                                                                             int n = args.elementAt(0).asSubscript(f);
                                                                                                             // This test picks the constant case: a
                                                                                                             // PrimitiveValue is copied into each slot and never
                                                                                                             // applied.
                                                                                                             boolean konst = f instanceof PrimitiveValue;
                                                                                                             Tuple res = new Tuple(n);
                                                                                                             // One argument tuple is allocated for the whole
                                                                                                             // loop, and its first slot is overwritten with each
                                                                                                             // index before the call. The same reuse pattern is
                                                                                                             // found in the other table and array builders below.
                                                                                                             Tuple arg = new Tuple(Value.NULL);
                                                                                                             for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(konst? f : f.doApply(env, arg).deRef()); }
                                                                                                             res.writeable = true;
                                                                                                             return res.asList();
                                                                                                           }
                                               }
         );

      // Uses two passes. The first pass calls the predicate once per element in order, records the
      // hits in sat and counts them, so the result tuple can be sized exactly; the second pass
      // copies the marked elements. For example, [1,2,3,4] with an even test gives sat = F,T,F,T,
      // count = 2 and the result [2,4].
      fun(env, "filter", "(val->bool, seq)->seq", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                     // Casts without checking, so a second argument that
                                                                                                     // is not a Sequence raises ClassCastException out of
                                                                                                     // this call.
                                                                                                     Sequence s = (Sequence)args.elementAt(1).deRef();
                                                                                                     Value p = args.elementAt(0).deRef();
                                                                                                     int n = (int)s.len(), count=0;
                                                                                                     boolean[] sat = new boolean[n];
                                                                                                     Tuple arg = new Tuple(Value.NULL);
                                                                                                     // An element is kept only when the predicate returns
                                                                                                     // the Value.TRUE object itself. Any other result,
                                                                                                     // including a value of another type, rejects the
                                                                                                     // element.
                                                                                                     for (int i=0; i<n; i++) { arg.setFirst(s.get(i)); if (Value.TRUE==p.doApply(env, arg).deRef()) { sat[i] = true; ++count; } }
                                                                                                     Tuple res = new Tuple(count);
                                                                                                     for (int i=0; i<n; i++) if (sat[i]) res.addElement(s.get(i));
                                                                                                     // The result's writeability is copied from the input
                                                                                                     // sequence.
                                                                                                     res.writeable = s instanceof Sequence && s.writeable;
                                                                                                     return res.asList();
                                                                                               }
         }
      );
         
      // Applies f once to each element in order and builds a result of the same length. The result
      // is writeable only when the input sequence is.
      fun(env, "map", "(val->val, seq)->seq", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                Sequence s = (Sequence)args.elementAt(1).deRef();
                                                                                                Value f = args.elementAt(0).deRef();
                                                                                                int n = (int)s.len();
                                                                                                Tuple arg = new Tuple(Value.NULL);
                                                                                                Tuple res = new Tuple(n);
                                                                                                for (int i=0; i<n; i++) { arg.setFirst(s.get(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                res.writeable = s.writeable;
                                                                                                return res.asList();
                                                                                          }
         }
      );

      // Takes the length from f.hash(), converted through asSubscript, and then applies f to each
      // index below that length. The results are collected into a writeable list.
      fun(env, "newArrayOf",  "seq->array", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=1) return Error(" applied to "+showArgs(args), null);
                                                                                                 Value f = args.elementAt(0).deRef();
                                                                                                 int n = f.hash().asSubscript(f);
                                                                                                 Tuple res = new Tuple(n);
                                                                                                 Tuple arg = new Tuple(Value.NULL);
                                                                                                 for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                 res.writeable = true;
                                                                                                 return res.asList();
                                                                                               }
         }
      );
     
      // Differs from newArray in three ways: f is not dereferenced, there is no constant shortcut
      // so f is applied to every index, and writeable is left as a new Tuple has it.
      fun(env, "newTable",  "(int, int->val)->seq", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                       Value f = args.elementAt(1);
                                                                                                       int n = args.elementAt(0).asSubscript(f);
                                                                                                       Tuple res = new Tuple(n);
                                                                                                       Tuple arg = new Tuple(Value.NULL);
                                                                                                       for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                       return res.asList();
                                                                                                     }
         }
      );
     
      // Builds the elements the same way as newTable but returns the Tuple itself instead of
      // converting it with asList.
      fun(env, "newTuple",  "(int, int->val)->seq", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                        Value f = args.elementAt(1);
                                                                                                        int n = args.elementAt(0).asSubscript(f);
                                                                                                        Tuple res = new Tuple(n);
                                                                                                        Tuple arg = new Tuple(Value.NULL);
                                                                                                        for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                        return res;
                                                                                                     }
         }
      );
     
      // Builds the elements the same way as newArrayOf, with the length from f.hash(), but does
      // not set writeable.
      fun(env, "newTableOf",  "seq->seq", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=1) return Error(" applied to "+showArgs(args), null);
                                                                                                    Value f = args.elementAt(0).deRef();
                                                                                                    int n = f.hash().asSubscript(f);
                                                                                                    Tuple res = new Tuple(n);
                                                                                                    Tuple arg = new Tuple(Value.NULL);
                                                                                                    for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                    return res.asList();
                                                                                                  }
         }
      );
     
      // Builds the elements the same way as newTableOf but returns the Tuple itself rather than a
      // list.
      fun(env, "newTupleOf",   "seq->tuple", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=1) return Error(" applied to "+showArgs(args), null);
                                                                                                     Value f = args.elementAt(0).deRef();
                                                                                                     int n = f.hash().asSubscript(f);
                                                                                                     Tuple res = new Tuple(n);
                                                                                                     Tuple arg = new Tuple(Value.NULL);
                                                                                                     for (int i=0; i<n; i++) { arg.setFirst(new LongValue(i)); res.addElement(f.doApply(env, arg).deRef()); }
                                                                                                     return res;
                                                                                                   }
         }
      );

      // Concatenates a sequence of sequences. The first pass adds up the part lengths to size the
      // result and notes whether any part is writeable, and the second pass copies the elements.
      // For example, [[1,2],[3]] gives n = 3 and the result [1,2,3]. Each element is cast to
      // Sequence, so a non-sequence element raises ClassCastException.
      fun(env, "cat", "seq->seq", new Value.VS2V() {  public Value vs2v(Tuple args) { if (args.size()!=1) return Error(" applied to "+showArgs(args), null);
                                                                                      Sequence s = (Sequence)args.elementAt(0).deRef();
                                                                                      long n=0;
                                                                                      boolean writeable = false;
                                                                                      for (int i=0; i<s.len(); i++) { Sequence c = (Sequence)s.get(i); n+=c.len(); writeable |= c.writeable; }
                                                                                      Tuple res = new Tuple((int)n);
                                                                                      for (int i=0; i<s.len(); i++) { Sequence c = (Sequence)s.get(i); for (int j=0; j<c.len(); j++) res.addElement(c.get(j)); }
                                                                                      // The result is writeable if at least one part was
                                                                                      // writeable.
                                                                                      res.writeable = writeable;
                                                                                      return res.asList();
                                                                                  }
         }
      );

      // Merges each argument, in argument order, into a fresh Mapping(true) through Mapping.aug.
      // With no arguments the result is an empty dictionary. The result is always marked
      // writeable, and each argument must be a Mapping or the cast fails.
      fun(env, "newDict", "(map, ...)->dict", new Value.VS2V() {  public Value vs2v(Tuple args) {   Mapping result = new Mapping(true);
                                                                                                    int n = (int)args.len();
                                                                                                    for (int i=0; i<n; i++) Mapping.aug(result, (Mapping)args.get(i));
                                                                                                    result.writeable = true;
                                                                                                    return result;
                                                                                                 }
         }
      );

      // Does the same merge into a Mapping(false) and does not set writeable, which is how isDict
      // later tells the two kinds apart.
      fun(env, "newMap", "(map, ...)->map", new Value.VS2V() {  public Value vs2v(Tuple args) {   Mapping result = new Mapping(false);
                                                                                                 int n = (int)args.len();
                                                                                                 for (int i=0; i<n; i++) Mapping.aug(result, (Mapping)args.get(i));
                                                                                                 return result;
                                                                                              }
         }
      );
      
      // Passes both arguments to Equivalence.decide without dereferencing them, and maps the
      // boolean result to the TRUE or FALSE singleton.
      fun(env, "equivalent",  "(val,val)->bool", new Value.VS2V() { public Value vs2v(Tuple args) { if (args.size()!=2) return Error(" applied to "+showArgs(args), null);
                                                                                                    Value l = args.elementAt(0);
                                                                                                    Value r = args.elementAt(1);

                                                                                                    return Equivalence.decide(l,r)? TRUE : FALSE;
                                                                                                  }
         }
      );

      // Sets formatting to true for the duration of the print and to false afterwards, whatever
      // value it held before. The whole argument tuple is passed in one call.
      fun(env, "println", "(val, ...)->()", new Value.VS2V() { public Value vs2v(Tuple args) { Obol.outStream.formatting=true; Obol.outStream.println(args); Obol.outStream.formatting=false; return Value.NULL; } });
      // Same as println without the newline, and it flushes so that partial lines show at once.
      fun(env, "print",   "(val, ...)->()", new Value.VS2V() { public Value vs2v(Tuple args) { Obol.outStream.formatting=true; Obol.outStream.print(args); Obol.outStream.flush(); Obol.outStream.formatting=false; return Value.NULL; } });

      // Casts the argument to Tuple and joins the toFormatString form of each element. For
      // example, ('a', "bc") gives "abc".
      fun(env, "string", "seq(string|char)->string", new Value.V2V() { public Value v2v(Value v)
                                                                              { Tuple args = (Tuple)v;
                                                                                StringBuffer b = new StringBuffer();
                                                                                for (int i=0; i<args.len; i++) b.append(args.get(i).toFormatString());
                                                                                return new StringValue(b.toString());
                                                                              }
         }
      );
    
      // Exposes the Java hashCode of the value as an integer value.
      fun(env, "hashCode",           "val->int",      new Value.V2V() { public Value v2v(Value v) { return new LongValue(v.hashCode()); } });
      // Each of these type tests is a Java instanceof check on the runtime class of the value,
      // returning the TRUE or FALSE singleton.
      fun(env, "isNull",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof NullValue            ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isCon",              "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof ConstructorValue    ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isConstruction",     "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof ConstructionValue   ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isInt",              "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof LongValue           ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isReal",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof DoubleValue         ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isNum",              "val->bool",     new Value.V2V() { public Value v2v(Value v) { return (v instanceof DoubleValue || v instanceof LongValue)           ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isSeq",              "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof Sequence             ? Value.TRUE : Value.FALSE; } } );
      // An array is a Sequence whose writeable flag is set, so a read-only sequence answers false
      // here and true from isSeq.
      fun(env, "isArray",            "val->bool",     new Value.V2V() { public Value v2v(Value v) { return (v instanceof Sequence) && ((Sequence)v).writeable   ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isMap",              "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof Mapping              ? Value.TRUE : Value.FALSE; } } );
      // A dictionary is a writeable Mapping, as built by newDict.
      fun(env, "isDict",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return (v instanceof Mapping) && ((Mapping)v).writeable     ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isProc",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof Function             ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isChar",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof CharacterValue      ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isString",           "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof StringValue         ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isBool",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof BoolValue           ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isPrintStream",      "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof PrintStream         ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isReadStream",       "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof ReadStream          ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isRange",            "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof Interval             ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isModule",           "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof Module               ? Value.TRUE : Value.FALSE; } } );
      fun(env, "isFile",             "val->bool",     new Value.V2V() { public Value v2v(Value v) { return v instanceof File                 ? Value.TRUE : Value.FALSE; } } );

      // Returns TRUE only when the first argument is a Record and every later argument names a
      // field that r.rec can find. With no field names, any Record gives TRUE.
      fun(env, "isRecord", "(val, string, ...)->bool",
                                                new Value.VS2V() { public Value vs2v(Tuple args)
                                                                   { try
                                                                     { Value v = args.firstElement();
                                                                       if ( !(v instanceof Record))
                                                                         return Value.FALSE;
                                                                         Record r = (Record)v;
                                                                         Iterator<Value> arg = args.iterator(1);
                                                                         while (arg.hasNext())
                                                                         { StringValue f = (StringValue)arg.next(); // must be a list of field names
                                                                           if (r.rec.find(f.val)==null)
                                                                             return Value.FALSE;
                                                                         }
                                                                         return Value.TRUE;
                                                                       } catch (Exception e) { return Error(" applied to "+showArgs(args)); }
                                                                   }
                                               }
       );
   
      // Writes one value with Java serialization to the path given as the second argument.
      // try-with-resources closes both streams on every exit, and any failure, such as a value
      // that cannot be serialized, becomes a ValueError carrying the exception's toString text.
      fun(system, "pickle", "(val, string)->{}",
                                                new Value.VS2V() { public Value vs2v(Tuple args)
                                                                   { Value v = args.get(0L);
                                                                     Value name = args.get(1L);
                                                                     if ( ! (name instanceof StringValue) )
                                                                       throw new ValueError(null,"writeObject -- second parameter should be a path",name);
                                                                       try (FileOutputStream fos = new FileOutputStream(((StringValue)name).val);
                                                                            ObjectOutputStream oos = new ObjectOutputStream(fos))
                                                                       { oos.writeObject(v);
                                                                         return Value.TRUE;
                                                                       } catch (Exception e) { throw new ValueError(null,e.toString(),null); }
                                                                   }
                                               }
       );
       
       // Reads one serialized object from the path and casts it to Value. A missing file, a bad
       // stream or an object that is not a Value becomes a ValueError.
       fun(system, "unpickle", "string->val",
                                                new Value.VS2V() { public Value vs2v(Tuple args)
                                                                   { Value name = args.get(0L);
                                                                     if ( ! (name instanceof StringValue) )
                                                                       throw new ValueError(null,"readObject -- parameter should be a path",name);
                                                                       // Names are compared by reference, so every string read back is interned
                                                                       try (FileInputStream fos = new FileInputStream(((StringValue)name).val);
                                                                            ObjectInputStream os = new ObjectInputStream(fos)
                                                                            { { enableResolveObject(true); }
                                                                              // enableResolveObject is called from the anonymous
                                                                              // subclass's instance initializer, which runs after
                                                                              // the ObjectInputStream constructor has read the
                                                                              // stream header. Every object read afterwards
                                                                              // therefore passes through resolveObject.
                                                                              protected Object resolveObject(Object o) { return o instanceof String ? ((String) o).intern() : o; }
                                                                            })
                                                                       { return (Value) os.readObject();
                                                                       } catch (Exception e) { throw new ValueError(null,e.toString(),null); }
                                                                   }
                                               }
       );
       
       // type gives the value's type name as a string, and TYPE gives whatever value getTYPE
       // returns.
       fun(env, "type",           "val->string", new Value.V2V() { public Value v2v(Value v) { return new StringValue(v.getType()); } });
       fun(env, "TYPE",           "val->const",  new Value.V2V() { public Value v2v(Value v) { return v.getTYPE(); } });

       // A single Hashtable is created per call and handed to doClone, which records the values
       // already copied during that call. A single argument is cloned on its own; zero or several
       // arguments are cloned as one tuple.
       fun(env, "clone",     "val->val", new Value.VS2V() { public Value vs2v(Tuple args)
                                                            { Hashtable<Value,Value> cloned = new Hashtable<Value, Value>();
                                                              return args.len()==1? args.get(0L).doClone(cloned)
                                                                                  : args.doClone(cloned);
                                                            }
                                       }              );

       // Any exception thrown while creating the File becomes a ValueError carrying its message.
       fun(env, "newFile", "string->file", new Value.S2V() {
                                                              public Value f(String name)
                                                              { try { return new File(name); } catch (Exception e) { throw new ValueError(null,e.getMessage(), null); }
                                                              }
                                                        }
       );

       val(math, "pi",         new DoubleValue(Math.PI));
       val(math, "e",          new DoubleValue(Math.E));
       val(math, "maxreal",    new DoubleValue(Double.MAX_VALUE));
       // Double.MIN_VALUE is the smallest positive double, not the most negative one; the most
       // negative finite real is the negative of maxreal.
       val(math, "minreal",    new DoubleValue(Double.MIN_VALUE));
       val(math, "maxint",     new LongValue(Long.MAX_VALUE));
       val(math, "minint",     new LongValue(Long.MIN_VALUE));
       val(math, "infinity",   new DoubleValue(Double.POSITIVE_INFINITY));
       val(math, "neginfinity",new DoubleValue(Double.NEGATIVE_INFINITY));
       // NaN compares unequal to everything, including itself; math.finite below treats it as not
       // finite.
       val(math, "notanumber", new DoubleValue(Double.NaN));

       // Each wrapper adapts a Java function from double to double. The conversion of argument and
       // result to interpreter values happens in Value.D2D.
       fun(math, "abs",       "real->real",        new Value.D2D(){ public double f(double d){ return Math.abs(d); } });
       fun(math, "sin",       "real->real",        new Value.D2D(){ public double f(double d){ return Math.sin(d); } });
       fun(math, "cos",       "real->real",        new Value.D2D(){ public double f(double d){ return Math.cos(d); } });
       fun(math, "tan",       "real->real",        new Value.D2D(){ public double f(double d){ return Math.tan(d); } });
       fun(math, "sqrt",      "real->real",        new Value.D2D(){ public double f(double d){ return Math.sqrt(d); } });
       fun(math, "log",       "real->real",        new Value.D2D(){ public double f(double d){ return Math.log(d); } });
       fun(math, "floor",     "real->real",        new Value.D2D(){ public double f(double d){ return Math.floor(d); } });
       // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
       fun(math, "round",     "real->int",         new Value.D2L(){ public long f(double d){ return Math.round(d); } });

       // The Java cast truncates toward zero, so -2.7 gives -2 where floor gives -3.0. NaN gives
       // 0, and values beyond the long range clamp to maxint or minint.
       fun(math, "int",       "real->int",         new Value.D2L(){ public long f(double d){ return (long)d; } });
       fun(math, "real",      "int->real",         new Value.L2D(){ public double f(long d){ return d; } });

       fun(math, "atan",      "(r:real)->real",        new Value.D2D()
                                                     { public double f(double d)
                                                       { return Math.atan(d);
                                                       }
                                                     }
         );

       // Both arguments are cast straight to DoubleValue, so passing an integer raises
       // ClassCastException. The argument order is that of Math.atan2, y first and then x.
       fun(math, "atan2",      "(real, real)->real",   new Value.VS2V()
                                                     { public Value vs2v(Tuple args)
                                                       { return new DoubleValue(Math.atan2(((DoubleValue)args.elementAt(0)).val,((DoubleValue)args.elementAt(1)).val));
                                                       }
                                                     }
         );

       // Walks the arguments from last to first and returns FALSE at the first value that is
       // infinite or NaN. NaN fails both comparisons because every ordered comparison with NaN is
       // false. With no arguments the result is TRUE, and any argument that is not a DoubleValue
       // fails the cast.
       fun(math, "finite", "(real*)->bool", new Value.VS2V()
                                                     { public Value vs2v(Tuple args)
                                                       { for (int i=(int)args.len()-1; i>=0; i--)
                                                         { double val = ((DoubleValue)args.get(i)).val;
                                                           if (!(val < Double.POSITIVE_INFINITY) || !(val > Double.NEGATIVE_INFINITY))
                                                              return Value.FALSE;
                                                         }
                                                         return Value.TRUE;
                                                       }
                                                     }
         );

       // The exit code is 0 when no argument is given, otherwise the first argument through
       // asSubscript.
       fun(system, "exit", "(int*)->{}", new Value.VS2V()
                                                      { public Value vs2v(Tuple args)
                                                        { int code = (args.size()==0)? 0 : args.get(0L).asSubscript(null);
                                                          // In window mode the JVM keeps running and only a
                                                          // notice is printed, so the terminal window stays
                                                          // open and the call returns NULL. Otherwise
                                                          // System.exit ends the process and the return is
                                                          // never reached.
                                                          if (window)
                                                             System.err.println("[Exited: "+code+"]");
                                                          else
                                                             System.exit(code);
                                                          return Value.NULL;
                                                        }
                                                      }
         );

       //
       // Support for java
       //
       
       fun(javamod, "long",         "int -> (int as java.lang.Long)",      new Value.V2V() { public Value v2v(Value v) { return new LongValueAsJavaInteger(((LongValue)v).val); } } );
       // Accepts either a real or an integer and wraps its numeric value for Java calls that take
       // a Float.
       fun(javamod, "float",        "number -> (real as java.lang.Float)", new Value.V2V() { public Value v2v(Value v) { if (v instanceof DoubleValue) return new DoubleValueAsJavaFloat(((DoubleValue)v).val); return new DoubleValueAsJavaFloat(((LongValue)v).val); } } );
       // A real is returned as the same object, and an integer is widened to a new DoubleValue.
       fun(javamod, "double",       "number -> real",                      new Value.V2V() { public Value v2v(Value v) { if (v instanceof DoubleValue) return v; return new DoubleValue(((LongValue)v).val); } } );
       fun(javamod, "object",       "val -> java.lang.Object",             new Value.V2V() { public Value v2v(Value v) { return new JavaObject(true, v); } } );
       // Copies the Vector's elements through toArray, which makes a new array, so later changes
       // to the Vector do not show in the returned sequence.
       fun(javamod, "vectorView",   "java.util.Vector -> seq",             new Value.V2V() { public Value v2v(Value v) { return new ArraySequence(((Vector)v.getObject()).toArray()); } } );

       fun(javamod, "enumeration",  "obj -> java.lang.Enumeration",        new Value.V2V()
                                                                             { public Value v2v(Value v)
                                                                               { 
                                                                                 // Enumerates the argument against the interpreter's
                                                                                 // global environment. The returned Java Enumeration
                                                                                 // pulls lazily from it and hands out each element's
                                                                                 // underlying Java object through getObject.
                                                                                 final Enumeration<Value> values = v.enumeration(Obol.this.env);
                                                                                 return new JavaObject(
                                                                                   new Enumeration()
                                                                                   { public boolean hasMoreElements() { return values.hasMoreElements(); }
                                                                                     public Object nextElement() { return values.nextElement().getObject(); }
                                                                                   }
                                                                                 );
                                                                               }
                                                                             }
          ); 
  
       // Wraps any dotted name as a JavaPackage, and the global name java is bound to the root
       // package wrapper.
       fun(env, "package", "string->JavaPackage (proxy for java package or class)", new Value.S2V() { public Value f(String name) { return new JavaPackage(name); } });
       val(env, "java", new JavaPackage("java"));
  
       //
       // System settings
       //

       val(system, "DebugJava",   new PseudoRef("  (log native java method search)")
                                                   { public Value doUpdate(Value val)
                                                     {  JavaObject.debugging = val==Value.TRUE;
                                                        // Each setting below follows this pattern: doUpdate
                                                        // turns the flag on only when given the Value.TRUE
                                                        // object itself, so any other value, such as an
                                                        // integer, turns it off. The value given is returned
                                                        // unchanged.
                                                        return val;
                                                     }

                                                     // Reading the setting reports the live static flag,
                                                     // so a change made directly in Java code is visible
                                                     // as well.
                                                     public Value deRef()
                                                        { return Value.newBool(JavaObject.debugging); }
                                                  });

       // Same pattern for Ref.show, a static field of Ref.
       val(system, "DebugRef",   new PseudoRef("   (show reference values prefixed with @)")
                                                   { public Value doUpdate(Value val)
                                                     {  Ref.show = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Ref.show); }
                                                  });

       // printQuote is read by doFile when echoing a result, where formatting is set to its
       // opposite for that print.
       val(system, "PrintQuote",   new PseudoRef("  (print strings with enclosing quotes)")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.printQuote = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.printQuote); }
                                                  });
                     
       // Same pattern for the static Method.debugFree.
       val(system, "DebugFree", new PseudoRef("  (log the calculation of object free variables)")
                                                   { public Value doUpdate(Value val)
                                                     {  Method.debugFree = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Method.debugFree); }
                                                  });

       // Same pattern for the static RecordExpression.debugFree.
       val(system, "DebugRec",   new PseudoRef("   (show completely-resolved variable references in methods)")
                                                   { public Value doUpdate(Value val)
                                                     {  RecordExpression.debugFree = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(RecordExpression.debugFree); }
                                                  });

       // When prettyprint is on, doFile prints each parsed expression to err before evaluating it.
       val(system, "PrintExpr",   new PseudoRef("  (pretty print obol phrase before execution)")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.prettyprint = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.prettyprint); }
                                                  });

       // debugExn makes doFile print stack traces for interpreter errors and stack overflows as
       // well as their short messages.
       val(system, "DebugExn",   new PseudoRef("   (log exception-handling)")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.debugExn = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.debugExn); }
                                                  });

       // printing decides whether a NULL result is echoed at the prompt. Opening a file whose
       // first character is '#' switches it off.
       val(system, "PrintNil",     new PseudoRef("    (don't ignore {} as an expression value)")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.printing = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.printing); }
                                                  });

       // interruptable is checked both when doFile chooses to start an evaluation thread and again
       // inside stop().
       val(system, "Interruptable", new PseudoRef("    interruptible from Obol window")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.interruptable = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.interruptable); }
                                                  });

      // scripting hides the Opening, Closing and warnings messages of doFile, and if it is set
      // when main finishes loading, main skips the interactive session.
      val(system, "Scripting",    new PseudoRef("  (obol source file was called as a script)")
                                                   { public Value doUpdate(Value val)
                                                     {  Obol.scripting = (val==Value.TRUE);
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return Value.newBool(Obol.scripting); }
                                                  });

      // Returns System.currentTimeMillis, wall-clock milliseconds since the epoch, so the
      // difference between two calls is the time between them in milliseconds.
      fun(system, "elapsed", "()->int", new Value.N2V()
                                            { public Value n2v()
                                              {  return new LongValue(System.currentTimeMillis());
                                              }
                                            }
         );

      val(system, "args",         new PseudoRef("  (arguments to the obol interpreter or script)")
                                                   { public Value doUpdate(Value val)
                                                     {
                                                        // Assignment is accepted but not stored; the setting
                                                        // keeps reporting the interpreter's current args.
                                                        return val;
                                                     }
                                                     // Converted again on each read, so a later setArgs
                                                     // call is reflected here.
                                                     public Value deRef()
                                                        { return JavaObject.toValue(Obol.this.args); }
                                                  });

      val(system, "version", JavaObject.toValue(revision));
      val(system, "CVSINFO", JavaObject.toValue(CVSINFO));
      
      // Only a string replaces the path. It is split on ';' or ':', so "lib:tools" becomes the two
      // directories lib and tools. Any other value leaves the path unchanged but is still
      // returned. Both fields are static, so the change applies to every interpreter in the
      // process.
      val(system, "OBOLPATH",    new PseudoRef("  (obol source file search path)")
                                                   { public Value doUpdate(Value val)
                                                     {  if (val instanceof StringValue)
                                                        {  currentObolPath = (StringValue)val;
                                                           OBOLPATH = ((StringValue)val).val.split("[;:]");
                                                        }
                                                        return val;
                                                     }

                                                     public Value deRef()
                                                        { return currentObolPath; }
                                                  });

      // Removes the name from the module cache and returns the removed module, or NULL if the name
      // was not cached. The next loadModule of that name reads the file again.
      fun(system, "unloadModule", "string->module", new Value.S2V()
                                            { public Value f(String name)
                                              {  Value v = loadCache.remove(name);
                                                 return v == null? Value.NULL: v;
                                              }
                                            }
         );
  }

   /**
    * Keeps the suffix of the command line starting at index i. For example, {"-f","a.obl","x"}
    * with i = 1 gives {"a.obl","x"}. i must lie between 0 and args.length.
    */
   public void setArgs(final String[] args, final int i)
   {  this.args = new String[args.length-i];
      for (int j=0; j<this.args.length; j++)
         this.args[j] = args[i+j];
   }

   public static String revision = "$Revision: 14 $";

   /**
    * PrintStream here is the package's own class, because java.io.PrintStream is not imported and
    * is written out in full where it is meant. Both writers flush automatically on println.
    */
   public static void setupStaticStreams()
   {
     out = new PrintWriter(System.out, true);
     outStream = new PrintStream(out);
     err = new PrintWriter(System.err, true);
     errStream = new PrintStream(err);
   }

   /**
    * Parses one top-level phrase from a string. On a syntax error it prints the message and
    * position to System.err and returns null, so callers must check for null before evaluating.
    */
   public static Expression parseString(String s)
   {
      Lexer lexer = new Lexer(new StringBufferInputStream(s));
      Parser<Expression, Def> parser = new Parser<Expression, Def>(lexer, Expression.factory);
     
      // The lexer is primed with a first character and then a first symbol before the parser reads
      // anything, the same sequence doFile uses for files.
      lexer.nextChar();
      lexer.nextSymbol();
      try
      { return parser.toplevel();
      }
      catch (Parser.Error e)
      { System.err.println("Syntax ValueError: "+e.getMessage());
        System.err.println("At "+lexer.symbol+" "+s+" "+lexer.getPosition());
        return null;
      }
   }

   /**
    * Evaluates in the global environment of this instance.
    */
   public Value evaluate(Expression expr)
   {
      return expr.value(env);
   }

   static boolean prettyprint = false;
   static boolean printing = false;
   
   /**
    * lastError is static and lastException belongs to the instance. The evaluation runnable sets
    * both, doFile reads them after the evaluation finishes, and stop() can also write lastError
    * from another thread.
    */
   protected static ObolError lastError;
   protected Exception lastException;

/**
 *  Installs the operator implementation (usually one of the derived varieties in {@link Value})
 *  under the given <var>name</var> in the environment <var>env</var>,
 *  labelling it with a {@code kind} looking roughly like <code>"(val,val)->bool"</code>.
 **/
   public void fun(MutableEnv<String, Value> env, String name, String kind, Value.VS2V implementation)
   {
      // The entry is added to the environment first; the name and kind are then written onto the
      // implementation object, so one object registered under two names keeps only the later name.
      env.add(name, implementation);
      implementation.name = name;
      implementation.kind = kind;
   }

   /**
    * This overload sets the name but leaves any kind already on the object.
    */
   public void fun(MutableEnv<String, Value> env, String name, Value.VS2V implementation)
   {
      env.add(name, implementation);
      implementation.name = name;
   }

   /**
    * Plain values are added as they are, without any naming.
    */
   public void val(MutableEnv<String, Value> env, String name, Value implementation)
   {
      env.add(name, implementation);
   }

   // Record the outcome of the last evaluation

   public void setLastError(ObolError e)
   {
      lastError = e;
   }

   public void setLastException(Exception e)
   {
      lastException = e;
   }
   
   /**
    * Tries each directory in order and returns the first entry that exists and is not a directory.
    * For example, with paths {".","lib"} and "m.obl", ./m.obl is returned if present, otherwise
    * lib/m.obl. An exception from one directory is remembered and the search continues; only the
    * last one is rethrown, and only when nothing was found. Otherwise the result is null.
    */
   private static java.io.File searchDirectories(String[] paths, String filename) throws Exception
   {
      Exception exception = null;
      for (int i=0; i<paths.length; i++)
      {
         try
         { java.io.File path = new java.io.File(paths[i], filename);
           if (path.exists() && !path.isDirectory())
                 return path;
         }
         catch (Exception e)
         { exception = e;
         }
      }
      
      if (exception != null)
         throw exception;
      
      return null;
   }

   /**
    * The directory on top of the load stack is tried first, so a file loaded from inside another
    * file is found next to it before OBOLPATH is consulted. Exceptions from that first attempt are
    * ignored.
    */
   private java.io.File searchFile(String filename) throws Exception
   {
      java.io.File path = null;
      try
      { path = new java.io.File(loadPath.peek(), filename);
        if (path.exists() && !path.isDirectory())
          return path;
      }
      catch (Exception e)
      { // ignore
      }
     
      return searchDirectories(OBOLPATH, filename);
   }

   /**
    * An environment variable takes precedence over a system property of the same name, and the
    * default is used only when both are absent. For example, OBOLPATH set to "a:b" in the
    * environment and "c" as a property gives "a:b".
    */
   static String getProp(String name, String defaultvalue)
   { String prop = System.getProperty(name, null);
     String env = System.getenv(name);
     if (env==null && prop==null)
         return defaultvalue;
     else if (env!=null)
         return env;
     else
         return prop;
   }
   
   /**
    * Both fields are set once at class initialization. Afterwards they change only through the
    * system.OBOLPATH setting.
    */
   static StringValue currentObolPath = new StringValue(getProp("OBOLPATH", "."));
   static String[] OBOLPATH = currentObolPath.val.split("[:;]");

   /**
    * Loads a file into the given environment as an ordinary load, not a main script.
    */
   public void doFile(String name, MutableEnv<String, Value> environment) throws Exception
   {  doFile(name, environment, false);
   }
  
   /**
    * A null name reads from System.in, and a null environment makes each expression use
    * Obol.obol.env as it is at evaluation time. mainscript is passed by main for a script named on
    * the command line.
    */
   public void doFile(String name, MutableEnv<String, Value> environment, final boolean mainscript) throws Exception
   {
      ExpressionPrint pretty = new ExpressionPrint(err);
      if (name != null)
         name = name.replace('\\', '/'); // normalise Windows path separators

      // The error printer is static and set on each call, so errors are printed through the
      // printer of the most recently started load.
      ObolError.setPrinter(pretty);

      java.io.File path = name==null? null:new java.io.File(name);
      
      // An absolute path is opened directly, while a relative one goes through searchFile. Failing
      // to find it throws FileNotFoundException before anything is pushed or opened.
      if (path!=null && !path.isAbsolute())
      {  path = searchFile(name);
         if (path == null)
            throw new FileNotFoundException(name);
      }

      Lexer lexer = new Lexer(name==null? System.in : new FileInputStream(path));

      // The file's directory becomes the top of the load stack for any files that this file loads.
      if (path!=null)
         loadPath.push(path.getParentFile());
      final String filename = name==null? "<terminal>" : name;
      Parser<Expression, Def> parser = new Parser<Expression, Def>(lexer, Expression.factory);
      // setPath returns the previous path, which is restored after the loop, so nested loads each
      // report their own file.
      String oldPath = Expression.factory.setPath(name);
      // main has already called setArgs, so args[0] is the script name and is replaced here with
      // its absolute path. For example, {"a.obl","x"} becomes {"<working dir>/a.obl","x"}.
      if (mainscript && path!=null)
          args[0] = path.getAbsolutePath();
      if (name != null)
      {
         lexer.nextChar();
         // A file whose first character is '#' has its first line read as a comment, which allows
         // an interpreter line at the top of a script. Such a file also turns off echoing of NULL
         // and sets scripting to the current allowscripting value.
         if (lexer.ch == '#')
         {  lexer.readComment();
            Obol.printing = false;
            Obol.scripting = allowscripting;
         }
      }
    
      if (!Obol.scripting && path != null)
        System.err.println("Opening: "+path);

      boolean warnings = false;
      // Each pass parses and evaluates one top-level expression, and every failure is caught
      // inside the pass, so only end of input ends the loop. When the lexer's kind is one of the
      // two values tested on the next line, a new symbol is read first, after showing a prompt
      // when the input is the terminal.
      for (;;)
      try
      { if (lexer.kind==128 || lexer.kind==10)
        {  if (name == null)
           {  if (window)
                 terminal.prompt();
              else
              { System.err.print(">> ");
                System.err.flush();
              }
           }
           // The terminal prompt is printed before this read so that it appears while the reader
           // is waiting.
           lexer.nextSymbol();
        }
      
        if (lexer.eof)
          break;

        final Expression expr = parser.toplevel();
        if (prettyprint)
        { pretty.pr(expr);
          pretty.prln();
        }
          
        // The environment is looked up again for every expression, so with a null environment a
        // refresh that replaces Obol.obol takes effect at the next expression.
        final MutableEnv<String, Value> env = environment==null? Obol.obol.env : environment;
      
        // Failing the free-variable check only records a warning; the expression is still
        // evaluated.
        if (!expr.checkFreeVariables(env))
           warnings=true;
        
        ObolError.reset();

        // The runnable clears both last outcomes first so that a previous expression's error does
        // not carry over. An ObolError goes to lastError and any other Exception to lastException.
        // A Java Error such as StackOverflowError is not caught here: it reaches the catch blocks
        // below when the runnable runs on this thread, but not when it runs on a separate thread.
        evaluation = new Runnable() { public void run()
                                          { setLastError(null);
                                            setLastException(null);
                                            try
                                            { expr.value(env).topLevelBehaviour(env);
                                            }
                                            catch (ObolError e)
                                            {  setLastError(e);
                                            } catch (Exception exn) { setLastException(exn); }
                                          }
                                    };
        // A separate thread is used only in window mode, after main has finished loading, and
        // while interruptable is set. Scripts named on the command line always run on the calling
        // thread.
        if (window && !loading)
        {
           terminal.evaluating();
           if (interruptable)
           {
              // The thread is kept here too, since stop() may clear interaction at any time
              Thread running = interaction = new Thread(evaluation);
              running.start();
              // join waits on the thread's monitor until the evaluation ends, even when it ended
              // before the wait began. stop() enters the same monitor, which the wait releases.
              synchronized (running)
              { try
                { running.join();
                  // Clearing interaction after the join means a later stop() finds no thread to
                  // stop.
                  interaction = null;
                }
                catch (InterruptedException exn)
                {  interaction = null;
                   // The rethrown interruption is caught by the Throwable handler below, which
                   // prints it and continues with the next expression.
                   throw exn;
                }
              }
           }
           else
             evaluation.run();
        }
        else
          evaluation.run();

        // Outcomes are handled in a fixed order: an interpreter error is shown with the file name
        // and the lexer flushed; otherwise a Java exception's stack trace is printed; otherwise
        // the result is echoed.
        if (lastError!=null)
        {
           if (Obol.debugExn)
              lastError.printStackTrace();
           lastError.show(name==null? "" : " in file "+filename);
           lexer.flush();
        }
        else if (lastException!=null)
        {
           lastException.printStackTrace();
        }
        else
        {
           // The echoed value is read back from the binding "_" in the environment, not taken from
           // the expression's return value. It is skipped when it is missing or NOTHING, and NULL
           // is shown only when printing is on.
           final Value lastValue = env.find("_");          
           if (lastValue!=null && lastValue!=Value.NOTHING)
              if (Obol.printing || lastValue!=Value.NULL)
              {
                 // The stream's formatting flag is saved, set to the opposite of printQuote for
                 // this print, and then restored.
                 boolean f = Obol.outStream.formatting;
                 Obol.outStream.formatting = !printQuote;
                 lastValue.tryPrint(Obol.outStream);
                 Obol.outStream.println();
                 Obol.outStream.formatting = f;
              }
        }
      
        // stderr is flushed after every expression so that diagnostics show before the next
        // prompt.
        System.err.print(""); System.err.flush();
      }
      catch (Parser.Error e)
      { System.err.println("Syntax ValueError: "+e.getMessage());
        // Syntax errors report the current symbol, the file name and the lexer position, then
        // flush the lexer and carry on with the loop.
        System.err.println("At "+lexer.symbol+" "+filename+" "+lexer.getPosition());
        lexer.flush();
      }
      catch (java.lang.StackOverflowError e)
      {  if (Obol.debugExn)
            e.printStackTrace();
         // A stack overflow is reported in one line, with a full trace only when debugExn is on.
         System.err.println("[Stack Overflow "+(name==null? "" : " in file "+filename)+"]");
         lexer.flush();
      }
      catch (ObolError e)
      {  if (Obol.debugExn)
            e.printStackTrace();
         // An ObolError raised outside the runnable, for example during parsing or the
         // free-variable check, is shown in the same way as one raised during evaluation.
         e.show(name==null? "" : " in file "+filename);
         lexer.flush();
      }
      catch (Throwable e)
      { e.printStackTrace();
        // Any other Throwable is printed with its stack trace, and the loop continues.
        lexer.flush();
      }

      // Only a file's lexer is closed; standard input stays open for later sessions.
      if (name != null)
         lexer.close();

      // Restores the path saved before the loop, so that an enclosing load continues with its own
      // file.
      Expression.factory.setPath(oldPath);
      if (warnings && name!=null && !Obol.scripting)
        System.err.println("Warnings in file: "+name);

      if (path!=null && !Obol.scripting)
        System.err.println("Closing: "+path);

      // This pop pairs with the push above. Both happen only for a real file, and a file that
      // cannot be found or opened fails before the push, so the stack stays balanced.
      if (path!=null)
         loadPath.pop();
   }

   /**
    * Prints the global environment's keys on stderr separated by spaces, with no trailing newline.
    */
   public void showEnv()
   {
      Enumeration<String> ks = env.keys();
      while (ks.hasMoreElements())
         System.err.print(ks.nextElement()+" ");
   }

   /**
    * main and refresh call this right after building a new interpreter.
    */
   public void freezeGlobalEnv()
   {  env.freeze();
   }

   public static boolean scripting = false;
   public static boolean debugExn = false;
   public static boolean debugStr = false;
   /**
    * Set by main when there are no arguments or the first one is -w. It switches prompts to the
    * terminal and makes exit print a notice instead of ending the process.
    */
   public static boolean window = false;
   /**
    * Stays true while main processes command-line scripts and is cleared before the interactive
    * session, which is the point at which threaded evaluation becomes possible.
    */
   public static boolean loading = true;
   public static boolean printQuote = false;
   /**
    * Set by -f and cleared again after the next script runs, so each -f allows exactly one more
    * script to follow.
    */
   public static boolean continuing = false;
   public static boolean interruptable = true;
   /**
    * Cleared by +s or by window mode, which stops a leading '#' line from turning on scripting.
    */
   public static boolean allowscripting = true;

   public static VirtualTerminal terminal;
   /**
    * The runnable for the expression currently being evaluated, replaced for every expression
    * doFile evaluates.
    */
   public static Runnable evaluation;
   /**
    * The thread running an interruptible evaluation, or null. It is written by doFile and by
    * stop().
    */
   public static Thread   interaction;
   /**
    * The current interpreter, set by main and replaced by refresh. doFile reads it when no
    * environment is given.
    */
   public static Obol obol;

   /**
    * The order matters: window redirection, then the static streams, then interpreter
    * construction, then freezing, then argument processing, then the interactive session.
    */
   public static void main(String[] args) throws Exception
   {
      if ( args.length==0
           ||
           (  args.length>0
              &&
              args[0].equals("-w")
           )
         )
      {
         // Text produced by the terminal is written into the piped output stream, whose connected
         // reader becomes System.in. Both System.out and System.err go to the terminal's own
         // output stream.
         final PipedObolInputStream reader = new PipedObolInputStream();
         final PipedObolOutputStream writer = new PipedObolOutputStream(reader);
         terminal = new VirtualTerminal("Obol");
         terminal.setOutput(new PrintWriter(new OutputStreamWriter(writer),true));
         terminal.setLocation(50,50);
         terminal.setVisible(true);
         final java.io.PrintStream os = new java.io.PrintStream(terminal.getOutputStream(),true);

         System.setOut(os);
         System.setErr(os);
         System.setIn(reader);
         window = true;
         // In window mode a leading '#' line in a loaded file does not switch on scripting.
         allowscripting = false;
      }

      // Called after any redirection, so the static writers wrap the window's streams when a
      // window is in use.
      setupStaticStreams();

      // tty was captured at class initialization, before main redirected anything, so with
      // debugStr on both standard streams go back to the original stderr.
      if (debugStr)
      {  System.setErr(tty);
         System.setOut(tty);
         setupStaticStreams();
      }

      // Constructed after the streams are set up, so its stdout and stderr bindings use them. The
      // instance is stored in obol before any file is loaded.
      obol = new Obol(args);
      
      obol.freezeGlobalEnv();

      // Options are read left to right. The first argument that is not an option is run as the
      // main script, with args starting at it, and unless -f came before it, the loop stops after
      // that script. For example, "-f a.obl b.obl" runs a.obl with args {a.obl, b.obl}, then b.obl
      // with {b.obl}, and then stops.
      for (int i=0; i<args.length; i++)
      {
         if (args[i].equals("+s"))
            allowscripting = false;
         else if (args[i].equals("-s"))
            scripting = true;
         else if (args[i].equals("-f"))
            continuing = true;
         else if (args[i].equals("-h"))
         {  ++i;
            // -h always consumes the next argument, but applies it as the terminal's limit only in
            // window mode. A non-numeric value prints a warning.
            if (i < args.length && window)
            {
              try
              {  final int n = Integer.parseInt(args[i]);
                 terminal.setLimit(n);
              } catch (NumberFormatException exn) { System.err.println("[Warning: non-numeric argument '-h "+args[i]+"']"); }
            }
         }
         else if (args[i].equals("-w"))
            ;                     // ignore it
         else if (args[i].equals("--"))
         {
            // args then starts with "--" itself; for example, "-- x y" gives {"--","x","y"}. No
            // file is loaded.
            obol.setArgs(args,i);
            break;                // stop parsing the argument sequence
         }
         else try
         {
            obol.setArgs(args,i);
            // A load failure such as a missing file is printed by the catch below, and the finally
            // block still decides whether to continue.
            obol.doFile(args[i], obol.env, true);
         }
         catch (Exception exn)
         {  System.err.println(exn);
         } finally
         {
            // Unless -f preceded this script, processing stops here. Otherwise the flag is used up
            // so that the next script stops the loop unless another -f comes first.
            if (!continuing)
               break;
            continuing = false;
         }
      }
      
      // From here on doFile may run window evaluations on their own thread.
      loading = false;

      // A script that turned scripting on ends the program here instead of opening a session.
      if (!scripting)
         interact(obol);
   }

   /**
    * Reads interaction once into a local so that a concurrent clear cannot race the null test. It
    * then enters the thread's monitor, which the waiting join releases, and stops the thread.
    * Setting lastError makes doFile report "[Interrupted]" once the join returns.
    */
   public static synchronized void stop()
   {   
       Thread running = interaction;
       if (interruptable && running != null)
       {
          synchronized (running)
          {  running.stop();
             lastError = new ObolError("[Interrupted]");
             interaction = null;
          }
       }
   }
   
   
   /**
    * Captured when the class is initialized, before main redirects System.err, so it keeps the
    * original stderr.
    */
   static java.io.PrintStream tty = System.err;

   /**
    * Rebuilds the interpreter from scratch with no arguments and replaces the static obol, so the
    * module cache and global bindings start over. Any failure is printed to tty and leaves the old
    * interpreter in place.
    */
   public static synchronized void refresh()
   {
      if (debugStr)
      {  System.setErr(tty);
         System.setOut(tty);
         setupStaticStreams();
      }

      try
      {  
         obol = new Obol(new String[0]);         
         obol.freezeGlobalEnv();         
      } catch (Throwable exn) { tty.println(exn); }
   }

   public static void interact(Obol interp) throws Exception
   {
      // In window mode the environment is passed as null, so each expression uses Obol.obol.env at
      // the time it runs and follows a refresh. In console mode the environment is fixed to
      // interp.env.
      if (window)
         interp.doFile(null, null);
      else
        interp.doFile(null, interp.env);
   }
}
