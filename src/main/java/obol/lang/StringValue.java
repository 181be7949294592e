/*
 * Wraps a Java string as an interpreter value. Comparisons, slicing and concatenation map onto
 * java.lang.String operations, and applying the string to a subscript yields one character. mod is
 * a small %-directive formatter that fills directives from a sequence of arguments. Equality and
 * identity both compare contents, and importing a string passes it to loadModule.
 */
package obol.lang;

import java.util.Enumeration;
import java.util.Iterator;

public class StringValue extends Value { 
  String val;
  
  static Value STRINGTYPE = ConstructorValue.newConst("`string");

  @Override
  public Object getObject() { return val; }

  public StringValue(String val) {
    this.TYPE = STRINGTYPE; this.val=val;
  }
  /**
   * With formatting on, the text is printed raw; otherwise it is wrapped in double quotes.
   */
  public void doPrint(PrintStream p) { p.print(p.formatting ? val : ("\""+val+"\"")); }
  
  @Override
  public String getSignature() { return "++, #_, #, <<, >>, %, <, <=, >, >=, ==, ===, ()"; }

  @Override
  public Value cat(Value other) {
    // Only a character or another string can be appended; any other operand fails the cast to
    // StringValue.
    return other instanceof CharacterValue
           ? new StringValue(val+((CharacterValue)other).val)
           : new StringValue(val+((StringValue)other).val);
  }
  
  public Value doApply(Env<String, Value> callsite, Tuple args) {
    int index = args.firstElement().asSubscript(this);
    return new CharacterValue(val.charAt(index));
  }
  
  @Override
  public Enumeration<Value> enumeration(Env<String, Value> env) {
    return new Enumeration<Value>() {
      int i = 0;
      public boolean hasMoreElements() { return i<val.length(); }
      // Each enumeration has its own counter starting at 0, so every call walks the characters
      // from the start independently.
      public Value nextElement() { return CharacterValue.newCharacter(val.charAt(i++)); }
    };
  }
  
  public Value mod(Value other) {
    // A single non-sequence argument is wrapped in a one-element tuple, so one bare argument can
    // fill one directive.
    Sequence elts = other instanceof Sequence ? (Sequence)other : new Tuple(new Value[]{other});
    StringBuffer b = new StringBuffer();
    Iterator<Value> elt = elts.iterator();
    // directive: %[digits][l|r]; the digits give a field width, a leading 0 pads with zeros
    int l = val.length();
    for (int s=0; s<l; s++) {
      char c = val.charAt(s);
      if (c=='%') {
         int  w   = 0; // width
         char n = ++s<l ? val.charAt(s) : 0; // a non-digit that is not % terminates the directive
         // %% emits one literal % without consuming an argument.
         if (n != '%') {
           char pad = n=='0' ? '0' : ' ';
           while ('0' <= n && n <= '9') {
             w = w*10+(n-'0');
             if (++s<l) n = val.charAt(s); else {
               n = 0; break;
             }
           }
           // Each directive consumes the next argument in order; running out raises ValueError,
           // while surplus arguments are left unused.
           if (!elt.hasNext())
              throw new ValueError(this, "has too many %s for ", other);
           String out = elt.next().toFormatString();
           // This reads as (w>0 && n=='l') || n==0, so a directive that ends the string also
           // left-justifies to its width: "%4" with "ab" gives "ab  ".
           if (w > 0 && n == 'l' || n == 0) {
              // left justify: copy out to b and then append padding as necessary
              b.append(out);
              for (int i=out.length(); i<w; i++) b.append(pad);
              n = 0;
           } 
           else if (w > 0 && n == 'r') {
              // right justify: append padding as necessary and then copy out to b
              for (int i=out.length(); i<w; i++) b.append(pad);
              b.append(out);
              n = 0;
           } else
              b.append(out);
           // A terminator that is not a consumed l or r is kept as text: "%3x" with "ab" appends
           // "ab" and then "x", with no padding.
           if (n != 0) b.append(n);
         } else b.append(n);
      } else b.append(c);
    }
    return new StringValue(b.toString());
  }
  
  /**
   * The length serves as the hash, so equal strings hash alike and strings of the same length
   * collide.
   */
  public Value hash() { return new LongValue(val.length()); }
  
  /**
   * The string is passed as a one-element tuple to whatever loadModule is bound to in env, and the
   * returned value then imports its own bindings into the same env.
   */
  public void doImportInto(KnotEnv<String, Value> env) {
    Tuple t = new Tuple(this);
    Value v = env.find("loadModule").doApply(env, t);
    v.doImportInto(env);
  }

  /**
   * lsh drops the first n characters, rsh drops the last n, and hash(n) keeps the first n: for
   * "hello" with n=2 they give "llo", "hel" and "he".
   */
  public Value lsh(Value other) { return new StringValue(val.substring(other.asSubscript(this), val.length())); }
  public Value rsh(Value other) { return new StringValue(val.substring(0, val.length()-other.asSubscript(this))); }
  public Value hash(Value other){ return new StringValue(val.substring(0, other.asSubscript(this))); }
  
  public Value identical(Value other) { return equivalent(other); }
  
  public Value equivalent(Value other) { 
     return Value.newBool(other instanceof StringValue && val.equals(((StringValue)other).val));
  }
 
  /**
   * Ordering is String.compareTo, lexicographic by UTF-16 code unit; the operand must be a
   * StringValue.
   */
  public Value ls(Value other) {
     return Value.newBool(val.compareTo(((StringValue)other).val) < 0); }
   public Value le(Value other) {
     return Value.newBool(val.compareTo(((StringValue)other).val) <= 0); }
   public Value ge(Value other) {
     return Value.newBool(val.compareTo(((StringValue)other).val) >= 0); }
   public Value gr(Value other) {
     return Value.newBool(val.compareTo(((StringValue)other).val) > 0); }

}
