import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The viewer's jobs, run through WebWindowViewer and the page against the camera server stand-in
 * on port 80 of this machine, and a second one on port 8080. They serve cameras 1 to 15; camera
 * 16 does not answer.
 */
class WebWindowTest
{
	/**
	 * These are static because WebWindowRulesTest opens and closes viewers through this class.
	 */
	static Process myServer;
	static BlockingQueue<String> myServerLines = new LinkedBlockingQueue<String>();
	static Process myOtherServer;
	static BlockingQueue<String> myOtherServerLines = new LinkedBlockingQueue<String>();
	static WebWindowViewer myViewer;

	@BeforeAll
	static void startServers() throws Exception
	{
		myServer = startServer("80", myServerLines);
		myOtherServer = startServer("8080", myOtherServerLines);
	}

	static Process startServer(String port, BlockingQueue<String> lines) throws Exception
	{
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CameraServer.java", port, "15").redirectErrorStream(true).start();
		// A daemon thread feeds the queue, so tests can poll for the lines the server prints
		// without blocking on its output.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		// poll gives null after 60 s, which fails this check.
		assertEquals("Camera server stand-in on port " + port + " with 15 cameras", lines.poll(60, SECONDS));
		return server;
	}

	@AfterAll
	static void stopServers()
	{
		myServer.destroy();
		myOtherServer.destroy();
	}

	@AfterEach
	void closeViewer() throws Exception
	{
		close();
	}

	// Opens src/main/html/WebWindow.html with the given parameters (name, value, ...) changed or
	// added; a "codebase" pair changes the applet's codebase.
	static WebWindowViewer open(String... params) throws Exception
	{
		String html = Files.readString(Path.of("src/main/html/WebWindow.html"));
		// Parameters come in name, value pairs; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
		{
			String param = "<param name=\"" + params[i] + "\" value=\"";
			if (params[i].equals("codebase"))
				html = html.replace("codebase=\"http://localhost/\"", "codebase=\"" + params[i + 1] + "\"");
			else
				html = html.replaceAll(param + "[^\"]*\">\n", "").replace("</applet>", param + params[i + 1] + "\">\n</applet>");
		}
		Path page = Files.createTempFile("WebWindow", ".html");
		Files.writeString(page, html);
		myViewer = WebWindowViewer.open(page.toString());
		return myViewer;
	}

	static void close() throws Exception
	{
		// A second call does nothing.
		if (myViewer != null)
			EventQueue.invokeAndWait(myViewer::close);
		myViewer = null;
	}

