/*
 * Array-backed sequence value with fixed capacity: values holds the slots and len counts those in
 * use, so a Tuple(int) starts empty and is filled by addElement. Slicing goes through newTuple,
 * which List overrides, so a slice keeps the receiver's kind and an empty slice is the shared
 * EMPTY of that kind. List is the bracketed form whose type is computed from writeable. asList
 * shares the same array rather than copying it.
 */
package obol.lang;

import java.util.Iterator;
import java.util.Vector;

public class Tuple extends Sequence {
  public static final String VERSION = "$Id:Tuple.java 4 2006-03-30 15:13:42Z devuser $";

  Value[] values;
  int     len;
  
  static final Value TUPLETYPE = ConstructorValue.newConst("`tuple");
  static final Value ARRAYTYPE = ConstructorValue.newConst("`array");
  static final Value TABLETYPE = ConstructorValue.newConst("`table");
  
  private Class OBJECTARRAY;

  /**
   * Hands out the backing array itself, which may be longer than len.
   */
  @Override
  public Object getObject() { return values; }
  
  @Override
  public Class getObjectType() { return OBJECTARRAY; }
  
  public static Tuple EMPTY = new Tuple(0);
  
  public boolean isTuple() { return true; }
  
  /**
   * Capacity is fixed here; calling addElement beyond size throws ArrayIndexOutOfBoundsException.
   */
  public Tuple(int size) { 
     OBJECTARRAY = Object[].class;
     this.open="("; this.close=")"; TYPE=TUPLETYPE;
     values = new Value[size];
     len=0;
  }
  
  public Tuple(Vector<Value> source) {
    this(source.size()); len = values.length;
    for (int i = 0; i<len; i++) values[i]=source.elementAt(i);
  }
  
  public Tuple(Value[] source) { this(source, 0, source.length); }
  public Tuple(Value a, Value b) { this(2); len=2; values[0]=a; values[1]=b; }
  public Tuple(Value a)          { this(1); len=1; values[0]=a; }

  public Sequence newTuple(Value[] source, int from, int size) {
		if (size==0) return EMPTY;
		return new Tuple(source, from, size);
	}

	/**
	 * Copies size elements starting at from into a new array, so later changes to source do not
	 * show through.
	 */
	public Tuple(Value[] source, int from, int size) { 
		OBJECTARRAY = Object[].class;
	    this.open="("; this.close=")"; TYPE=TUPLETYPE;
	    values = new Value[size];
	    len=size;
	    for (int i=0; i<size; i++) values[i]=source[from+i];
	  }
	
	public final void addElement(Value v) { values[len++]=v; }
	public final Value get(long n) { return values[(int)n]; }
	public final void put(long n, Value v) { values[(int)n]=v; }
	public final long  len() { return len; }
	/**
	 * The iterator keeps the array it started with but reads len on each hasNext, so elements
	 * added later within capacity are still visited.
	 */
	public final Iterator<Value> iterator() {
  	  return new Iterator<Value>() {
  		  final Value[] vals = values;
		  int i =0;
		  public void remove() { assert(false): "remove not implemented"; }
		  public boolean hasNext() { return i<len; }
		  public Value   next() { return vals[i++]; }
		};
	}  

	/**
	 * For len 5, lsh(2) keeps elements 2 to 4 (three items), rsh(2) keeps 0 to 2 and take(2) keeps
	 * 0 to 1. An n equal to len in lsh or rsh, or zero in take, yields EMPTY.
	 */
	public final Sequence lsh(long n) {
      return newTuple(values, (int)n, len-(int)n);
    }

	public final Sequence rsh(long n) {
      return newTuple(values, 0, len-(int)n);
    }

	public final Sequence take(long n) {
      return newTuple(values, 0, (int)n);
    }

    public final int size() { return len; }
    
	public final Value firstElement() { return values[0]; }
	
	public final void setFirst(Value v) { values[0]=v; }
   
	public final Value elementAt(int n) { return values[n]; }
   
	
	public final Iterator<Value> iterator(int first) {
  	  return new Iterator<Value>() {
  		  final Value[] vals = values;
		  int i =first;
		  public void remove() { assert(false): "remove not implemented"; }
		  public boolean hasNext() { return i<len; }
		  public Value   next() { return vals[i++]; }
		};
	}
	
    /**
     * A single argument is bound as itself rather than as a one-element tuple; zero or several
     * arguments bind as the whole tuple, so a one-argument call matches the pattern against the
     * argument alone.
     */
    public final Env<String, Value> bindArgs(Expression bvs) { 
      MutableEnv<String, Value> result = new HashEnv<String, Value>();
      if (len==1)
          bvs.tryBind(result, get(0));
      else
          // the arguments might be a tuple
          bvs.tryBind(result, this);
      return result;
    }
  
   /**
    * Used implicitly by the List constructors, which set values and len themselves.
    */
   private Tuple() {
     this.open="("; this.close=")"; TYPE=TUPLETYPE;
     OBJECTARRAY = Object[].class;
   }

  public static class List extends Tuple {
    /**
     * Each List constructor leaves TYPE null so that the type comes from writeable: writeable
     * lists are `array and the others `table.
     */
    public Value calcTYPE() { return writeable ? ARRAYTYPE : TABLETYPE; }
    
	public boolean isTuple() { return false; }
		
	public List(boolean writeable, Value[] values) { 
      this.open="["; this.close="]";
      this.values=values; len=values.length; this.writeable=writeable;
      this.TYPE=null;
    }

    public void setValues(Value[] values) { this.values=values; len=values.length; }

    /**
     * Concatenates, with l's elements at the front and r's after them: [1,2] and [3] give [1,2,3].
     */
    public List(boolean writeable, Sequence l, Sequence r) { 
        this.open="["; this.close="]";
        this.values=new Value[(int)(l.len()+r.len())]; this.TYPE=null;
        int ll = (int)l.len(), rl = (int)r.len();
        for (int i=0; i<ll; i++) values[i]   = l.get(i);
        for (int i=0; i<rl; i++) values[ll+i]= r.get(i);
        len=values.length; this.writeable=writeable;
    }

   public static Sequence EMPTY = Tuple.EMPTY.asList();

	public Sequence newTuple(Value[] source, int from, int size) {
		if (size==0) return EMPTY;
		return new Tuple.List(source, from, size);
	}

	public List(Value[] source, int from, int size) { 
		 this.open="["; this.close="]";
		    this.values=new Value[size]; this.TYPE=null;
		    this.len=size;
		    for (int i=0; i<size; i++) values[i]=source[from+i];
		  }

	/**
	 * This overload always raises ValueError, so a list is never bound against a list of parameter
	 * names.
	 */
	public Env<String, Value> bindArgs(Vector<String> bvs) { 
        throw new ValueError(this, "argument doesn't match parameters: "+Value.getBvs(bvs), null);
    }
		
  }
    
  /**
   * The new List shares values, so a put on either one is seen by both; its len is the full array
   * length, which may exceed this tuple's len.
   */
  public final List asList() { 
      return new List(writeable, values);
  }
  public final Tuple asTuple() { return this; }

}
