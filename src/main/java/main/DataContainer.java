/*
 * Holds the client's shared game state and keeps it in step with the server over HTTP through a
 * DataConnector. Construction reads the base URL from a parameter file, and loginPlayer must
 * succeed (setting isLoggedIn, currentUser and room) before the timer-driven run method does any
 * work. Each run posts the user's position to setdata.php, rebuilds playerList and the ghost
 * position from the reply, and then polls getdata.php for new chat lines that go to the MainForm.
 * Replies are read by JSONReader into string tables whose values are themselves re-read one
 * nesting level at a time, and getFirstItemFromKey wraps that pattern for single-record queries.
 * playerData caches players by uid string, so updateServer fetches a newcomer's looks and name
 * once.
 */
package main;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.swing.JOptionPane;

/**
 * Extends TimerTask so a java.util.Timer can call run repeatedly.
 */
public class DataContainer extends TimerTask {

    public static int screenWidth = 800;
    public static int screenHeight = 800;
    public static int playerSpriteWidth = 50;
    public static int playerSpriteHeight = 100;
    public Player currentUser;
    /**
     * Other players from the last update, never including the current user; the array is replaced
     * as a whole, not edited in place.
     */
    public Player[] playerList = new Player[0];
    /**
     * When a reply lacks prio_ghost, its xCoord is set to -200 and its yCoord is kept.
     */
    public Player ghost = new Player();
    public Room room = new Room();
    public Hashtable<String,Player> playerData = new Hashtable<String, Player>();
    public Point userTargetPoint = new Point(0,0);
    public int userSpeed = 10;
    public DataConnector serverConnection;
    public Boolean isLoggedIn = false;
    /**
     * While this is null, run skips the chat poll entirely.
     */
    private MainForm chatDisplay = null;
    /**
     * Local clock time of the last completed chat poll, used to space polls at least 500 ms apart.
     */
    private long latestChatTimestamp = 0;
    /**
     * Newest server tstamp seen so far; it starts at the local construction time, so the first
     * query asks for tstamp greater than that value.
     */
    private long latestChatServerTimestamp = 0;
    private Boolean showTime = false;
    
    public DataContainer() {
    	// This default stays in force when the parameter file is missing or has no baseurl entry.
    	serverConnection = new DataConnector("http://localhost/PlayHP/");
    	// serverConnection must exist before this call, because readParameterFile passes the
    	// configured URL to setBaseUrl.
    	readParameterFile();
    	currentUser = new Player();
    	latestChatTimestamp = (new Date()).getTime();
    	latestChatServerTimestamp = latestChatTimestamp;
    }

    public void setChatDisplay(MainForm chatDisplay) {
    	this.chatDisplay = chatDisplay;
    }
    
    private void readParameterFile() {
    	try {
 	        // The relative name is resolved against the process's working directory.
 	        FileInputStream filestream = new FileInputStream("testClientParam.ini");
	        InputStream inStream = new DataInputStream(filestream);
	        BufferedReader templateReader = new BufferedReader(new InputStreamReader(inStream));
	        String inputLine = null;
	        String[] paramArray;
	        Hashtable<String,String> paramTable = new Hashtable<String, String>();
	        
	        while((inputLine = templateReader.readLine()) != null) {
	        	paramArray = inputLine.split("=",2);
	        	if (paramArray.length == 2) {
	        		paramTable.put(paramArray[0].toLowerCase().trim(), paramArray[1].trim());
	        	}
	        }
	        templateReader.close();
	        
	        if (paramTable.containsKey("baseurl")) {
	        	serverConnection.setBaseUrl(paramTable.get("baseurl"));
	        	System.out.println("connecting to " + paramTable.get("baseurl"));
	        }
	        else {
	        	// Jumping to the catch here also means showtime is never read, so showTime stays
	        	// false when baseurl is absent.
	        	throw new Exception("'baseurl' parameter not found.");
	        }
	        if (paramTable.containsKey("showtime")) {
	        	System.out.println("timeparam : \"" + paramTable.get("showtime") + "\"");
	        	// Only a trimmed value of exactly "1" turns timing output on.
	        	if (paramTable.get("showtime").compareTo("1") == 0) {
	        		showTime = true;
	        	}
	        }
    	}
    	catch (Exception ex) {
        	System.out.println(ex.getMessage() + " Trying to connect to 'localhost'.");    		
        }
    }
    
