import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does a browser's part for WebWindow: reads the applet page, runs the applet in a Frame
 * with a status bar under it.
 */
public class WebWindowViewer extends Frame implements AppletStub, AppletContext
{
	/**
	 * Group 2 is the attribute text up to the first '>', so a quoted value holding '>' ends the
	 * tag there.
	 */
	private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	/**
	 * A value is double-quoted, single-quoted or bare up to whitespace or '>'; exactly one of
	 * groups 2, 3 and 4 is set.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	WebWindow myApplet = new WebWindow();
	Label myStatus = new Label();
	private Map<String,String> myParams = new HashMap<String,String>();
	private URL myDocumentBase;
	private URL myCodeBase;
	private boolean myActive = false;

	public static void main(String[] args) throws Exception
	{
		// The page is the first argument, as a path or URL; without one this throws.
		open(args[0]);
	}

	///	<summary>
	///	Reads the page (a path or URL) and shows its applet, started, on the event thread.
	///	</summary>
	static WebWindowViewer open(String page) throws Exception
	{
		WebWindowViewer viewer = new WebWindowViewer(page);
		// invokeAndWait makes open return only after init and start have run; their exceptions
		// come back wrapped in InvocationTargetException.
		EventQueue.invokeAndWait(viewer::startApplet);
		return viewer;
	}

	private WebWindowViewer(String page) throws IOException
	{
		super("WebWindow");
		try
		{
			myDocumentBase = new URL(page);
		}
		catch (MalformedURLException e)
		{
			// A plain path such as "page.html" has no protocol and is read as a file.
			myDocumentBase = new File(page).toURI().toURL();
		}
		String html;
		try (InputStream in = myDocumentBase.openStream())
		{
			// Decoded with the platform's default charset.
			html = new String(in.readAllBytes());
		}
		Map<String,String> applet = new HashMap<String,String>();
		Matcher tag = TAG.matcher(html);
		while (tag.find())
		{
			Map<String,String> attributes = new HashMap<String,String>();
			Matcher a = ATTRIBUTE.matcher(tag.group(2));
			while (a.find())
				attributes.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4));
			// Only the last applet tag is kept, but params from every tag are gathered. A param
			// without a name is dropped, and one without a value maps to null.
			if (tag.group(1).equalsIgnoreCase("applet"))
				applet = attributes;
			else if (attributes.containsKey("name"))
				myParams.put(attributes.get("name").toLowerCase(), attributes.get("value"));
		}
		// The codebase is resolved against the page, and the default "." gives the page's folder,
		// e.g. file:/tmp/ for file:/tmp/x.html.
		myCodeBase = new URL(myDocumentBase, applet.getOrDefault("codebase", "."));
		// The applet tag must give width and height; a missing one makes parseInt throw.
		myApplet.setPreferredSize(new Dimension(Integer.parseInt(applet.get("width")), Integer.parseInt(applet.get("height"))));
	}

	private void startApplet()
	{
		// The stub is set before init, so parameters and bases are readable there.
		myApplet.setStub(this);
		add(myApplet, BorderLayout.CENTER);
		add(myStatus, BorderLayout.SOUTH);
		// pack makes the applet displayable at its page size, which init needs for its back buffer.
		// It stays hidden until started, since paint fails before init has built the layout.
		pack();
		myApplet.setVisible(false);
		myApplet.init();
		// This is set before start and cleared before stop, so isActive is true inside start and
		// false inside stop.
		myActive = true;
		myApplet.start();
		myApplet.setVisible(true);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
				System.exit(0);
			}
		});
		setVisible(true);
	}

	///	<summary>
	///	Closes the window, then stops and destroys the applet, as a browser does when it leaves
	///	the page.
	///	</summary>
	void close()
	{
		dispose();
		myActive = false;
		myApplet.stop();
		myApplet.destroy();
	}

	// AppletStub
	public boolean isActive()
	{
		return myActive;
	}

	public URL getDocumentBase()
	{
		return myDocumentBase;
	}

	public URL getCodeBase()
	{
		return myCodeBase;
	}

	public String getParameter(String name)
	{
		// Keys were stored lowercased, so lookups ignore case; an unknown name gives null.
		return myParams.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	/**
	 * Resize requests are ignored; the size stays the page's width and height.
	 */
	public void appletResize(int width, int height)
	{
	}

	// AppletContext: only the status bar is served.
	public void showStatus(String status)
	{
		// Label.setText locks the label, so a caller here waits while another thread holds that
		// monitor.
		myStatus.setText(status);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		// This gives null rather than an empty enumeration.
		return null;
	}

	public void showDocument(URL url)
	{
	}

	public void showDocument(URL url, String target)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
