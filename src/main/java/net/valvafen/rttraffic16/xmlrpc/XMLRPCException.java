package net.valvafen.rttraffic16.xmlrpc;

/**
 * Transport or parse failure of an XML-RPC call; the original error is kept as the cause.
 */
public class XMLRPCException extends Exception {

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Exception cause) {
        super(cause);
    }
}
