/*
 * Starts the program by constructing a MainForm titled "PlayHP Test"; main does nothing else.
 */
package main;

public class PlayHPTestClient
{
	public static void main(String[] args)
	{
		createForm();
	}
	
	private static void createForm()
	{
		new MainForm("PlayHP Test");
	}
}
