package obol.lang;

/** A record of declarations that can be imported */

public class Module extends Record
{
  public Module(Env<String, Value> rec)
  { super(rec);
    BRA = "module let";
    KET = "end";
    PUNCT = " and";
  }

  public void doImportInto(KnotEnv<String, Value> env) { env.add(rec); }
}
