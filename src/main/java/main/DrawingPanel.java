package main;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * Using a Swing component, objects can be drawn and used to represent
 * the data model. Drawing happens on a buffered image which is then
 * transferred to the panel. Implemented as a separate thread, this
 * component continuously updates the player position and repaints
 * itself.
 */
public class DrawingPanel extends JPanel implements Runnable{
	private static final long serialVersionUID = -713337227826917330L;
	/**
	 * Checked by run() on every pass. Setting it false ends the loop after the current sleep.
	 */
	public boolean isRunning = true;
	
	private BufferedImage buffImg;
	private Graphics2D buffPane;
	/**
	 * Caches images by resource name. A name is added only after a successful load.
	 */
	private Hashtable<String, Image> loadedImages;
	private DataContainer dataObj;
		
	/**
	 * Constructor passes a reference on the main objects
	 * container that exchanges information with the server
	 * @param data
	 */
	public DrawingPanel(DataContainer data) {
		this.dataObj = data;
		loadedImages = new Hashtable<String, Image>();
	}

	/**
	 * on painting, component requests draw interpreter to generate
	 * a new graphic representation and then draws it at pos 0/0
	 */
	@Override
	public void paintComponent(Graphics g) {
		// The buffer is rebuilt on every paint, so each frame matches the current panel size and
		// data.
		drawGraphic();
		((Graphics2D)g).drawImage(buffImg, null, 0, 0);
	}
	
	/**
	 * using a double buffer, components are placed on a canvas where
	 * then the whole plane is transferred to the UI
	 * first, room-background is placed
	 * then, the current player is drawn on the room
	 * following, all remaining players are drawn
	 * lastly, the ghost is drawn
	 */
	private void drawGraphic() {
		int paneWidth = getWidth();
		int paneHeight = getHeight();
		
		// A fresh image is made per frame at the current size, so nothing from the previous frame
		// carries over.
		buffImg = (BufferedImage)createImage(paneWidth, paneHeight);
		buffPane = buffImg.createGraphics();
		
		// Areas the room background does not cover stay light gray, and so does the whole panel
		// while logged out.
		buffPane.setBackground(Color.LIGHT_GRAY);		
		buffPane.clearRect(0, 0, paneWidth, paneHeight);

		if(dataObj.isLoggedIn) {
			
			// A room id of zero or below draws no background.
			if(dataObj.room.roomId > 0) {
				drawBackground(String.valueOf(dataObj.room.roomId));
			}
			
			// Draw order sets stacking: background, own player, other players, then the ghost on
			// top of all.
			drawPlayer(dataObj.currentUser);
			if(dataObj.playerList != null) {
				for(Player otherPlayer: dataObj.playerList) {
					drawPlayer(otherPlayer);
				}
			}

			drawGhost(dataObj.ghost);			
		}	
		buffPane.dispose();

	}
	
	/**
	 * the relative factor to which sizes of objects need to be adjusted
	 * is derived from the smaller of the panel's width and height
	 * @return relative factor to multiply standard sizes by to suit screen
	 * resolution
	 */
	private float getRelFactor() {
		// Scales the fixed screenWidth by screenHeight layout to fit the panel. For example, a
		// panel wider than tall and half as high as screenHeight gives 0.5, so a 100 unit sprite
		// is drawn 50 pixels wide.
		return (getWidth()>getHeight())? 
				((float)getHeight()/DataContainer.screenHeight):((float)getWidth()/DataContainer.screenWidth);
	}
	
	/**
	 * code that loads a specific resource into the image map for in-
	 * time drawing of previously unused images
	 * @param imgName name of resource to load
	 * @return success of operation
	 */
	private boolean loadImage(String imgName) {
		
		try {
			// The leading slash resolves from the classpath root, so "hair3" loads /res/hair3.png.
			String fullResourcePath = "/res/"+imgName+".png"; 
			URL tempURL = getClass().getResource(fullResourcePath);
			
			if(tempURL == null) {
				throw new Exception("Resource '"+fullResourcePath+"' not found");				
			}
			
			// A Toolkit image may still be loading when it is first drawn. The periodic repaint
			// from run() draws it again until it is complete.
			Image tempImage = Toolkit.getDefaultToolkit().getImage(tempURL);
			loadedImages.put(imgName, tempImage);
			return true;
			
		} catch(Exception ex) {
			
			// Failures are not cached, so a missing resource is looked up and reported again on
			// every redraw.
			System.out.println("Image Load Error: "+ex.getMessage());
		}
		
		return false;
	}


