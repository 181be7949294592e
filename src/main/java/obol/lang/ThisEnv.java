package obol.lang;

import java.util.Enumeration;

/**
 * Adds "this" on top of another environment and delegates everything else to it. Binding and
 * extension keep "this" on top, so it reaches every scope made inside a method body.
 */
public class ThisEnv implements Env<String,Value> {
  Env<String, Value> env;
  Value obj;

  public ThisEnv(Value obj, Env<String, Value> env) {
    this.obj=obj; this.env=env;
  }
  
  public final Value find(String key) {
    // This matches by reference, so only an identical "this" instance resolves to obj.
    if (key == "this") return obj;
    return env.find(key);
  }
  
  public final Env<String, Value> bind(String k, Value v) { return new ThisEnv(obj, env.bind(k,v)); }
  
  public final Env<String, Value> extend(Env<String, Value> env) { return new ThisEnv(obj, this.env.extend(env));  }

  public Enumeration<String> keys() { return env.keys(); };

}
