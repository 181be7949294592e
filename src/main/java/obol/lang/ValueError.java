package obol.lang;

/**
 * Errors raised when a value cannot perform an operation.
 */
public class ValueError extends ObolError
{
    /**
     * This is the operand the receiver failed with; it may be null.
     */
    Value other;

    /** Creating a new ValueError */
    public ValueError(Value receiver, String s, Value other)
    { 
    	super(s); 
    	this.receiver=receiver;
    	this.other=other;
    }

    /**
     * Null receiver or other are omitted from the message together with their separating space.
     */
    public String getMessage()
    { return (receiver==null ? "" : receiver.toString()+" ") + super.getMessage() + (other==null ? "" : " "+other); }

}