	/**
	 * the ghost is drawn at its position using the "ghost" resource
	 * @param ghost ghost-parameters from server
	 */
	public void drawGhost(Player ghost) {
		
		try {
			// Any exception here, including one from a null ghost, is only logged, and that frame
			// is drawn without the ghost.
			float relFactor = getRelFactor();
			
			int ghostRelXpos = (int)(ghost.xCoord * relFactor);
			int ghostRelYpos = (int)(ghost.yCoord * relFactor);
			
			int ghostWidth = (int)(DataContainer.playerSpriteWidth*relFactor);
			int ghostHeight = (int)(DataContainer.playerSpriteHeight*relFactor);
			
			drawPlayerComponent("ghost", ghostRelXpos, ghostRelYpos, ghostWidth, ghostHeight);
			
		} catch(Exception ex) {
			System.out.println("ghost error: "+ex.getMessage());
		}
	}

	/**
	 * a player is drawn in cartoon style out of 6 components
	 * as a general rule, an object of the player-class actually
	 * represents position data, the real representation of the player
	 * is drawn.
	 * @param player player-data object from server
	 */
	public void drawPlayer(Player player) {
		if(player!=null) {
			try {
				float relFactor = getRelFactor();
								
				int playerRelXpos = (int)(player.xCoord * relFactor);
				int playerRelYpos = (int)(player.yCoord * relFactor);

				int playerWidth = (int)(DataContainer.playerSpriteWidth*relFactor);
				int playerHeight = (int)(DataContainer.playerSpriteHeight*relFactor);
				
				// All six layers share one rectangle and later calls paint over earlier ones, so
				// the eyes end up on top. A face value of 2 loads the resource "face2".
				drawPlayerComponent("face"+player.face, playerRelXpos, playerRelYpos, playerWidth, playerHeight);
				drawPlayerComponent("shirt"+player.shirt, playerRelXpos, playerRelYpos, playerWidth, playerHeight);
				drawPlayerComponent("nose"+player.nose, playerRelXpos, playerRelYpos, playerWidth, playerHeight);
				drawPlayerComponent("hair"+player.hair, playerRelXpos, playerRelYpos, playerWidth, playerHeight);
				drawPlayerComponent("mouth"+player.mouth, playerRelXpos, playerRelYpos, playerWidth, playerHeight);
				drawPlayerComponent("eyes"+player.eyes, playerRelXpos, playerRelYpos, playerWidth, playerHeight);				
				
			} catch(Exception ex) {
				System.out.println("player draw error: "+ex.getMessage());
			}
		}
		
	}
	
	private void drawPlayerComponent(String compName, int xPos, int yPos, int width, int height) {
		
		// Starts true so an already cached name is drawn without reloading.
		boolean imageLoaded = true;
		
		if(!loadedImages.containsKey(compName)) {
			imageLoaded = loadImage(compName);
		}
		
		if(imageLoaded) {
			buffPane.drawImage(loadedImages.get(compName), xPos, yPos, width, height, null);
		}
	}
	
	/**
	 * the background of rooms mainly varies just in
	 * the name of the resource so this method combines the room id with
	 * the resource name
	 * @param roomId room id, used to lookup in the hash-table before
	 * re-loading the resource
	 */
	private void drawBackground(String roomId) {
		
		boolean imageLoaded = true;
		
		if(!loadedImages.containsKey("room"+roomId)) {
			imageLoaded = loadImage("room"+roomId);
		}
				
		if(imageLoaded) {
			
			float relFactor = getRelFactor();
			// The background keeps the screenWidth to screenHeight proportion and is anchored at
			// 0/0, leaving any remaining panel area light gray.
			int width = (int)(DataContainer.screenWidth * relFactor);
			int height = (int)(DataContainer.screenHeight * relFactor);
			
			buffPane.drawImage(loadedImages.get("room"+roomId), 
					0, 0, width, height, null);
		}
		
	}


