package obol.lang;

/**
 * A node that records the source line it was parsed from.
 */
public interface LineNumbered<E>
{
  E setLine(int line);
}
