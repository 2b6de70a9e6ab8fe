package main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class MainForm extends JFrame implements MouseListener {
	
	private static final long serialVersionUID = -152870869690218877L;	
	
	private LoginForm logForm;
	private JScrollPane scrollPane;
	private JEditorPane editField;
	private DrawingPanel drawPanel;
	private JTextField textField;
	private StringBuilder displayText = new StringBuilder();
	/**
	 * Shared by the drawing thread, the timer thread and the event thread.
	 */
	private DataContainer playerData = new DataContainer();
	private Timer timer;

	
	public MainForm(String title){
		super(title);	
		initForm();
	}

	/**
	 * application window properties are defined using a larger variety
	 * of java swing elements
	 */
	private void initForm() {
		setSize(500,300);
		setLocation(300,300);
		
		//closing the main window exits the application
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout(5,5));

		drawPanel = new DrawingPanel(playerData);
		add(drawPanel, BorderLayout.CENTER);		
		
		editField = new JEditorPane("text/html;charset=utf8","");
		editField.setEditable(false);
		editField.setContentType("text/html;charset=utf8");
		
		scrollPane = new JScrollPane(editField,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setPreferredSize(new Dimension(200, 200));

		add(scrollPane, BorderLayout.AFTER_LINE_ENDS);

		textField = new JTextField();
		textField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			
			@Override
			public void keyReleased(KeyEvent e) {}
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					sendChatMessage();
				}
				
			}
		});
		
		add(textField, BorderLayout.AFTER_LAST_LINE);
		
		playerData.setChatDisplay(this);
		
		//register mouse listener to catch click walk-events
		drawPanel.addMouseListener(this);

		//create a timer-thread to refresh data in given interval
		timer = new Timer();
		// playerData is a TimerTask. It first runs after 1000 ms, then every 10 ms on the timer's
		// own thread.
		timer.schedule(playerData, 1000, 10);
		
		//create a drawing-thread to reflect x- and y-changes in animation
		Thread panelUpdate = new Thread(drawPanel);
		// Starts the move-and-repaint loop of DrawingPanel.run() on its own thread, before any
		// login.
		panelUpdate.start();
		
		
		//finally draw yourself on UI
		setVisible(true);
		repaint();
				
		logForm = new LoginForm();
		logForm.addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {
			}
			
			@Override
			public void windowIconified(WindowEvent e) {}
			
			@Override
			public void windowDeiconified(WindowEvent e) {}
			
			@Override
			public void windowDeactivated(WindowEvent e) {}
			
			@Override
			public void windowClosing(WindowEvent e) {}
			
			@Override
			public void windowClosed(WindowEvent e) {
				
				// Fires after the login form is disposed, both on submit and on the window button.
				// Only a submit carries credentials.
				if(logForm.submitted) {
					playerData.loginPlayer(logForm.userName, logForm.userPwd);
				}				
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
				
			}
		});
		
		addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {}
			
			@Override
			public void windowIconified(WindowEvent e) {}
			
			@Override
			public void windowDeiconified(WindowEvent e) {}
			
			@Override
			public void windowDeactivated(WindowEvent e) {}
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Runs before EXIT_ON_CLOSE ends the process. The timer is stopped first, then
				// logout is sent only when logged in.
				timer.cancel();
				if(playerData.isLoggedIn) {
					playerData.logoutPlayer();
				}
			}
			
			@Override
			public void windowClosed(WindowEvent e) {}
			
			@Override
			public void windowActivated(WindowEvent e) {}
		});
		
		
		// Puts the login form's lower right corner at the main window's center. With the main
		// window at 300/300 sized 500x300 and a 200x150 form, the form goes to 350/300.
		logForm.showForm(getLocationOnScreen().x+(getWidth()/2)-logForm.getWidth(),
				getLocationOnScreen().y+(getHeight()/2)-logForm.getHeight());
				
	}

	/**
	 * A simple wrapper which reads the chat-textcontrol and
	 * forwards it through the DataContainer-Object
	 */
	private void sendChatMessage() {

		String chatParameter = "";
		
		try {
			// Each value is URL encoded as UTF-8 form data.
			chatParameter = "messages[sender]="+URLEncoder.encode(String.valueOf(playerData.currentUser.id), "UTF-8") +
					"&messages[position]="+URLEncoder.encode(String.valueOf(playerData.currentUser.room), "UTF-8") +
					"&messages[message]="+URLEncoder.encode(textField.getText(), "UTF-8") +
					"&messages[tstamp]=1";
		} catch(UnsupportedEncodingException ex) {
			System.out.println("Error: "+ex.getMessage());
		}
		
		playerData.serverConnection.sendData("setdata.php", chatParameter);
		
		textField.setText("");
	}
	
	/**
	 * Adds some text to the right side JScrollPane-Element
	 * @param text
	 */
	public void writeText(String text) {
		// The whole accumulated HTML is set each time. Moving the caret to the end scrolls to the
		// newest line.
		displayText.append(wrapText(text)+"<br>");
		editField.setText(displayText.toString());
		editField.setCaretPosition(editField.getDocument().getLength());
		repaint();
	}

	/**
	 * wraps text at a standard line-length defined inside this function
	 * target between each line is to not go to new line in the middle of a 
	 * word but somewhere in between/at the end
	 * @param text
	 * @return text with inserted <br> tags
	 */
	private String wrapText(String text) {
		
		int wrapWidth = 40; //specify wrap width here
		// Escaping comes before newline conversion, so the inserted <br> tags are the only markup
		// and are not escaped themselves.
		text = escapeHtml(text);
		// \r\n first becomes a single \r, so it yields one <br> rather than two.
		text = text.replace("\r\n", "\r").replace("\n", "<br>").replace("\r", "<br>");
		
		int newBreakPos; 
		int lookupIndex = 0;		
		
		while(lookupIndex+wrapWidth<text.length()) {
			
			int nextBreak = text.indexOf("<br>",lookupIndex);
			
			if(nextBreak >= 1 && nextBreak <= lookupIndex + wrapWidth) {
				//no need to insert another line-break if already written a
				//line shorter than max. wrap width; continue behind the tag
				lookupIndex = nextBreak + 4;
			} else {
				//try to find a suitable place to insert a <br> tag
				//preferably at a space, else after a comma or period,
				//else exactly at last char
				newBreakPos = text.lastIndexOf(" ", lookupIndex + wrapWidth);
				
				if(newBreakPos<lookupIndex) newBreakPos = text.lastIndexOf(",", lookupIndex + wrapWidth);
				if(newBreakPos<lookupIndex) newBreakPos = text.lastIndexOf(".", lookupIndex + wrapWidth);
				if(newBreakPos<lookupIndex) {
					newBreakPos = lookupIndex + wrapWidth;
					//do not split a character entity
					int ampPos = text.lastIndexOf('&', newBreakPos - 1);
					// Backs up to the & when an entity straddles the cut. For example, & at 38 and
					// ; at 42 with a cut at 40 moves the cut to 38.
					if(ampPos >= lookupIndex && text.indexOf(';', ampPos) >= newBreakPos) {
						newBreakPos = ampPos;
					}
				}
				
				// The break goes before the chosen character, and +5 skips the 4-char tag plus
				// that character. For example, 50 chars with a space at 30: <br> lands at 30, the
				// space moves to 34, and scanning resumes at 35.
				text = text.substring(0,newBreakPos)+"<br>"+text.substring(newBreakPos);
				lookupIndex = newBreakPos+5;
			}			
		}	
		
		return text;
	}
	
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	@Override
	public void mouseClicked(MouseEvent e) {
		
		if(!playerData.isLoggedIn) {
			
			if(!logForm.isVisible()) {
				logForm.showForm(
						getLocationOnScreen().x+(getWidth()/2)-logForm.getWidth(),
						getLocationOnScreen().y+(getHeight()/2)-logForm.getHeight());
			}

		} else {
			
			// Scales by 800 over the shorter panel side. A 400x300 panel gives about 2.67, so a
			// click at 150/150 targets 375/350.
			float relFactor = 800f/((drawPanel.getWidth()>drawPanel.getHeight())? 
					drawPanel.getHeight():drawPanel.getWidth());
			
			//register a click on the drawpanel while logged in creates a move event of 
			//player to target point
			Point walkToPoint = new Point();
			walkToPoint.x = (int)(e.getPoint().x*relFactor-25f);
			walkToPoint.y = (int)(e.getPoint().y*relFactor-50f);
			
			//make sure user will never walk out of drawPanel border
			if(walkToPoint.x > 750) walkToPoint.x = 750;
			if(walkToPoint.y > 700) walkToPoint.y = 700;
			if(walkToPoint.x < 0) walkToPoint.x = 0;
			if(walkToPoint.y < 0) walkToPoint.y = 0;
			
			playerData.userTargetPoint = walkToPoint;
			// Speed follows the panel width at click time. For example, width 500 gives 22 per
			// step of the drawing loop.
			playerData.userSpeed = (int)Math.sqrt(drawPanel.getWidth());
		}
			
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

}
