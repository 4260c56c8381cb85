/*
 * Carries the server's fault string and code in the message, as in "XMLRPC Fault: bad [code 4]",
 * and also through getters so callers can branch on the code.
 */
package net.valvafen.rttraffic16.xmlrpc;

/**
 * A fault returned by the XML-RPC server.
 */
public class XMLRPCFault extends XMLRPCException {
    private String faultString;
    private int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
        this.faultString = faultString;
        this.faultCode = faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