	static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked at least once, then every 50 ms until it holds or the time runs
		// out.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(50);
		}
	}

	// Waits until the applet's back buffer has, at x,y, nearly the given colour.
	static void awaitColour(int x, int y, Color colour) throws InterruptedException
	{
		await("colour " + colour + " at " + x + "," + y, 20, () ->
		{
			Color c = new Color(((BufferedImage) myViewer.myApplet.myWindowImage).getRGB(x, y));
			// JPEG frames do not keep exact colours, so the channel differences may sum to under
			// 40; (250,128,0) matches (255,128,0).
			return Math.abs(c.getRed() - colour.getRed()) + Math.abs(c.getGreen() - colour.getGreen()) + Math.abs(c.getBlue() - colour.getBlue()) < 40;
		});
	}

	// Background colour of a camera's frames, read off a frame of the stand-in.
	static Color cameraColour(int camera) throws Exception
	{
		// Camera n is served as Cam(n-1).jpg, e.g. Cam06.jpg for camera 7. Point 300,225 lies
		// clear of the text drawn near the top left.
		return new Color(ImageIO.read(new URL("http://localhost/Cam" + String.format("%02d", camera - 1) + ".jpg")).getRGB(300, 225));
	}

	// Waits until a cell of a 320x240 grid (4 cells, or 1) shows frames of the camera.
	static void awaitCell(int cell, int camera) throws Exception
	{
		// Cell c is at column c % 2 and row c / 2; cell 3 is sampled at 620,465.
		awaitColour(cell % 2 * 320 + 300, cell / 2 * 240 + 225, cameraColour(camera));
	}

	static void popupOver(int cell) throws Exception
	{
		WebWindow applet = myViewer.myApplet;
		// A right press at 100,100 inside the cell; cell 5 lands at 420,580, below the grid.
		EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell % 2 * 320 + 100, cell / 2 * 240 + 100, 1, true, MouseEvent.BUTTON3)));
	}

	static void command(String label) throws Exception
	{
		// The label is passed as the action command on the event thread.
		EventQueue.invokeAndWait(() -> myViewer.myApplet.actionPerformed(new ActionEvent(myViewer.myApplet, ActionEvent.ACTION_PERFORMED, label)));
	}

	@Test
	void liveViewShowsEachCameraInItsOwnCell() throws Exception
	{
		open();
		for (int i = 0; i < 4; i++)
			awaitCell(i, i + 1);
		await("status bar shows the frame rate", 20, () -> myViewer.myStatus.getText().matches("Camera\\d+: fps:.+"));
	}

	@Test
	void popupCommandsShiftResetAndPickCameras() throws Exception
	{
		open();
		command("Shift");
		for (int i = 0; i < 4; i++)
			awaitCell(i, i + 2);
		command("Reset");
		for (int i = 0; i < 4; i++)
			awaitCell(i, i + 1);
		popupOver(2);
		command("Camera 9");
		awaitCell(2, 9);
		popupOver(3);
		command("Camera 15");
		awaitCell(3, 15);
		// Outside every cell (below the 2x2 grid) there is no cell for a camera to go to.
		popupOver(5);
		command("Camera 1");
		// Two shifts wrap cell 3 from camera 15 past 16 to 1 and move cell 2 from 9 to 11. This
		// shows the Camera 1 command changed neither cell.
		command("Shift");
		command("Shift");
		awaitCell(3, 1);
		awaitCell(2, 11);
	}

	@Test
	void ptzButtonSendsQueryForCameraUnderPointer() throws Exception
	{
		open();
		pressPtzRightOver(3);
		assertEquals("PTZ camera 4: Right", myServerLines.poll(20, SECONDS));
		close();
		// A codebase with a port sends the queries to that port.
		open("codebase", "http://localhost:8080/");
		pressPtzRightOver(1);
		assertEquals("PTZ camera 2: Right", myOtherServerLines.poll(20, SECONDS));
	}

	static void pressPtzRightOver(int cell) throws Exception
	{
		popupOver(cell);
		// invokeLater keeps the test thread free while the command runs; the dialog is awaited
		// below instead.
		EventQueue.invokeLater(() -> myViewer.myApplet.actionPerformed(new ActionEvent(myViewer.myApplet, ActionEvent.ACTION_PERFORMED, "PTZ")));
		await("PTZ dialog shows", 20, () -> WebWindow.myDialog.isShowing());
		for (Component c : WebWindow.myDialog.getComponents())
			if (((Button) c).getLabel().equals("Right"))
				EventQueue.invokeAndWait(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Right")));
		// myDialog is static, so it is disposed before the next test.
		EventQueue.invokeAndWait(WebWindow.myDialog::dispose);
	}

	@Test
	void oneCameraPageShowsCameraNoAndFallsBackToCameraOne() throws Exception
	{
		open("CameraCount", "1", "CameraNo", "7");
		awaitCell(0, 7);
		close();
		// Camera 17 is beyond the cameras, so the cell shows camera 1.
		open("CameraCount", "1", "CameraNo", "17");
		awaitCell(0, 1);
	}

	@Test
	void cameraThatDoesNotAnswerStaysConnecting() throws Exception
	{
		open();
		popupOver(3);
		command("Camera 16");
		await("connection lost after 1000 failures", 120, () -> myViewer.myApplet.Result() == 1);
		// Camera 16's cell, cell 3, turns black while the other three keep their frames.
		awaitColour(620, 465, Color.black);
		for (int i = 0; i < 3; i++)
			awaitCell(i, i + 1);
	}

	@Test
	void lostCameraTurnsBackToConnecting() throws Exception
	{
		open();
		awaitCell(0, 1);
		awaitCell(1, 2);
		// The applet is stopped while every loader waits to write the status bar, and they stay
		// there until the window is gone, so that none of them reports its camera again.
		synchronized (myViewer.myStatus)
		{
			try
			{
				Thread.sleep(500);
				myViewer.myApplet.stop();
				myViewer.myApplet.ShowCameraConnectLost(1, 1);
				// Cell 1, sampled at 620,225, goes black once camera 2 is reported lost.
				awaitColour(620, 225, Color.black);
				awaitCell(0, 1);
			}
			finally
			{
				close();
			}
		}
	}
}
