/*
 * Runs the client classes end to end against a GameServer that is started in this JVM on a free
 * port before each test and stopped after it. Each test also rewrites testClientParam.ini, so
 * every client object it creates reads that server's address. Tests drive the Swing code directly
 * instead of through real input: click and pressEnter call the registered listeners, close fires
 * windowClosing itself, and field reads private members by reflection. Asynchronous effects are
 * polled with waitFor, which fails after ten seconds. printed captures standard output, and
 * dialogsDuring records and dismisses option dialogs from a second thread.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

/**
 * Runs the client's jobs against the game server's stand-in, in this JVM on a free port. The
 * windows need a display (Xvfb without one).
 */
class ClientTest {

	/**
	 * JUnit creates a new test object for each test method, so accounts, sessions, messages and
	 * the ghost start from the constructor's state every time.
	 */
	private GameServer server = new GameServer();
	private int port;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the server pick any free port, and the returned port is needed to build the
		// base URL.
		port = server.start(0);
		// Tests that need other settings overwrite this file after it is written here.
		writeSettings("baseurl=http://localhost:" + port + "/PlayHP/\nshowtime=0\n");
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void startOpensMainWindowWithLoginFormOverItsCentre() throws Exception {
		PlayHPTestClient.main(new String[0]);
		MainForm form = (MainForm) showing(MainForm.class);
		try {
			LoginForm login = (LoginForm) showing(LoginForm.class);
			assertEquals("PlayHP Test", form.getTitle());
			BorderLayout layout = (BorderLayout) form.getContentPane().getLayout();
			assertTrue(layout.getLayoutComponent(BorderLayout.CENTER) instanceof DrawingPanel);
			assertTrue(layout.getLayoutComponent(BorderLayout.AFTER_LINE_ENDS) instanceof JScrollPane);
			assertTrue(layout.getLayoutComponent(BorderLayout.AFTER_LAST_LINE) instanceof JTextField);
			Point centre = form.getLocationOnScreen();
			centre.translate(form.getWidth() / 2, form.getHeight() / 2);
			// The login form's bottom-right corner must sit exactly on the main window's centre.
			// For example, a 600 x 400 frame at screen 100/100 has its centre at 400/300, so the
			// login form must end there.
			assertEquals(centre, new Point(login.getX() + login.getWidth(), login.getY() + login.getHeight()));
			assertEquals("http://localhost:" + port + "/PlayHP/", data(form).serverConnection.getBaseUrl());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the window and its panel
			// loop running into later tests.
			close(form);
		}
	}

	@Test
	void settingsNormaliseTheBaseUrlAndFallBackToLocalhost() throws Exception {
		// The key is in mixed case with spaces around '=', and the value ends in two backslashes
		// (the literal holds four). The assertion expects one trailing slash.
		writeSettings("BaseURL = http://game.test/PlayHP\\\\\n");
		assertEquals("http://game.test/PlayHP/", new DataContainer().serverConnection.getBaseUrl());
		// The connector's constructor also turns a single trailing backslash into a slash.
		assertEquals("http://game.test/x/", new DataConnector("http://game.test/x\\").getBaseUrl());
		// Without a baseurl entry, the URL falls back to localhost and a notice is printed.
		writeSettings("showtime=1\n");
		assertTrue(printed(() -> assertEquals("http://localhost/PlayHP/", new DataContainer().serverConnection.getBaseUrl()))
				.contains("'baseurl' parameter not found."));
		// With no file at all the fallback is the same, and the next BeforeEach writes the file
		// again.
		Files.delete(Path.of("testClientParam.ini"));
		assertTrue(printed(() -> assertEquals("http://localhost/PlayHP/", new DataContainer().serverConnection.getBaseUrl()))
				.contains("Trying to connect to 'localhost'."));
	}

