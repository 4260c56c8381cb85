package net.valvafen.rttraffic16.xmlrpc;

/**
 Any class that implements this interface can be serialized.
 */
public interface XMLRPCSerializable {
    /**
     Return an Object representing the class that is to be serialized.
     */
    public Object getSerializable();
}