    @Override
    public void run() {
    	// Does nothing until login has both set isLoggedIn and given the user a positive room.
    	if (this.isLoggedIn && (this.currentUser.room > 0)) {
	    	updateServer();
	    	if (chatDisplay != null) {
	    		updateChat();
	    	}
    	}
    }
    
    private void updateServer() {
    	String httpResult;
    	long startTime = (new Date()).getTime();
        try {
        	String coordXString = Integer.toString(currentUser.xCoord);
        	String coordYString = Integer.toString(currentUser.yCoord);
        	String newData = "";
        	// The room field is sent only when it is positive.
        	if (currentUser.room > 0) {
                newData = "userdata[xpos]=" + URLEncoder.encode(coordXString,"UTF-8") +
                		"&userdata[ypos]=" + URLEncoder.encode(coordYString,"UTF-8") +
                		"&userdata[room]=" + URLEncoder.encode(Integer.toString(currentUser.room),"UTF-8");
        	}
        	else {
                newData = "userdata[xpos]=" + URLEncoder.encode(coordXString,"UTF-8") +
                		"&userdata[ypos]=" + URLEncoder.encode(coordYString,"UTF-8");
        	}
            httpResult = serverConnection.sendData("setdata.php",newData);
        	if (showTime) {
        		System.out.print("netTime: " + ((new Date()).getTime() - startTime));
        	}
            
            JSONReader jReader = new JSONReader(httpResult);
    		Hashtable<String,String> rootData = jReader.readInput();
    		Hashtable<String,String> userData;
    		Enumeration<String> allUsers;
    		// Without prio_userdata, playerList and the ghost both keep their previous values.
    		if (rootData.containsKey("prio_userdata")) {
    			jReader.setInputString(rootData.get("prio_userdata"));
    			userData = jReader.readInput();
    			allUsers = userData.elements();
    			if (userData.size() > 0) {
    				// Sized for every entry, but the current user and entries that fail to parse
    				// are skipped, so copyOf below trims to arrayCount; three entries, one of them
    				// the user, give a list of two.
    				Player[] newUserList = new Player[userData.size()];
    				int arrayCount = 0;
    				while (allUsers.hasMoreElements()) {
    					String user = allUsers.nextElement();
    					jReader.setInputString(user);
    					Hashtable<String,String> userInfo = jReader.readInput();
    					// The uid is compared as a string against the current user's id.
    					if (userInfo.containsKey("uid") && !(userInfo.get("uid").equals(String.valueOf(this.currentUser.id)))) {
    						try {
        	                	String tempUidString = userInfo.get("uid");
        	                	// A cache hit reuses the same Player object, so its coordinates
        	                	// are updated in place.
        	                	if (playerData.containsKey(tempUidString)) {
        	                		newUserList[arrayCount] = playerData.get(tempUidString);
        	                	}
        	                	else {
        	                		// A cache miss costs two extra getdata.php requests inside
        	                		// this loop, before the next entry is read.
        	                		Player tempPlayer = getPlayerData(Integer.parseInt(tempUidString));
        	                		playerData.put(tempUidString,tempPlayer);
        	                		newUserList[arrayCount] = tempPlayer;
        	                	}
        	                	// If xpos or ypos is missing or not a number, parseInt throws;
        	                	// arrayCount is not advanced, so the slot is overwritten by the
        	                	// next entry or cut off by copyOf, while a newly fetched player
        	                	// stays cached.
        	                	newUserList[arrayCount].xCoord = Integer.parseInt(userInfo.get("xpos"));
        	                	newUserList[arrayCount].yCoord = Integer.parseInt(userInfo.get("ypos"));
        	                	arrayCount++;
    		                }
    		                catch (Exception ex) {
    		                	System.out.println("Error: " + ex.getMessage());
    	            		}
    					}
    				}
    				this.playerList = Arrays.copyOf(newUserList, arrayCount);
    			}
    			else {
    				this.playerList = new Player[0];
    			}
    			// Re-reads the whole reply from the top rather than reusing rootData.
    			Hashtable<String,String> ghostInfo = getFirstItemFromKey(httpResult,"prio_ghost");
    			if (ghostInfo.size() > 0) {
    				ghost.xCoord = Integer.parseInt(ghostInfo.get("xpos"));
    				ghost.yCoord = Integer.parseInt(ghostInfo.get("ypos"));
    			}
    			else {
    				ghost.xCoord = -200;
    			}
    			if (showTime) {
	    			Hashtable<String,String> debugInfo = getFirstItemFromKey(httpResult,"debuginfo");
		            Enumeration<String> allDebugInfo = debugInfo.elements();
		            if (allDebugInfo.hasMoreElements()) {
		            	String info = allDebugInfo.nextElement();
		            	System.out.print(",serverTime: " + info);
		            }
    			}
    		}
            
        }
        catch (Exception ex) {
        	System.out.println("Error : " + ex.getMessage());
		}
        // Printed even when the update failed, so the line always ends the timing output.
        if (showTime) {
        	System.out.println(",updateTime: " + ((new Date()).getTime() - startTime));
        }
    }

