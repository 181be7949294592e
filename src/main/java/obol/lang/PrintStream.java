/*
 * Wraps a PrintWriter as an interpreter Value whose methods print, println, close and flush are
 * dispatched by name in `doApplyMethod`. Values print themselves into it through `tryPrint`, and
 * can read the shared `indent` and `formatting` fields. A stack of values currently being printed
 * is kept for `isPrinting` queries, and entries are pushed and popped in nested pairs.
 */
package obol.lang;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class PrintStream extends Value
{
 public static final String
 VERSION = "$Id:PrintStream.java 4 2006-03-30 15:13:42Z devuser $";

  public String getSignature() {
		return "print, close, flush";
	}

  public void   doPrint(PrintStream p)
	{ p.print("printstream"+n); }

   public static final
   Value  PRINTSTREAMTYPE = ConstructorValue.newConst("`printstream");
   
  /**
   * Shared counter giving each stream a sequential `n`, which `doPrint` shows as, e.g.,
   * "printstream0".
   */
  private static int count = 0;
  private int n;

  int indent;
  boolean formatting;
  
  PrintWriter writer;
  
  Rack printing;
 
  public PrintStream(PrintWriter writer)
    { this.TYPE = PRINTSTREAMTYPE;
      this.n = count++;
      indent=0;
      formatting=false;
      this.writer=writer;
      printing=null;
    }

  public boolean isPrinting(Value v) { return printing!=null && printing.contains(v); }
  public void beginPrinting(Value v) { if (printing==null) printing=new Rack(); printing.push(v); }
  /**
   * Pops the top entry whatever `v` is, so calls must pair with `beginPrinting` in nested order.
   */
  public void endPrinting(Value v) { printing.pop(); }

  public void  print(String  string)		{ writer.print(string);      }
  public void  print(char    c)			{ writer.print(c);      }
  public void  print(double  d)			{ writer.print(d);      }
  public void  print(long    n)			{ writer.print(n);      }

  /**
   * Writes the newline and then `indent - 1` spaces: indent 0 or 1 adds none, and indent 3 adds
   * two.
   */
  public void  println()
  {	writer.println(); for (int i=1;i<indent;i++) writer.print(" ");}


 public void print(Vector<Value> args)
    {
      Value    v;
      Enumeration<Value> arg = args.elements();
      while (arg.hasMoreElements()) 
        {
          v = arg.nextElement();
          v.tryPrint(this);
        } 
    }

 public void println(Vector<Value> args)
 { print(args); println(); }

 public void print(Tuple args)
    {
      Value    v;
      Iterator <Value> arg = args.iterator();
      while (arg.hasNext()) 
        {
          v = arg.next();
          v.tryPrint(this);
        } 
    }

 public void println(Tuple args) 
    { print(args); this.println();}

  public void flush() { writer.flush(); }
  
  public Value doApplyMethod(String field,Tuple args)
  {
      // Field names are compared with ==, so only strings identical to these literals, such as
      // interned ones, match.
      if (field=="print" || field=="println")
      {
        // Formatting is turned on only while these methods print and is restored afterwards,
        // also when a value's own print fails.
        boolean fmt = formatting; formatting=true;
        try
        { this.print(args);
          // print ends without a newline, so it flushes, as the print built-in does
          if (field=="println") this.writer.println(); else this.writer.flush();
        }
        finally { formatting=fmt; }
        return Value.NOTHING;
      }
      else
      if (field=="close")
      { writer.close(); return Value.NOTHING; }
      else  
      if (field=="flush") { writer.flush(); return Value.NOTHING; }
      else
      {
      	return Error("does not implement: "+field);
      }
  }
  
  /**
   * Identity-based stack that grows by 20 slots whenever it is full; `contains` uses == rather
   * than equals.
   */
  private static class Rack
  {
  	Object[] rack=new Object[20];
  	int count=0;
  	
  	public void push(Object o)
  	{
  		if (count==rack.length)
  		{
  			Object[] newrack = new Object[rack.length+20];
  			for (int i=0; i<count; i++) newrack[i]=rack[i];
  			rack = newrack;
  		}
  		rack[count++]=o;		
  	}
  	
  	/**
  	 * The popped slot is cleared so the array does not keep a reference to the value.
  	 */
  	public void pop() { rack[--count]=null; }
  	
  	public boolean contains(Object o)
  	{
  		for (int i=0; i<count; i++) if (o==rack[i]) return true;
  		return false;
  	}
  }
}
