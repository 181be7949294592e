package obol.lang;

import java.io.Serializable;

/** A number constant: a real when its text has a point or an exponent, otherwise an int */

public class NumberExpression extends ConstantExpression implements Serializable
{
  public NumberExpression(String text)
  { try
    { val = (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
            ? new DoubleValue(Double.parseDouble(text))
            : new LongValue(Long.parseLong(text));
    }
    catch (NumberFormatException e)
    { throw new Parser.Error("int too large: " + text);
    }
  }

  public void accept(Visitor v) { v.acceptNum(this); }
}