    private void updateChat() {
    	String newData = "";
    	try {
    		long tempTimeStamp = (new Date()).getTime();
    		// latestChatTimestamp is only advanced after a poll gets through without an exception,
    		// so a failed poll is retried on the next run.
    		if ((tempTimeStamp  - this.latestChatTimestamp) > 500) {
				// For a last server tstamp of 1000 in room 3 this gives "tstamp>1000 AND
				// position=3", which is then URL-encoded.
				String messageCond = "tstamp>" + String.valueOf(this.latestChatServerTimestamp) + " AND position=" + this.currentUser.room;
				newData = "groups[messages]=" + URLEncoder.encode(messageCond,"UTF-8");
				String httpResult = serverConnection.sendData("getdata.php",newData);
				
				JSONReader jReader = new JSONReader(httpResult);
				Hashtable<String,String> rootData = jReader.readInput();
				if (rootData.containsKey("messages")) {
					jReader.setInputString(rootData.get("messages"));
					Hashtable<String,String> messageData = jReader.readInput();
					Enumeration<String> allMessages = messageData.elements();
					while (allMessages.hasMoreElements()) {
						String message = allMessages.nextElement();
						jReader.setInputString(message);
						Hashtable<String,String> messageInfo = jReader.readInput();
						//the latest server timestamp is tracked so that messages already shown are not requested again.
						if (messageInfo.containsKey("message") && messageInfo.containsKey("tstamp")) {
							long serverTstamp = Long.parseLong(messageInfo.get("tstamp"));
							// Keeps the maximum, so messages arriving in any order still move the
							// cutoff forward.
							if (this.latestChatServerTimestamp < serverTstamp) this.latestChatServerTimestamp = serverTstamp;
							String senderName = "unknown";
							if (messageInfo.containsKey("sender")) {
								int senderId = Integer.parseInt(messageInfo.get("sender"));
								if (senderId != this.currentUser.id) {
									// A sender not in the current playerList stays "unknown"; if
									// several players share the id, the last one wins.
									for(Player tempPlayer : playerList) {
										if (tempPlayer.id == senderId) {
											senderName = tempPlayer.name;
										}
									}
								} else {
									senderName = this.currentUser.name;
								}
							}
							// Messages are written in Hashtable enumeration order, which is
							// unspecified and may differ from tstamp order.
							chatDisplay.writeText(senderName + ":" + messageInfo.get("message"));
						}
					}
				}
				this.latestChatTimestamp = tempTimeStamp;
    		}
    		
    	}
    	catch (Exception ex) {
			System.out.println("chat error: " + ex.getMessage());
		}
    }
    
    /**
     * Builds a Player from two requests, looks then user data; id is always set, and any field
     * whose request or parse fails keeps the Player default.
     */
    private Player getPlayerData(int playerId) {
		String httpResult;
    	String playerIdString = String.valueOf(playerId);
    	Player resultPlayer = new Player();
    	resultPlayer.id = playerId;
    	String newData = "";
        try {
        	// "%3d" is the encoded '=', so an id of 42 sends groups[userlooks]=person%3d42,
        	// meaning person=42.
        	newData = "groups[userlooks]=person%3d" + URLEncoder.encode(playerIdString,"UTF-8");
		}
        catch (UnsupportedEncodingException ex) {
			System.out.println("encoding error: " + ex.getMessage());
		}
		httpResult = serverConnection.sendData("getdata.php",newData);

        Hashtable<String,String> userInfo = getFirstItemFromKey(httpResult,"userlooks");
        try {
        	// The fields are parsed in order, so a failure keeps the values already set and leaves
        	// the remaining ones at their defaults.
        	resultPlayer.eyes = Integer.parseInt(userInfo.get("eyes"));
        	resultPlayer.face = Integer.parseInt(userInfo.get("face"));
        	resultPlayer.hair = Integer.parseInt(userInfo.get("hair"));
        	resultPlayer.nose = Integer.parseInt(userInfo.get("nose"));
        	resultPlayer.mouth = Integer.parseInt(userInfo.get("mouth"));
        	resultPlayer.shirt = Integer.parseInt(userInfo.get("shirt"));
        }
        catch (Exception ex) {
			System.out.println("user data error: " + ex.getMessage());
		}
        
        try {
        	newData = "groups[userdata]=uid%3d" + URLEncoder.encode(playerIdString,"UTF-8");
        } 
        catch (UnsupportedEncodingException ex) {
			System.out.println("data encoding error: " + ex.getMessage());
		}
        httpResult = serverConnection.sendData("getdata.php",newData);

        userInfo = getFirstItemFromKey(httpResult,"userdata");
        try {
        	// Hashtable.get returns null for a missing key, so an absent username leaves name null
        	// instead of throwing.
        	resultPlayer.name = userInfo.get("username");
        }
        catch (Exception ex) {
			System.out.println("data error : " + ex.getMessage());
		}
        
        return resultPlayer;
    }
    
