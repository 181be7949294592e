/*
 * Wraps a LineNumberReader as an interpreter Value whose methods readLine, readChar, close,
 * lineNumber and ready are dispatched by name in `doApplyMethod`. End of input is reported as
 * Value.NULL, and any exception during a call becomes an Error value naming the method.
 */
package obol.lang;

import java.io.LineNumberReader;
import java.util.Stack;

public class ReadStream extends Value
{
 public static final String
 VERSION = "$Id:ReadStream.java 4 2006-03-30 15:13:42Z devuser $";

  public String getSignature() {
		return "readLine, readChar, close, lineNumber, ready";
	}

  public void   doPrint(PrintStream p) { p.print("readstream"+n);    }

   public static final
   Value  READSTREAMTYPE = ConstructorValue.newConst("`readstream");
   
  private static int count = 0;
  private int n;

  LineNumberReader reader;
  
  Stack<Value> printing;

  public ReadStream(LineNumberReader reader)
    { this.TYPE = READSTREAMTYPE;
      this.n = count++;
      this.reader=reader;
    }
    
  public Value doApplyMethod(String field,Tuple args)
  {
      try
      {
          // Method names are compared with ==, so only strings identical to these literals match.
          if (field=="readLine")
          {
          	String s = reader.readLine();
          	if (s==null) return Value.NULL;
          	else return new StringValue(s);
          }
          else
          if (field=="readChar")
          {
          	// `read()` returns -1 at end of input, which maps to Value.NULL; any other value is
          	// one char.
          	int c = reader.read();
          	if (c<0) return Value.NULL;
          	else return new CharacterValue((char)c);
          }
          else
          if (field=="close")
          {
          	reader.close(); return Value.NOTHING;
          }
          else
          if (field=="lineNumber")
          {
            // The reader's count of lines read so far, as a LongValue.
            return new LongValue(reader.getLineNumber());
          }
          else
          if (field=="ready")
           { return Value.newBool(reader.ready()); }
          else  
          	return Error("does not implement: "+field);
      }
      catch (Exception e)
      { return Error("cannot "+field+"()"); }       
  }
}
