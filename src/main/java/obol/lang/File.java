package obol.lang;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.PrintWriter;

/**
 * A file: reader() gives a ReadStream on it and writer() a PrintStream; the methods of
 * java.io.File answer the rest.
 */
public class File extends JavaObject
{
  public File(String name) { super(new java.io.File(name)); }

  public Value doApplyMethod(String field, Tuple args)
  { try
    { if (field == "reader") return new ReadStream(new LineNumberReader(new FileReader((java.io.File) obj)));
      if (field == "writer") return new PrintStream(new PrintWriter(new FileWriter((java.io.File) obj)));
    }
    catch (java.io.IOException e)
    { return Error("cannot " + field + "(): " + e.getMessage());
    }
    return super.doApplyMethod(field, args);
  }
}