    /**
     * Two lookups: the current user's record supplies the room id, which is then resolved to a
     * full Room.
     */
    public Room getRoomData() {
    	Room resultRoom = new Room();
    	String httpResult;
    	String userId = String.valueOf(this.currentUser.id);
        String newData = "";
        try {
        	newData = "groups[userdata]=uid%3d"+ URLEncoder.encode(userId,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Error: " + e.getMessage());
		}
        httpResult = serverConnection.sendData("getdata.php",newData);
        Hashtable<String,String> userInfo = getFirstItemFromKey(httpResult,"userdata");
        // A record without a room key yields a default Room.
        if (userInfo.containsKey("room")) {
        	resultRoom = getRoomData(userInfo.get("room"));
        }
    	return resultRoom;
    }
    
    public Room getRoomData(String roomIdString) {
    	Room resultRoom = new Room();
    	String httpResult;
     	String newData = "";
        try {
			newData = "groups[room]=id%3d"+ URLEncoder.encode(roomIdString,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Error: " + e.getMessage());
		}
        httpResult = serverConnection.sendData("getdata.php",newData);
        Hashtable<String,String> roomInfo = getFirstItemFromKey(httpResult,"room");
        // Fewer than five fields counts as no room, and a default Room is returned.
        if (roomInfo.size() > 4) {
        	try {
	        	resultRoom.roomName = roomInfo.get("roomname");
	        	resultRoom.exitNorth = Integer.parseInt(roomInfo.get("exitnorth"));
	        	resultRoom.exitEast = Integer.parseInt(roomInfo.get("exiteast"));
	        	resultRoom.exitSouth = Integer.parseInt(roomInfo.get("exitsouth"));
	        	resultRoom.exitWest = Integer.parseInt(roomInfo.get("exitwest"));
	            // roomId is only set after every exit parses, so a failed parse leaves it at the
	            // Room default.
	            resultRoom.roomId = Integer.parseInt(roomIdString);
        	}
            catch (Exception ex) {
            	System.out.println("room data error:" + ex.getMessage());
    		}
        }

        return resultRoom;
    }
    
    /**
     * Returns the first record under lookupKey in enumeration order, which with several records is
     * not a fixed one, or an empty table when the key is missing or holds no records.
     */
    private Hashtable<String,String> getFirstItemFromKey(String jsonString, String lookupKey) {
    	Hashtable<String,String> rootData;
    	Hashtable<String,String> keyData;
		Enumeration<String> keyDataEnum;
        JSONReader jReader = new JSONReader(jsonString);
		rootData = jReader.readInput();
        try {
        	if (rootData.containsKey(lookupKey)) {
        		jReader.setInputString(rootData.get(lookupKey));
        		keyData = jReader.readInput();
        		keyDataEnum = keyData.elements();
        		if (keyDataEnum.hasMoreElements()) {
        			jReader.setInputString(keyDataEnum.nextElement());
        			return jReader.readInput();
        		}
        	}
        }
        catch (Exception ex) {
			System.out.println("JSON error : " + ex.getMessage());
		}
		return new Hashtable<String,String>();
    }
    
    public Boolean loginPlayer(String username, String password) {
        String loginParameter = "";
        String currentTimeStamp = String.valueOf((new Date()).getTime());
        
        // The timestamp is prefixed to the password before hashing, e.g. "12345" and "pw" give
        // "12345pw".
        String stampAndPwd = currentTimeStamp + password;
        // If MD5 is unavailable the array stays empty, so pwdVal is sent as an empty string.
        byte[] md5Bytes = new byte[0];
        
        try {
	        MessageDigest md5 = MessageDigest.getInstance("MD5");
	        
	        md5.reset();
	        md5.update(stampAndPwd.getBytes());
	        md5Bytes = md5.digest();
        }
        catch (NoSuchAlgorithmException ex) {
        	System.out.println("md5 error : " + ex.getMessage());
        }
        
        StringBuffer tempPwdVal = new StringBuffer();
        String hexString;

        for (int i = 0; i < md5Bytes.length; i++) {
        	// Masking with 0xFF turns a negative byte into 0 to 255: -1 becomes "ff" and 10
        	// becomes "a", padded to "0a"; the 16 MD5 bytes give 32 hex characters.
        	hexString = Integer.toHexString(0xFF & md5Bytes[i]);
        	while(hexString.length() < 2) {
        		hexString = "0" + hexString;
        	}
        	tempPwdVal.append(hexString);
        }
        String pwdVal = tempPwdVal.toString();

        try {
        	// loginTime carries the same timestamp that was hashed into pwdval.
        	loginParameter = "username=" + URLEncoder.encode(username,"UTF-8") + "&pwdval=" + URLEncoder.encode(pwdVal,"UTF-8") +
        		"&loginTime=" + URLEncoder.encode(currentTimeStamp,"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			System.out.println("encoding error : " + ex.getMessage());
		}
        
        String httpResult = serverConnection.sendData("login.php",loginParameter);

        JSONReader jReader = new JSONReader(httpResult);
        Hashtable<String,String> resultHash = jReader.readInput();
        
        // An error key takes priority over any login key in the same reply.
        if (resultHash.containsKey("error")) {
        	System.out.println(resultHash.get("error"));
    		JOptionPane.showMessageDialog(null, resultHash.get("error"), "Login Error",
    				JOptionPane.ERROR_MESSAGE);
        	return false;
        }
        else if (resultHash.containsKey("login")) {
        	if (resultHash.get("login").equals("success")) {
        		int playerId = 0;
        		if (resultHash.containsKey("userid")) {
        			try {
        				playerId = Integer.parseInt(resultHash.get("userid"));
        			}
        			catch (Exception ex) {
						//an invalid id leaves playerId at 0
					}
        		}
        		// A missing or invalid userid still ends in a successful login, but with room 0 so
        		// run does nothing.
        		if (playerId > 0) {
        			this.currentUser = this.getPlayerData(playerId);
        			// getRoomData reads this.currentUser.id, so currentUser must be assigned
        			// first.
        			this.room = this.getRoomData();
        			// Copying roomId into currentUser.room is what lets run start sending updates.
        			this.currentUser.room = this.room.roomId;
        		}
        		this.isLoggedIn = true;
        		return true;
        	}
        	else {
        		JOptionPane.showMessageDialog(null, "undefined error", "Login Error",
        				JOptionPane.ERROR_MESSAGE);
        		System.out.println("Login Error");
        		return false;
        	}
        }
        
    	// A reply with neither error nor login fails without showing a dialog.
    	return false;
    }
    
    public Boolean logoutPlayer() {
    	// Only a user with a positive id can log out, and isLoggedIn is cleared only on a success
    	// reply.
    	if (this.currentUser.id > 0) {
    		String logoutParameter = "userId=" + String.valueOf(this.currentUser.id);

            String httpResult = serverConnection.sendData("logout.php",logoutParameter);

            JSONReader jReader = new JSONReader(httpResult);
            Hashtable<String,String> resultHash = jReader.readInput();
            
            if (resultHash.containsKey("error")) {
            	System.out.println(resultHash.get("error"));
        		JOptionPane.showMessageDialog(null, resultHash.get("error"), "Logout Error",
        				JOptionPane.ERROR_MESSAGE);
            	return false;
            }
            else if (resultHash.containsKey("logout")) {
            	if (resultHash.get("logout").equals("success")) {
            		this.isLoggedIn = false;
            		return true;
            	}
            	else {
            		JOptionPane.showMessageDialog(null, "undefined error", "Logout Error",
            				JOptionPane.ERROR_MESSAGE);
            		return false;
            	}
            }
    	}
    	return false;
    }
}
