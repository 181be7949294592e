package obol.lang;

/** The value of a declaration expression which is not intended as a module */

public class Declarations extends Record
{

    public Declarations(Env<String, Value> rec)
    {
        super(rec);
        BRA = "let";
        KET = " ";
        PUNCT = " and";
    }

    /**
     * When bound to a name, this becomes a Module over the same record.
     */
    public Value bindValue()
    {
        return new Module(rec);
    }

    public void doImportInto(KnotEnv<String, Value> env)
    {
        env.add(rec);
    }

    /**
     * At top level the names are added, and "_" is reset to NOTHING.
     */
    public void topLevelBehaviour(MutableEnv<String, Value> env)
    {
        env.add(rec);
        env.add("_", Value.NOTHING);
    }
}
