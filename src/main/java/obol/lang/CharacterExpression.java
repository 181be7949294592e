/*
 * A character literal: text of exactly one character becomes a shared CharacterValue, and text of
 * any other length becomes a StringValue.
 */
package obol.lang;

import java.io.Serializable;

/** A character constant */

public class CharacterExpression extends ConstantExpression implements Serializable { 
    private static final long serialVersionUID = 1L;

public CharacterExpression(String text) { 
                     val = (text.length()==1) ? 
                                CharacterValue.newCharacter(text.charAt(0)):
                                new StringValue(text); 
                }
  public  void accept(Visitor v) { v.acceptCharacter(this); }
}