	/**
	 * inline running thread used to keep draw-activity apart from
	 * click-events
	 */
	@Override
	public void run() {
		while(isRunning){
			// Each axis moves one userSpeed step toward the target and snaps onto it once it is
			// closer than a step. For example, x 100, target 105, speed 10: neither step fits, so
			// x becomes 105.
			if(dataObj.userTargetPoint.x >= (dataObj.currentUser.xCoord + dataObj.userSpeed)) {
				dataObj.currentUser.xCoord += dataObj.userSpeed;
			} else if(dataObj.userTargetPoint.x <= (dataObj.currentUser.xCoord - dataObj.userSpeed)) {
				dataObj.currentUser.xCoord -= dataObj.userSpeed;
			} else {
				dataObj.currentUser.xCoord = dataObj.userTargetPoint.x;
			}
			
			if(dataObj.userTargetPoint.y >= dataObj.currentUser.yCoord + dataObj.userSpeed) {
				dataObj.currentUser.yCoord += dataObj.userSpeed;
			} else if(dataObj.userTargetPoint.y <= dataObj.currentUser.yCoord - dataObj.userSpeed) {
				dataObj.currentUser.yCoord -= dataObj.userSpeed;
			} else {
				dataObj.currentUser.yCoord = dataObj.userTargetPoint.y;
			}
			
			// Edge checks run after the move. Entry positions sit exactly on the 10 margin and the
			// tests are strict, so a player placed by one exit does not trip the opposite exit in
			// the same pass.
			if((dataObj.currentUser.xCoord > DataContainer.screenWidth-DataContainer.playerSpriteWidth-10) && (dataObj.room.exitEast>0)) {
				// The exit id is read from the old room before dataObj.room is replaced. The
				// target is moved too, so the player does not walk back across the edge.
				dataObj.currentUser.room = dataObj.room.exitEast;
				dataObj.currentUser.xCoord = 10;
				dataObj.userTargetPoint.x = 10;
				dataObj.room = dataObj.getRoomData(String.valueOf(dataObj.room.exitEast));
			}
			if((dataObj.currentUser.xCoord < 10) && (dataObj.room.exitWest>0)) {
				dataObj.currentUser.room = dataObj.room.exitWest;
				dataObj.currentUser.xCoord = DataContainer.screenWidth-DataContainer.playerSpriteWidth-10;
				dataObj.userTargetPoint.x = DataContainer.screenWidth-DataContainer.playerSpriteWidth-10;
				dataObj.room = dataObj.getRoomData(String.valueOf(dataObj.room.exitWest));
			}			
			if((dataObj.currentUser.yCoord < 10) && (dataObj.room.exitNorth>0)) {
				dataObj.currentUser.room = dataObj.room.exitNorth;
				dataObj.currentUser.yCoord = DataContainer.screenHeight-DataContainer.playerSpriteHeight-10;
				dataObj.userTargetPoint.y = DataContainer.screenHeight-DataContainer.playerSpriteHeight-10;
				dataObj.room = dataObj.getRoomData(String.valueOf(dataObj.room.exitNorth));
			}			
			if((dataObj.currentUser.yCoord > DataContainer.screenHeight-DataContainer.playerSpriteHeight-10) && (dataObj.room.exitSouth>0)) {
				dataObj.currentUser.room = dataObj.room.exitSouth;
				dataObj.currentUser.yCoord = 10;
				dataObj.userTargetPoint.y = 10;
				dataObj.room = dataObj.getRoomData(String.valueOf(dataObj.room.exitSouth));
			}	
			
			try {
				//draw the updated graphic on the canvas
				repaint();
				// One move every 100 ms, so userSpeed is distance per tenth of a second.
				// Interrupts are ignored and the loop goes on while isRunning holds.
				Thread.sleep(100L);
			} catch(Exception ex) {}
		}
	}
	
	
}
