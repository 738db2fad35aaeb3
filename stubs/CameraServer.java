// Stand-in for the camera server (a device, not rebuilt here): serves each camera's live JPEG
// frames and takes the viewer's PTZ queries. Start: java stubs/CameraServer.java [port] [cameras]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CameraServer
{
	static final String[] ACTIONS = {"Up", "Down", "Left", "Right", "Zoom In", "Zoom Out", "Focus In", "Focus Out", "Focus Auto"};
	static final Pattern FRAME = Pattern.compile("/Cam(\\d\\d)\\.jpg");
	static final Pattern PTZ = Pattern.compile("(\\d\\d)(\\d)");
	static int myCameras;
	// Per camera: frames served, pan, tilt, zoom, focus; focus below 0 means auto.
	static int[][] myState;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		myCameras = args.length > 1 ? Integer.parseInt(args[1]) : 16;
		myState = new int[myCameras][];
		for (int i = 0; i < myCameras; i++)
			myState[i] = new int[] {0, 0, 0, 1, -1};
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
		server.createContext("/", CameraServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Camera server stand-in on port " + port + " with " + myCameras + " cameras");
	}

	static void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Matcher frame = FRAME.matcher(path);
		if (frame.matches())
		{
			int cam = Integer.parseInt(frame.group(1));
			if (cam >= myCameras)
				answer(ex, 404, "text/plain", "no camera " + (cam + 1) + "\n");
			else
				answer(ex, 200, "image/jpeg", drawFrame(cam));
			return;
		}
		String query = ex.getRequestURI().getRawQuery();
		if (path.equals("/PTZQry"))
		{
			Matcher ptz = PTZ.matcher(query == null ? "" : query);
			if (ptz.matches() && Integer.parseInt(ptz.group(1)) < myCameras && Integer.parseInt(ptz.group(2)) < ACTIONS.length)
			{
				int cam = Integer.parseInt(ptz.group(1));
				int action = Integer.parseInt(ptz.group(2));
				move(myState[cam], action);
				System.out.println("PTZ camera " + (cam + 1) + ": " + ACTIONS[action]);
				answer(ex, 200, "text/plain", "OK\n");
			}
			else
			{
				System.out.println("PTZ query malformed: " + query);
				answer(ex, 400, "text/plain", "malformed PTZ query\n");
			}
			return;
		}
		answer(ex, 404, "text/plain", "not found\n");
	}

	// Applies one PTZ action: pan, tilt, zoom and a manual focus step, or focus back to auto.
	static synchronized void move(int[] s, int action)
	{
		switch (action)
		{
			case 0: s[2]++; break;
			case 1: s[2]--; break;
			case 2: s[1]--; break;
			case 3: s[1]++; break;
			case 4: s[3]++; break;
			case 5: s[3] = Math.max(1, s[3] - 1); break;
			case 6: s[4] = Math.max(0, s[4]) + 1; break;
			case 7: s[4] = Math.max(0, s[4] - 1); break;
			default: s[4] = -1; break;
		}
	}

	static byte[] drawFrame(int cam) throws IOException
	{
		String frameLine;
		String ptzLine;
		synchronized (CameraServer.class)
		{
			int[] s = myState[cam];
			frameLine = "frame " + ++s[0];
			ptzLine = "pan " + s[1] + " tilt " + s[2] + " zoom " + s[3] + "x focus " + (s[4] < 0 ? "auto" : String.valueOf(s[4]));
		}
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(cam / 16f, 0.8f, 0.9f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.white);
		g.drawString("Camera " + (cam + 1), 20, 50);
		g.drawString(frameLine, 20, 70);
		g.drawString(ptzLine, 20, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static void answer(HttpExchange ex, int code, String type, Object body) throws IOException
	{
		byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
