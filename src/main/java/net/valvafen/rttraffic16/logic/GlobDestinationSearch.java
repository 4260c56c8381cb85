/*
 * Plain holder for a destination string and its type, both null until set; the fields are
 * package-visible alongside the getters and setters.
 */
package net.valvafen.rttraffic16.logic;

public class GlobDestinationSearch
{
    String Destination = null;
    String DestinationType = null;
    public String getDestination()
    {
        return Destination;
    }
    public void setDestination(String destination)
    {
        this.Destination = destination;
    }
    public String getDestinationType()
    {
        return DestinationType;
    }
    public void setDestinationType(String destinationType)
    {
        this.DestinationType = destinationType;
    }
}
