/*
 * An Obol character with arithmetic and comparison operators. Codes below 256 are interned through
 * newCharacter, so repeated such characters share one instance, while other codes get a new
 * instance each time. The binary operators cast their operand to the class they expect.
 */
package obol.lang;

/** An ObolValue for a character */

public class CharacterValue extends PrimitiveValue {
  char val;
  static Value CHARTYPE = ConstructorValue.newConst("`string");

  public CharacterValue(char val)
  { TYPE = CHARTYPE;
    this.val=val;
  }

/**
 * Filled lazily, one slot per character code below 256.
 */
private static CharacterValue[] chars = new CharacterValue[256];

    static public CharacterValue newCharacter(char val) {
        
        if ( val < 256 ) {
            if ( chars[val] == null ) chars[val] = new CharacterValue(val);
            return chars[val];
        }
        else return new CharacterValue(val);
    }

  public Object getObject()          { return new Character(val); }
  /**
   * In formatting mode the bare character is printed; otherwise it is wrapped in single quotes, as
   * a literal.
   */
  public void doPrint(PrintStream p) { if (p.formatting) p.print(val); else { p.print('\''); p.print(val); p.print('\'');} }

  /**
   * Concatenation always yields a StringValue: 'a' with 'b' gives "ab". Any operand that is not a
   * CharacterValue is cast to StringValue.
   */
  public Value cat(Value other)        { return other instanceof CharacterValue?
                                        new StringValue(""+val+((CharacterValue)other).val):
                                        new StringValue(""+val+((StringValue)other).val);
                                      }
  /**
   * Subtracting two characters gives the distance between their codes as a LongValue: 'c' minus
   * 'a' is 2.
   */
  public Value sub(Value other)        { return new LongValue(val-((CharacterValue)other).val); }
  /**
   * lsh moves the code down by a long offset and casts back to char: 'c' shifted by 2 gives 'a'.
   * rsh moves it up, and the cast wraps results outside the char range.
   */
  public Value lsh(Value other)        { return newCharacter((char)(val-((LongValue)other).val)); }
  public Value rsh(Value other)        { return newCharacter((char)(val+((LongValue)other).val)); } 
  public String getSignature()         { return "++char, ++string, +int, -char, -int, <, <=, >, >=, ==, ===, ()"; }
public Value ls                 (Value other)        { return Value.newBool(val<((CharacterValue)other).val); }
  public Value le                 (Value other)        { return Value.newBool(val<=((CharacterValue)other).val); }
  public Value gr                 (Value other)        { return Value.newBool(val>((CharacterValue)other).val); }
  public Value ge                 (Value other)        { return Value.newBool(val>=((CharacterValue)other).val); }
  /**
   * Identity is the same test as equivalence: equal character codes count as identical.
   */
  public Value identical          (Value other)        { return equivalent(other); }
  public Value equivalent         (Value other)        { return Value.newBool(other instanceof CharacterValue&&val==((CharacterValue)other).val); }
}