	@Test
	void loginFormSubmitsOnEnterAndClosingItTriesNothing() throws Exception {
		MainForm form = new MainForm("PlayHP Test");
		DataContainer data = data(form);
		LoginForm login = (LoginForm) field(form, "logForm");
		JTextField name = (JTextField) field(login, "tfUsername");
		JPasswordField password = (JPasswordField) field(login, "pfPassword");
		try {
			// The spaces around the name are expected to be gone by the time the login reaches the
			// server.
			name.setText(" alice ");
			password.setText("alice1");
			SwingUtilities.invokeAndWait(() -> login.dispatchEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSING)));
			// An empty task queued behind the close waits until every event already queued has
			// run, including any event the close handler posts.
			SwingUtilities.invokeAndWait(() -> {});
			assertFalse(login.isShowing() || data.isLoggedIn);
			// A click on the drawing panel is expected to bring the login form back.
			click((Component) field(form, "drawPanel"), 10, 10);
			assertTrue(login.isShowing());
			pressEnter(name);
			waitFor(password::isFocusOwner, "the password field to take the focus");
			pressEnter(password);
			waitFor(() -> data.isLoggedIn, "the login");
			// The server gives each account look values equal to its uid, so alice gets face 1.
			// All accounts start in room 1.
			assertEquals("alice", data.currentUser.name);
			assertEquals(1, data.currentUser.face);
			assertEquals(1, data.room.roomId);
			assertEquals(1, data.currentUser.room);
		} finally {
			close(form);
		}
	}

	@Test
	void loginFailuresShowTheServersReasonAndStayLoggedOut() {
		DataContainer data = new DataContainer();
		// bob2 is bob's password, not alice's. The server's reason is expected in a dialog titled
		// Login Error.
		assertEquals(List.of("Login Error: wrong password"), dialogsDuring(() -> assertFalse(data.loginPlayer("alice", "bob2"))));
		assertEquals(List.of("Login Error: unknown user nobody"), dialogsDuring(() -> assertFalse(data.loginPlayer("nobody", "x"))));
		assertFalse(data.isLoggedIn);
	}

	@Test
	void loginSendsHexMd5OfLoginTimeAndPassword() throws Exception {
		// Vector is used because the capture server's handler thread adds to this list while the
		// test thread reads it.
		Vector<String> posts = new Vector<String>();
		HttpServer capture = answering("{}", posts);
		DataContainer data = new DataContainer();
		// No /PlayHP/ path is needed, because the capture server answers every path alike.
		data.serverConnection.setBaseUrl("http://localhost:" + capture.getAddress().getPort());
		// eight logins, so that digests with bytes below 0x10 come up too
		for (int i = 0; i < 8; i++) {
			data.loginPlayer("a b", "pw");
			// The pause lets successive loginTime values differ.
			Thread.sleep(2);
		}
		capture.stop(0);
		assertEquals(8, posts.size());
		for (String post : posts) {
			// The space in "a b" must arrive form-encoded as '+', and the three fields must come
			// in exactly this order.
			Matcher fields = Pattern.compile("username=a\\+b&pwdval=(\\w+)&loginTime=(\\d+)").matcher(post);
			assertTrue(fields.matches(), post);
			byte[] digest = MessageDigest.getInstance("MD5").digest((fields.group(2) + "pw").getBytes());
			// %032x pads the positive BigInteger to 32 hex digits. A digest whose first byte is
			// 0x0a therefore gives "0a..." and keeps the leading zero.
			assertEquals(String.format("%032x", new BigInteger(1, digest)), fields.group(1));
		}
	}

	@Test
	void clickSetsAScaledTargetAndTheAvatarWalksThereStepByStep() throws Exception {
		MainForm form = new MainForm("PlayHP Test");
		DataContainer data = data(form);
		DrawingPanel panel = (DrawingPanel) field(form, "drawPanel");
		try {
			assertTrue(data.loginPlayer("alice", "alice1"));
			// The far corner is expected at 750/700 rather than 800/800, so targets stay inside
			// the room.
			click(panel, panel.getWidth() - 1, panel.getHeight() - 1);
			assertEquals(new Point(750, 700), data.userTargetPoint);
			int side = Math.min(panel.getWidth(), panel.getHeight());
			click(panel, side / 4, side / 2);
			// side/4 and side/2 correspond to 200 and 400 of the room's 800 units, and the
			// expected target lies 25 and 50 short of those. The delta of 1 allows for rounding in
			// the scaling.
			assertEquals(175, data.userTargetPoint.x, 1);
			assertEquals(350, data.userTargetPoint.y, 1);
			// For example, a panel 400 pixels wide gives a speed of 20.
			assertEquals((int) Math.sqrt(panel.getWidth()), data.userSpeed);
			Vector<Integer> steps = new Vector<Integer>();
			long start = System.currentTimeMillis();
			// Records each distinct x the avatar passes, so that the step widths can be checked
			// afterwards.
			waitFor(() -> {
				int x = data.currentUser.xCoord;
				if (steps.isEmpty() || steps.lastElement() != x) {
					steps.add(x);
				}
				return data.currentUser.xCoord == data.userTargetPoint.x && data.currentUser.yCoord == data.userTargetPoint.y;
			}, "the avatar at its target");
			assertTrue(steps.size() > 3, steps.toString());
			// The last difference is left out, because the final step may stop short at the
			// target.
			for (int i = 1; i < steps.size() - 1; i++) {
				assertEquals(data.userSpeed, steps.get(i) - steps.get(i - 1), steps.toString());
			}
			// Steps are expected about 100 ms apart. With n recorded positions, at least n - 2
			// intervals must have passed, less 50 ms of slack; for example, 6 positions need 350
			// ms.
			assertTrue(System.currentTimeMillis() - start >= (steps.size() - 2) * 100 - 50);
		} finally {
			close(form);
		}
	}

	@Test
	void panelDrawsRoomAvatarsAndGhostScaledToItsShorterSide() throws Exception {
		DataContainer data = loggedIn("alice", "alice1");
		Player bob = loggedIn("bob", "bob2").currentUser;
		bob.xCoord = 400;
		bob.yCoord = 400;
		// The list holds bob only, so the panel draws alice as the current user and bob as the
		// other player.
		data.playerList = new Player[] { bob };
		data.ghost.xCoord = 600;
		data.ghost.yCoord = 600;
		DrawingPanel panel = new DrawingPanel(data);
		JFrame frame = new JFrame();
		frame.add(panel);
		frame.setSize(400, 200);
		frame.setVisible(true);
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		try {
			// 200 pixels for 800 units: the room covers 200 x 200, players are 12 x 25
			waitFor(() -> {
				// The panel paints into a private image instead of the screen. The check repeats
				// because the first paints may come before the panel is laid out.
				panel.paint(image.getGraphics());
				// At 200 pixels for 800 units, alice at 0/0, bob at 400/400 (pixel 100/100) and
				// the ghost at 600/600 (pixel 150/150) are each sampled a few pixels inside. The
				// room is sampled at 50/50, and 300/100 lies right of the room.
				return rgb(image, 6, 12) == 0xdc2828 && rgb(image, 106, 112) == 0x2828dc && rgb(image, 156, 162) == 0xffffff
						&& rgb(image, 50, 50) == 0x78aa6e && rgb(image, 300, 100) == (Color.LIGHT_GRAY.getRGB() & 0xffffff);
			}, "the room, both players and the ghost drawn");
		} finally {
			frame.dispose();
		}
	}

	@Test
	void walkingOverEdgesWithExitsChangesRoomsAndOtherEdgesHold() throws Exception {
		DataContainer data = loggedIn("alice", "alice1");
		DrawingPanel panel = new DrawingPanel(data);
		// A speed of 100 units makes each walk take only a few steps.
		data.userSpeed = 100;
		// Running the panel's loop on its own thread moves the avatar without any window.
		new Thread(panel).start();
		try {
			// The server's exits form a loop: 1 east to 2, 2 south to 4, 4 west to 3, and 3 north
			// to 1. Entering from the west or north puts the avatar at 10, from the east at x 740,
			// and from the south at y 690.
			walk(data, 800, 0, 2);
			assertEquals(10, data.currentUser.xCoord);
			walk(data, 10, 800, 4);
			assertEquals(10, data.currentUser.yCoord);
			walk(data, 0, 10, 3);
			assertEquals(740, data.currentUser.xCoord);
			walk(data, 740, 0, 1);
			assertEquals(690, data.currentUser.yCoord);
			// Room 1's north and west exits are 0, so reaching this corner must not change the
			// room.
			data.userTargetPoint = new Point(0, 0);
			waitFor(() -> data.currentUser.xCoord == 0 && data.currentUser.yCoord == 0, "the avatar at 0/0");
			// This gives the loop time to act on the edge before the test checks that the room
			// stayed the same.
			Thread.sleep(200);
			assertEquals(1, data.room.roomId);
			assertEquals(1, data.currentUser.room);
		} finally {
			panel.isRunning = false;
		}
	}

	@Test
	void updatesShowTheOthersInTheRoomAndTheGhost() throws Exception {
		writeSettings("baseurl=http://localhost:" + port + "/PlayHP/\nshowtime=1\n");
		DataContainer alice = loggedIn("alice", "alice1");
		DataContainer bob = loggedIn("bob", "bob2");
		alice.currentUser.xCoord = 300;
		// Alice's update sends x 300 and moves the ghost one unit toward her.
		alice.run();
		String times = printed(bob::run);
		assertTrue(times.contains("netTime: ") && times.contains(",serverTime: ") && times.contains(",updateTime: "), times);
		assertEquals(1, bob.playerList.length);
		Player other = bob.playerList[0];
		assertEquals("alice", other.name);
		assertEquals(1, other.eyes);
		assertEquals(300, other.xCoord);
		// the ghost came one unit toward alice and one toward bob
		assertEquals(new Point(398, 298), new Point(bob.ghost.xCoord, bob.ghost.yCoord));
		bob.run();
		// An unchanged list must reuse the existing Player object rather than build a new one.
		assertSame(other, bob.playerList[0]);
		bob.currentUser.room = 2;
		bob.run();
		assertEquals(0, bob.playerList.length);
		// Room 2 has no ghost, so the ghost is expected at x -200.
		assertEquals(-200, bob.ghost.xCoord);
		// a list without the caller keeps all others, and an unreadable entry leaves no gap
		updateFrom(bob, "{\"prio_userdata\":[{\"uid\":\"1\",\"xpos\":\"5\",\"ypos\":\"5\"},{\"uid\":\"3\",\"xpos\":\"6\",\"ypos\":\"6\"}]}");
		assertEquals(2, bob.playerList.length);
		updateFrom(bob, "{\"prio_userdata\":[{\"uid\":\"2\",\"xpos\":\"5\",\"ypos\":\"5\"},{\"uid\":\"1\",\"xpos\":\"6\",\"ypos\":\"6\"},"
				+ "{\"uid\":\"3\",\"xpos\":\"x\",\"ypos\":\"6\"}]}");
		// Bob's own entry (uid 2) is dropped and carol's entry with xpos "x" is skipped. That
		// leaves alice alone, still the same object.
		assertEquals(1, bob.playerList.length);
		assertSame(other, bob.playerList[0]);
	}

	@Test
	void chatShowsNewerLinesOfTheOwnRoomWithSenderNames() throws Exception {
		DataContainer bob = loggedIn("bob", "bob2");
		// The server stores tstamp 1 as its current time, so after the pause this line is older
		// than alice's login.
		say(bob, 1, "too old");
		Thread.sleep(5);
		MainForm form = new MainForm("PlayHP Test");
		try {
			assertTrue(data(form).loginPlayer("alice", "alice1"));
			say(bob, 2, "other room");
			// HTML special characters are expected to be shown escaped.
			say(bob, 1, "<b>&\"x\"");
			// Braces and a backslash must survive the JSON answer unchanged.
			say(bob, 1, "a {b} \\ c");
			JTextField line = (JTextField) field(form, "textField");
			line.setText("hello bob");
			pressEnter(line);
			// Pressing Enter sends the line and empties the input field.
			assertEquals("", line.getText());
			StringBuilder shown = (StringBuilder) field(form, "displayText");
			waitFor(() -> shown.indexOf("alice:hello bob<br>") >= 0 && shown.indexOf("bob:&lt;b&gt;&amp;&quot;x&quot;<br>") >= 0
					&& shown.indexOf("bob:a {b} \\ c<br>") >= 0, "the three lines");
			// Further polls must add neither the old line nor the other room's line, and must not
			// show alice's own line twice.
			Thread.sleep(600);
			assertFalse(shown.indexOf("too old") >= 0 || shown.indexOf("other room") >= 0, shown.toString());
			assertEquals(shown.indexOf("alice:hello bob"), shown.lastIndexOf("alice:hello bob"), shown.toString());
			// lines from others show before any position update has come
			DataContainer early = new DataContainer();
			early.setChatDisplay(form);
			early.isLoggedIn = true;
			early.currentUser.room = 1;
			Thread.sleep(600);
			updateFrom(early, "{\"messages\":[{\"sender\":\"2\",\"message\":\"early\",\"tstamp\":\"5\"}]}");
			assertTrue(shown.indexOf("unknown:early<br>") >= 0, shown.toString());
		} finally {
			close(form);
		}
	}

	@Test
	void chatLinesWrapAtFortyOutsideEntities() throws Exception {
		MainForm form = new MainForm("PlayHP Test");
		StringBuilder shown = (StringBuilder) field(form, "displayText");
		// These are pairs of input and expected output. Words break before the space that would
		// pass 40 characters, and a run without spaces breaks before ',' or '.'. An '&' at
		// position 38 moves whole to the next line as "&amp;", and CR LF or LF become <br>.
		String[] linesAndWrapped = { "one two three four five six seven eight nine ten", "one two three four five six seven eight<br> nine ten",
				"x".repeat(30) + "," + "y".repeat(20), "x".repeat(30) + "<br>," + "y".repeat(20),
				"x".repeat(30) + "." + "y".repeat(20), "x".repeat(30) + "<br>." + "y".repeat(20),
				"x".repeat(38) + "&" + "y".repeat(10), "x".repeat(38) + "<br>&amp;" + "y".repeat(10),
				"first\r\nsecond\nthird", "first<br>second<br>third" };
		try {
			for (int i = 0; i < linesAndWrapped.length; i += 2) {
				int before = shown.length();
				form.writeText(linesAndWrapped[i]);
				// Each writeText call is expected to append its wrapped text plus one closing
				// <br>.
				assertEquals(linesAndWrapped[i + 1] + "<br>", shown.substring(before));
			}
		} finally {
			close(form);
		}
	}

	@Test
	void closingTheMainWindowLogsOut() throws Exception {
		DataContainer bob = loggedIn("bob", "bob2");
		MainForm form = new MainForm("PlayHP Test");
		DataContainer alice = data(form);
		assertTrue(alice.loginPlayer("alice", "alice1"));
		try {
			waitFor(() -> {
				// Bob's update is repeated until alice's login shows up in his list.
				bob.run();
				return bob.playerList.length == 1;
			}, "bob seeing alice");
		} finally {
			close(form);
		}
		// The server lists only users with an open session, so after alice's logout bob sees
		// nobody.
		assertFalse(alice.isLoggedIn);
		bob.run();
		assertEquals(0, bob.playerList.length);
		// EXIT_ON_CLOSE is why close fires windowClosing itself instead of using the window
		// button.
		assertEquals(JFrame.EXIT_ON_CLOSE, form.getDefaultCloseOperation());
	}

	@Test
	void unreachableServerGivesEmptyAnswersAndOneDialogAMinute() throws Exception {
		int closedPort;
		// Binding a socket and closing it again yields a port that nothing listens on right
		// afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DataConnector connector = new DataConnector("http://localhost:" + closedPort + "/PlayHP");
		Vector<String> answers = new Vector<String>();
		Vector<String> dialogs = new Vector<String>();
		String output = printed(() -> dialogs.addAll(dialogsDuring(() -> {
			// The two sends fail back to back, yet only one dialog is expected for both.
			answers.add(connector.sendData("getdata.php", "groups[room]=id%3d1"));
			answers.add(connector.sendData("getdata.php", "groups[room]=id%3d1"));
		})));
		assertEquals(List.of("", ""), answers);
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0).startsWith("Connection Error: "));
		assertTrue(output.contains("send error: "));
	}

	private static void writeSettings(String text) throws Exception {
		Files.writeString(Path.of("testClientParam.ini"), text);
	}

	/**
	 * getDeclaredField finds only fields declared by the owner's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static DataContainer data(MainForm form) throws Exception {
		return (DataContainer) field(form, "playerData");
	}

	private static DataContainer loggedIn(String name, String password) {
		DataContainer data = new DataContainer();
		assertTrue(data.loginPlayer(name, password));
		return data;
	}

	/**
	 * Posts a chat line directly, as the given user, into the given room. URLEncoder form-encodes
	 * the text, and tstamp 1 is stored as the server's current time.
	 */
	private static void say(DataContainer sender, int room, String message) {
		sender.serverConnection.sendData("setdata.php", "messages[sender]=" + sender.currentUser.id + "&messages[position]=" + room
				+ "&messages[message]=" + URLEncoder.encode(message, StandardCharsets.UTF_8) + "&messages[tstamp]=1");
	}

	/**
	 * A server that answers every post with the same text and keeps the posts.
	 */
	private static HttpServer answering(String answer, Vector<String> posts) throws Exception {
		// Listens on the loopback address and a free port.
		HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] answerBytes = answer.getBytes(StandardCharsets.UTF_8);
		capture.createContext("/", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, answerBytes.length);
			exchange.getResponseBody().write(answerBytes);
			// Closing the exchange ends the response, so the client's read completes.
			exchange.close();
		});
		capture.start();
		return capture;
	}

	/**
	 * Points the container at a one-shot server that answers with the given JSON, so that run
	 * parses exactly that answer. The server is stopped afterwards.
	 */
	private static void updateFrom(DataContainer data, String answer) throws Exception {
		HttpServer canned = answering(answer, new Vector<String>());
		data.serverConnection.setBaseUrl("http://localhost:" + canned.getAddress().getPort());
		try {
			data.run();
		} finally {
			canned.stop(0);
		}
	}

	private static void walk(DataContainer data, int x, int y, int room) throws Exception {
		data.userTargetPoint = new Point(x, y);
		waitFor(() -> data.room.roomId == room && data.currentUser.room == room, "room " + room);
	}

	private static void waitFor(BooleanSupplier condition, String what) throws Exception {
		// The condition is polled every 10 ms, and the test fails with the given description after
		// ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "waiting for " + what);
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the first showing window of the given type. A hidden or disposed instance from an
	 * earlier test is skipped.
	 */
	private static Window showing(Class<?> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return window;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	private static int rgb(BufferedImage image, int x, int y) {
		// The mask drops the alpha byte, so the result compares against plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xffffff;
	}

	private static void click(Component panel, int x, int y) {
		// The listeners run directly on the calling thread, not on the event dispatch thread.
		for (MouseListener listener : panel.getMouseListeners()) {
			listener.mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
		}
	}

	private static void pressEnter(Component field) {
		for (KeyListener listener : field.getKeyListeners()) {
			listener.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		}
	}

	/**
	 * Closes the main window as its window button does, short of ending the JVM.
	 */
	private static void close(MainForm form) throws Exception {
		// Each listener is called directly, because dispatching the event would apply
		// EXIT_ON_CLOSE and end the JVM.
		for (WindowListener listener : form.getWindowListeners()) {
			listener.windowClosing(new WindowEvent(form, WindowEvent.WINDOW_CLOSING));
		}
		((DrawingPanel) field(form, "drawPanel")).isRunning = false;
		((LoginForm) field(form, "logForm")).dispose();
		form.dispose();
	}

	private static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read. The original stream is
		// restored in finally, even when the action fails.
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * Runs the action while another thread closes each dialog that it opens, once the dialog has
	 * been showing for a while.
	 * @return title and message of each dialog
	 */
	private static List<String> dialogsDuring(Runnable action) {
		// Vector is used because the closer thread adds entries while the test thread may return
		// the list.
		Vector<String> dialogs = new Vector<String>();
		Thread closer = new Thread(() -> {
			Vector<Window> seen = new Vector<Window>();
			Vector<Window> closed = new Vector<Window>();
			// A dialog is recorded only on the pass after the one where it was first seen, about
			// 50 ms later, so it is fully built before being read.
			while (!Thread.interrupted()) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && !closed.contains(window)) {
						if (seen.contains(window)) {
							// Expects the dialog's first content component to be its option pane.
							JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
							dialogs.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
							closed.add(window);
							// Disposing is done on the event dispatch thread, so the blocked
							// dialog call returns there.
							SwingUtilities.invokeLater(window::dispose);
						} else {
							seen.add(window);
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		closer.start();
		try {
			action.run();
		} finally {
			// The interrupt ends the closer either at its next loop check or during its sleep.
			closer.interrupt();
		}
		return dialogs;
	}
}
