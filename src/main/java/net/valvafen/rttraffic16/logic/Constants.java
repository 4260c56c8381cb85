package net.valvafen.rttraffic16.logic;

/**
 * Marker interface shared by the application classes.
 */
public interface Constants {
}
