/*
 * Declares an empty subclass of Value that adds no fields or methods.
 */
package obol.lang;

public class PrimitiveValue extends Value
{
}
