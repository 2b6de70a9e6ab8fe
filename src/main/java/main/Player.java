/*
 * Mutable record of one player's id, position, room, appearance values and name; ints default to
 * zero.
 */
package main;

public class Player
{
	public int id = 0, xCoord = 0, yCoord = 0, room = 0, hair = 0, nose = 0, mouth = 0, eyes = 0, face = 0, shirt = 0, lastUpdate = 0;
	public String name = "";
}
