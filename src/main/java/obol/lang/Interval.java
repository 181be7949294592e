/*
 * Interval is a lazily computed sequence of consecutive longs; incr is the sign of len and len()
 * is its magnitude. The iterator steps n by incr until n equals len, yielding base + n: base 5,
 * len -3 yields 5, 4, 3, and len 0 yields nothing.
 */
package obol.lang;

import java.util.Iterator;

/**
 * A sequence of consecutive integers starting at base; a negative len
 * denotes a descending sequence.
 */

public class Interval extends Sequence {

    public static final String VERSION = "$Id:Interval.java 4 2006-03-30 15:13:42Z jdoe $";

    final long base, len;
    final int incr;

    public Interval(long base, long len) {
        super();
        TYPE = Tuple.TABLETYPE;
        this.incr = len < 0 ? -1 : 1;
        this.base = base;
        this.len = len;
    }

    public void doPrint(PrintStream p) {
        p.print(base);
        p.print('#');
        p.print(len);
    }

    public Iterator<Value> iterator() {
        return new Iterator<Value>() {
            long n = 0;

            public boolean hasNext() {
                return n != len;
            }

            public Value next() {
                Value v = new LongValue(base + n);
                n += incr;
                return v;
            }

            public void remove() {
                assert false : "remove not implemented";
            }
        };
    }

    public final Value get(long n) {
        // Indexes count along the direction of the interval, so for base 5, len -3, get(1) is 5 +
        // 1 * -1 = 4.
        if (n < len() && n >= 0) return new LongValue(base + n * incr);
        else throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Dropping n elements moves base n steps and shrinks len toward zero: base 5, len -3, lsh(1)
     * gives base 4, len -2.
     */
    public final Sequence lsh(long n) {
        return new Interval(base + n * incr, len - n * incr);
    }

    public final Sequence rsh(long n) {
        return new Interval(base, len - n * incr);
    }

    public final Sequence take(long n) {
        // Multiplying by incr keeps the sign of len, and so the direction, in the result.
        return new Interval(base, n * incr);
    }

    public final long len() {
        return len * incr;
    }

    public Sequence catenate(Sequence other) {
        if (other instanceof Interval) {
            Interval o = (Interval) other;
            // Only intervals running the same way where the other starts just past this one merge:
            // 1#3 (1, 2, 3) with 4#2 gives 1#5.
            if (incr == o.incr && base + len == o.base) return new Interval(base, len + o.len);
        }
        return super.catenate(other);
    }

    public Value identical(Value other) {
        if (this == other) return TRUE;
        else if (other instanceof Interval) {
            Interval o = (Interval) other;
            return newBool(base == o.base && len == o.len);
        } else return FALSE;
    }

}
