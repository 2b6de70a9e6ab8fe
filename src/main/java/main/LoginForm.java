package main;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * default-implementation of a basic ui-window allowing a user to
 * login to the backend server. basically a small window with controls.
 * can be hidden or shown.
 */
public class LoginForm extends JFrame {

	private static final long serialVersionUID = 2241314278604834420L;

	/**
	 * Read by the window listener after the form closes. userName is trimmed, while userPwd is
	 * kept exactly as typed.
	 */
	public String userName = "";
	public String userPwd = "";
	/**
	 * True only after the Login button or Enter in the password field. Closing with the window
	 * button leaves it false, so no login is attempted.
	 */
	public Boolean submitted = false;
	
	private JTextField tfUsername;
	private JPasswordField pfPassword;
	private JButton btnLogin;
	
	public LoginForm() {
		initForm();
	}
	
	private void initForm() {
		setSize(200,150);
		setResizable(false);
		// Keeps the form above the main window while it is shown.
		setAlwaysOnTop(true);		
		
		//closing disposes the login window so listeners receive windowClosed
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// One column, with rows stacked in the order components are added.
		setLayout(new GridLayout(0,1));
		
		JLabel lbUsername = new JLabel("Username");
		JLabel lbPassword = new JLabel("Password");
		tfUsername = new JTextField();
		pfPassword = new JPasswordField();		
		
		btnLogin = new JButton("Login");
		btnLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				submitLogin();
			}
		});
		
		//register an enter-button listener which moves on to the password box
		tfUsername.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
			}
			
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					//enter in username box focuses password box
					pfPassword.grabFocus();
				}				
			}
		});
		
		//register an enter-button listener which will fire a login process
		//	without the user clicking the submit-button
		pfPassword.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
			}
			
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					//enter in password box clicks submit-button
					btnLogin.doClick();
				}				
			}
		});		
		
		
		add(lbUsername);
		add(tfUsername);
		add(lbPassword);
		add(pfPassword);
		add(btnLogin);
	}
	
	private void submitLogin() {
		
		this.userName = tfUsername.getText().trim();
		
		char[] pwdArray = pfPassword.getPassword();
		this.userPwd = "";
		
		for(int i=0; i<pwdArray.length; i++) {
			this.userPwd = this.userPwd + pwdArray[i];
		}
		
		// Must be set before the closing event, because the resulting dispose fires windowClosed
		// listeners that read this flag.
		submitted = true;
		//intentionally fire a windowEvent of type closing in order
		//to notify external object that the login-process has just started
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	public void showForm(int xpos, int ypos) {
		setLocation(xpos,ypos);
		setVisible(true);
		
		//reset flag that lets outside classes know of a login process
		submitted = false;
		repaint();
	}
	
}
