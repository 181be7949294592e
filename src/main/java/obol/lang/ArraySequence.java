/*
 * A mutable Obol sequence backed by a Java Object array. get converts an element to a Value
 * through JavaObject.toValue, and put stores the Java object of a Value. lsh, rsh and take copy
 * into a new array.
 */
package obol.lang;

import java.util.Iterator;

/** An Obol sequence which uses an array of Objects as its underlying representation */

public class ArraySequence extends Sequence
{
    private static final long serialVersionUID = 1L;
    public static final String VERSION = "$Id:ArraySequence.java 4 2006-03-30 15:13:42Z jdoe $";

    private Object[] array;
    public  ArraySequence(Object[] array)
    {
        this.TYPE = Tuple.ARRAYTYPE;
        this.array = array;
	this.writeable=true;
    }

    public Value get(long n)
    {
        return JavaObject.toValue(array[(int)n]);
    }

    /**
     * Drops the first n elements: for length 5 and n of 2, the result holds the old elements 2 to
     * 4.
     */
    public Sequence lsh(long n)
    { Object[] narr = new Object[array.length - (int)n];
      for(int i = 0; i < narr.length; i++)
        narr[i] = array[i + (int)n];
      return new ArraySequence(narr);
    }

    /**
     * Drops the last n elements, keeping elements 0 to length minus n minus 1.
     */
    public Sequence rsh(long n)
    { Object[] narr = new Object[array.length - (int)n];
      for(int i = 0; i < narr.length; i++)
        narr[i] = array[i];
      return new ArraySequence(narr);
    }

    /**
     * An n larger than the array length throws ArrayIndexOutOfBoundsException during the copy.
     */
    public Sequence take(long n)
    { Object[] narr = new Object[(int)n];
      for(int i = 0; i < n; i++)
        narr[i] = array[i];
      return new ArraySequence(narr);
    }

    public long len() { return array.length; }

    public Iterator<Value> iterator()
    {
        return new Iterator<Value>() {
            int i = 0;
            public boolean hasNext() { return i < array.length; }
            // Goes through get, so iteration yields converted Values; remove does nothing.
            public Value next() { return ArraySequence.this.get(i++); } 
            public void remove() {}
        };
    }

    public void put(long n, Value v)
    { array[(int)n] = v.getObject();
    }

}
