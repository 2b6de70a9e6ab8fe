/*
 * Mutable record of a room's id, name and four exit values; roomId starts at -1.
 */
package main;

public class Room
{
	public int roomId = -1;
	public String roomName;
	public int exitNorth;
	public int exitEast;
	public int exitSouth;
	public int exitWest;
}
