package obol.lang;

/** A record extended by another, whose fields take precedence */

public class ExtendedRecord extends Record
{
  public ExtendedRecord(Record base, Record ext)
  { super(new ExtendEnv<String, Value>(base.rec, ext.rec));
  }
}
