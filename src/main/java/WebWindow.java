/*
 * Shows live JPEG frames from up to sixteen cameras in an applet that is cut into fixed cells, and
 * sends pan, tilt, zoom and focus commands to the server the applet was loaded from. The applet
 * lifecycle runs in order: init reads the parameters and builds the cells with setLayout, start
 * records the server host and port and starts the polling thread and the per-cell ImageReload
 * threads, and stop ends them. Frames and connection losses come in through ShowCameraJPG and
 * ShowCameraConnectLost. These draw into one off-screen image that paint copies to the screen, and
 * the myUpdateLayout flag keeps polling and frame drawing away from the buffer while paint runs. A
 * popup menu changes which camera each cell shows, and the PTZ dialog sends single HTTP requests
 * of the form /PTZQry?CCD.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class WebWindow extends Applet implements Runnable, ActionListener
{
	//Multiple lines jpegs are displayed in multiple rectangles
	private Rectangle[] myRectImage = null;
        private Image[] myCameraJPG = null;
        private int myImageWidth  = 320;
        private int myImageHeight = 240;
        /**
         * Upper bound for camera indices. shiftLayout wraps indices modulo this value, paint
         * treats cells at or past it as having no camera, and the per-camera arrays are sized from
         * it.
         */
        public int myCameraTotal = 16;
        
	private int myCameraCount = 1; //By default myCameraCount is 1.
	private int myCameraNo; //Camera number shown when only one camera is displayed.

	private int[] myLostConnectionCounter; //Failed fetch count per camera.
	/**
	 * Indexed by camera number, not by cell. ShowCameraJPG sets an entry true on each frame and
	 * ShowCameraConnectLost sets it false, and paint shows a placeholder while it is false.
	 */
	private boolean[] myCameraConnectStatus;
	/**
	 * Stays false until start has read the host, and until then run does not poll.
	 */
	private boolean myGetHostStatusReady=false;

	// Set while the layout is being repainted.
	private boolean myUpdateLayout; 

public int offset = 0; //Number of shifts since the last reset.

	private String myServerHost;
	private int myServerPort;
        private Thread myThread = null;
	/**
	 * One reload object per cell, index-aligned with clsLayout; setLayout allocates both arrays
	 * together.
	 */
	private ImageReload[] myClsReload = null;	
	/**
	 * Each cell holds its screen rectangle, the camera index it currently shows, its last image
	 * and a dirty bit that blocks ShowCameraJPG from drawing.
	 */
	private cLayout[] clsLayout=null;
	private int myMouseFocusLoc = 0; //Index of the layout cell under the popup trigger.
	/**
	 * Menu and button labels read from applet parameters in init; actionPerformed matches action
	 * commands against these same strings, so each label must be unique.
	 */
	public String Reset; 
	public String Shift;
	public String Camera;
	public String CameraNo_0;
	public String CameraNo_1;
	public String CameraNo_2;
	public String CameraNo_3;
	public String CameraNo_4;
	public String CameraNo_5;
	public String CameraNo_6;
	public String CameraNo_7;
	public String CameraNo_8;
	public String CameraNo_9;
	public String CameraNo_10;
	public String CameraNo_11;
	public String CameraNo_12;
	public String CameraNo_13;
	public String CameraNo_14;
	public String CameraNo_15;
	public String PTZ; 
	public String Up; 
	public String Down; 
	public String Left; 
	public String Right; 
	public String Zoom_In;
	public String Zoom_Out; 
	public String Focus_In; 
	public String Focus_Out;
	public String Focus_Auto; 
	/**
	 * Set to 1 by MarkConnectionLost and read through Result; nothing in this class sets it back
	 * to 0.
	 */
	public int ConnectionLost = 0;

	/**
	 * Synchronized because run calls it from the polling thread while the applet context may call
	 * it from another. myThread is cleared first, so a second call through run's interrupt handler
	 * only stops the reload threads again.
	 */
	public synchronized void stop()
	{
		if (myThread != null){
			myThread.interrupt();
			myThread=null;
		}
		for(int i=0;i<myCameraCount;i++)
		{
			myClsReload[i].myStopThread();
		}
		myIsRunning = false;
	}
	
	private boolean myIsRunning = false;
	/**
	 * Off-screen buffer sized to the applet in init. Frames and placeholders are drawn here
	 * through myGraphics and only reach the screen when paint copies the buffer.
	 */
	Image myWindowImage = null;
	Graphics myGraphics = null;
	private Graphics myRunGraph = null;
	private PopupMenu myPopupMenu;
	private Menu myCameraMenu;
	private Menu myPTZMenu;
	
	/**
	 * Replaced by a new dialog on every popup trigger, and shown from actionPerformed when the PTZ
	 * item is chosen.
	 */
	static MyDialog myDialog;
	private MouseEvent myMouseEvent ;
	public WebWindow()
	{
		myRunGraph=null;
		myThread=null;
		myClsReload=null;
		clsLayout=null;
		ConnectionLost = 0;
		myMouseFocusLoc = 0;
	}
	/**
	 * Draws only placeholders and borders into the buffer. Camera frames already drawn there by
	 * ShowCameraJPG stay in place, so a repaint does not wait for new frames.
	 */
	public void paint(Graphics g)
	{	
		// While this is true, run skips polling and ShowCameraJPG skips drawing, so paint has the
		// buffer to itself until it clears the flag at the end.
		myUpdateLayout=true;
		for(int i=0;i<myCameraCount;i++)
		{
			if(i>myCameraTotal-1)
			{
				//Camera not exist
				myGraphics.setColor(Color.black);
				myGraphics.fillRect ( clsLayout[i].rect.x,clsLayout[i].rect.y,clsLayout[i].rect.width,clsLayout[i].rect.height);
				myGraphics.setColor(Color.yellow);
				myGraphics.drawString("Camera is not exist",clsLayout[i].rect.x+20,clsLayout[i].rect.y+20);
			}
			else
			{
				// The status array is indexed by the cell's camera, so after a Shift or selection
				// the placeholder follows that camera's state, not the cell's.
				if(!myCameraConnectStatus[clsLayout[i].nCamIndex])
				{
					myGraphics.setColor(Color.black);
					myGraphics.fillRect ( clsLayout[i].rect.x,clsLayout[i].rect.y,clsLayout[i].rect.width,clsLayout[i].rect.height);
					myGraphics.setColor(Color.yellow);
					myGraphics.drawString("Camera"+(clsLayout[i].nCamIndex+1)+" Connectting...  ",clsLayout[i].rect.x+20,clsLayout[i].rect.y+20);
				}
				//draw rect of displaying camera images.
				myGraphics.setColor(Color.black);
				// The border is drawn at the rectangle edge; ShowCameraJPG draws frames from x+1,
				// y+1, so the border is not painted over.
				myGraphics.drawRect( clsLayout[i].rect.x,clsLayout[i].rect.y,clsLayout[i].rect.width,clsLayout[i].rect.height);
			}
		}

		// Copies the whole buffer in one call, which is what update relies on to avoid flicker.
		g.drawImage(myWindowImage, 0, 0, this); 
		for(int i=0;i<myCameraCount;i++)
		{
			// Dirty bits are cleared only after the copy, so a cell that stays marked keeps
			// refusing frames until the next paint.
			clsLayout[i].bOPMenuDirtybit=false;
		}
		myUpdateLayout=false;
	}
	/**
	 * Popup triggers are handled before the superclass dispatch; init enables mouse events so that
	 * this method is called at all.
	 */
	public void processMouseEvent(MouseEvent e)
	{
		if(e.isPopupTrigger())
		{
			// The cell under the pointer is saved here for the Camera and PTZ commands. WhichRect
			// returns -1 outside every cell, and those commands then do nothing.
			myMouseFocusLoc = WhichRect( myCameraCount ,e.getX(), e.getY() );
			// The menu is rebuilt from scratch on every trigger, so new listeners and items never
			// pile up across openings.
			myPopupMenu.removeAll();

			MenuItem mi=new MenuItem(Shift);		
			mi.addActionListener(this);	
			myPopupMenu.add(mi);
			mi=new MenuItem(Reset);		
			mi.addActionListener(this);	
			myPopupMenu.add(mi);

			mi=new MenuItem(PTZ);		
			mi.addActionListener(this);	
			myPopupMenu.add(mi);
			// A new Camera submenu is made each time because removeAll dropped the previous one;
			// its sixteen items map to camera indices 0 to 15 in actionPerformed.
			myCameraMenu=new Menu(Camera);
			myPopupMenu.add(myCameraMenu);

			mi=new MenuItem(CameraNo_0);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_1);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_2);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_3);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);			

			mi=new MenuItem(CameraNo_4);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_5);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_6);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_7);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);			

			mi=new MenuItem(CameraNo_8);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_9);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_10);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_11);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);			

			mi=new MenuItem(CameraNo_12);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_13);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_14);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);

			mi=new MenuItem(CameraNo_15);		
			mi.addActionListener(this);	
			myCameraMenu.add(mi);			
			
			
			
			// Shown at the pointer; the chosen item comes back through actionPerformed with the
			// item label as its action command.
			myPopupMenu.show(e.getComponent(), e.getX(),e.getY());
			// The dialog is modal with no parent frame; it is only created here and only shown
			// later from the PTZ menu branch.
			myDialog = new MyDialog(this,null, "PTZ Control Panel", true);
			// Kept so that actionPerformed can open the PTZ dialog at the point where the popup
			// was opened.
			myMouseEvent=e;
		}
		super.processMouseEvent(e);
	}
	/**
	 * Draws one frame into the cell nFrameIndex. The frame counts only if that cell still shows
	 * camera nCamIndex, and the result reaches the screen through a repaint of just that cell's
	 * rectangle.
	 */
	public void ShowCameraJPG(int nFrameIndex,Image img,float lfFPS,int nCamIndex)
        {
        	try
        	{		
        		// Any call, even with a null image, marks the camera as connected, so paint stops
        		// showing its "Connectting" placeholder.
        		myCameraConnectStatus[nCamIndex]=true;
        		String Disp = "Camera"+(clsLayout[nFrameIndex].nCamIndex+1);
			// A rate of exactly 0 leaves the status bar as it was.
			if(lfFPS!=0)
				getAppletContext().showStatus(Disp+": fps:"+lfFPS);  
        		
        		// The image is stored before the camera check below, so a frame that arrives just
        		// after the cell switched cameras is still kept in the cell.
        		clsLayout[nFrameIndex].img = img;
        		// A frame for a camera this cell no longer shows, for example after Shift moved it
        		// from camera 2 to 3, is not drawn.
        		if(clsLayout[nFrameIndex].nCamIndex!=nCamIndex)
        			return;		
        			
        		// Drawing is skipped while paint runs or while the cell is marked dirty; the next
        		// accepted frame fills it in.
        		if(  (!clsLayout[nFrameIndex].bOPMenuDirtybit) && (!myUpdateLayout)  )
        		{
			if(img!=null)
			{
				// The frame is scaled into the rectangle minus one pixel on each side, and the
				// camera label is drawn over it in red.
				myGraphics.drawImage(img,clsLayout[nFrameIndex].rect.x+1,clsLayout[nFrameIndex].rect.y+1,clsLayout[nFrameIndex].rect.width-1,clsLayout[nFrameIndex].rect.height-1,this);
				myGraphics.setColor(Color.red);
				
				
				myGraphics.drawString(Disp,clsLayout[nFrameIndex].rect.x+20,clsLayout[nFrameIndex].rect.y+20);
			}
			else
			{
				// A null image fills the cell blue with an "Image Lost" note instead of keeping
				// the old frame.
				myGraphics.setColor(Color.blue);	
				myGraphics.fillRect ( clsLayout[nFrameIndex].rect.x,clsLayout[nFrameIndex].rect.y,clsLayout[nFrameIndex].rect.width,clsLayout[nFrameIndex].rect.height);
				myGraphics.setColor(Color.yellow);
				myGraphics.drawString("Camera"+(clsLayout[nFrameIndex].nCamIndex+1)+"Image Lost",clsLayout[nFrameIndex].rect.x+20,clsLayout[nFrameIndex].rect.y+20);
			}
			// Only this cell's area is scheduled for repaint, but update still calls paint, which
			// copies the whole buffer.
			repaint(clsLayout[nFrameIndex].rect.x,clsLayout[nFrameIndex].rect.y,clsLayout[nFrameIndex].rect.width,clsLayout[nFrameIndex].rect.height);
		}
        }
    	catch(Exception e)
    	{
			// Errors such as an index past the cell or camera arrays, or a call before init built
			// the buffer, end up only in the status bar.
			getAppletContext().showStatus("Err:"+e.toString()+" i:"+nFrameIndex);
		}
    }
	public void destroy() 
	{
		

	}
	public int Result()
	{
		return ConnectionLost;
	}
	public void ShowCameraConnectLost(int nFrameIndex,int nCamIndex)
	{
		// Camera nCamIndex counts as not connected until a frame arrives again, so paint shows
		// its "Connectting" state.
		myCameraConnectStatus[nCamIndex]=false;
		repaint();
	}
	///	<summary>
	///	Shift Function Method.
	///	</summary>
	public void shiftLayout(int count)
	{
		// Counts outside 1 to 16 and calls before setLayout do nothing.
		if(count<1||count>16)return;
		if( clsLayout==null ) return;
		{
			for(int i=0;i<count;i++)
			{
				// Each of the first count cells moves to the next camera and wraps at
				// myCameraTotal: with 16 cameras, a cell showing 15 goes to 0 and one showing 3
				// goes to 4.
				clsLayout[i].nCamIndex++;
				clsLayout[i].nCamIndex = clsLayout[i].nCamIndex % myCameraTotal;
			}
			// Redraws placeholders and borders; old frames stay in the buffer until ShowCameraJPG
			// accepts frames for the new cameras.
			repaint();
		}

	}

	///	<summary>
	///	Handles popup menu commands and PTZ requests.
	///	</summary>
	public void actionPerformed(ActionEvent evt)
	{
		// Each branch compares the command with a label read in init, so the first matching label
		// wins if two labels are equal.
		String command = evt.getActionCommand();
		// Shift and Reset are tested before the focus check below, so they work even when the
		// popup was opened outside every cell.
		if ( command.equals(Shift) )
		{
			shiftLayout(myCameraCount);
			offset ++;
		}
		else if ( command.equals(Reset) )
		{	
			// Reset maps cell i back to camera i for every cell, the same assignment setLayout
			// makes.
			for(int i=0;i<myCameraCount;i++)
			{
				clsLayout[i].nCamIndex = i;
			}
			offset = 0;
		}	
		else if ( myMouseFocusLoc<0 )
		{
			// The popup was opened outside every cell, so the Camera and PTZ commands have no cell.
		}
		else if(command.equals(PTZ) )
		{
			// The PTZ dialog opens at the popup's coordinates inside the applet, taken from the
			// mouse event saved in processMouseEvent.
			myDialog.setSize(250, 200);
			myDialog.setLocation(myMouseEvent.getX(), myMouseEvent.getY());
			myDialog.show();
		}
		else if ( command.equals(CameraNo_0) )
		{
			// Camera items set only the cell that was under the pointer when the popup opened,
			// given by myMouseFocusLoc.
			clsLayout[myMouseFocusLoc].nCamIndex = 0;
		}
		else if ( command.equals(CameraNo_1) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 1;
		}
		else if ( command.equals(CameraNo_2) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 2;
		}	
		else if ( command.equals(CameraNo_3) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 3;
		}		
		else if ( command.equals(CameraNo_4) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 4;
		}
		else if ( command.equals(CameraNo_5) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 5;
		}
		else if ( command.equals(CameraNo_6) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 6;
		}	
		else if ( command.equals(CameraNo_7) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 7;
		}		
		else if ( command.equals(CameraNo_8) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 8;
		}
		else if ( command.equals(CameraNo_9) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 9;
		}
		else if ( command.equals(CameraNo_10) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 10;
		}	
		else if ( command.equals(CameraNo_11) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 11;
		}		
		else if ( command.equals(CameraNo_12) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 12;
		}
		else if ( command.equals(CameraNo_13) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 13;
		}
		else if ( command.equals(CameraNo_14) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 14;
		}	
		else if ( command.equals(CameraNo_15) )
		{
			clsLayout[myMouseFocusLoc].nCamIndex = 15;
		}		
		else if ( command.equals(Up) || command.equals(Down)||command.equals(Left)||command.equals(Right)||command.equals(Zoom_In)||command.equals(Zoom_Out)||command.equals(Focus_In)||command.equals(Focus_Out)||command.equals(Focus_Auto) )
		{
			// A port of -1 from getCodeBase means the URL had none, so the ":port" part is left
			// out.
			String sURL = "http://"+myServerHost+(myServerPort<0 ? "" : ":"+myServerPort)+"/PTZQry?";
			String sQuery = "";
			// The camera index is padded to two digits: camera 3 gives "03" and camera 12 gives
			// "12".
			if(clsLayout[myMouseFocusLoc].nCamIndex<10)
				sQuery +="0"+clsLayout[myMouseFocusLoc].nCamIndex;
			else
				sQuery += clsLayout[myMouseFocusLoc].nCamIndex;
			// One digit from 0 to 8 is added for the command, so Left on camera 3 builds
			// "PTZQry?032" and Zoom_In on camera 12 builds "PTZQry?124".
			if (command.equals(Up))
				sQuery += "0";
			if (command.equals(Down))
				sQuery += "1";
			if (command.equals(Left))
				sQuery += "2";
			if (command.equals(Right))
				sQuery += "3";
			if (command.equals(Zoom_In))
				sQuery += "4";
			if (command.equals(Zoom_Out))
				sQuery += "5";
			if (command.equals(Focus_In))
				sQuery += "6";
			if (command.equals(Focus_Out))
				sQuery += "7";
			if (command.equals(Focus_Auto))
				sQuery += "8";
			sURL += sQuery;		
			try 
			{
    			// A malformed URL, for example from an odd host string, is caught below and
    			// ignored.
    			URL url = new URL(sURL);
    			try 
				{
        			// The stream is only opened so that the request reaches the server, then closed
        			// unread. Open and format errors are caught and dropped, so a failed PTZ
        			// command leaves nothing on screen.
        			new BufferedReader(new InputStreamReader(url.openStream())).close();
    				} 
				catch (IOException e) {}
 			} 
			catch(MalformedURLException e){}
		}
		// Every command ends in a repaint, so the cell assignments changed above show up at once.
		repaint();
	}
	/**
	 * Calls paint directly, without the default background clear, so the buffer copy covers the
	 * applet without a blank flash.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
/**
 * Sets the camera's failure counter back to zero, so MarkConnectionLost has to count another run
 * of more than 1000 failures from scratch.
 */
public void ResetConnectionLost(int nCamIndex)
{
	myLostConnectionCounter[nCamIndex]=0;
}
	/**
	 * Reads the server host and port from the applet's code base, since both frame fetching and
	 * PTZ requests go to that server.
	 */
	public void start()
	{
		URL url = getCodeBase();
		myServerHost 		=	url.getHost();
		myServerPort 	=	url.getPort();
		
		getAppletContext().showStatus("Connect to " +myServerHost);

		// Set before the thread starts so that its first loop already polls.
		myGetHostStatusReady=true;
		///	<summary>
		///	start thread.
		///	</summary>
        if ( myThread == null )
		{
            // The thread is only created when none exists, so repeated start calls, including the
            // one in resetLayout, do not create a second polling loop.
            myThread = new Thread(this);
	        myThread.start();
		}

		// Only cells whose index is below myCameraTotal get their reload thread started.
		for(int i=0;i<myCameraCount;i++)
		{
			if(i<myCameraTotal)
				myClsReload[i].myStartThread();
		}
		// Clears the flag that setLayout raised, so that polling and frame drawing can begin.
		myUpdateLayout=false;
	}
	/**
	 * Counts a failed fetch; more than 1000 marks the connection as lost.
	 */
	public void MarkConnectionLost(int nCamIndex)
	{
		// An example: after 1001 calls for one camera with no reset, the count is 1001, which is
		// more than 1000, so ConnectionLost becomes 1.
		myLostConnectionCounter[nCamIndex]=myLostConnectionCounter[nCamIndex]+1;
		if(myLostConnectionCounter[nCamIndex]>1000)
			ConnectionLost=1;
	}
	/**
	 * Polling loop. It runs until interrupted and then hands over to stop.
	 */
	public void run()
	{
		// Takes the applet's screen graphics when the thread starts; all drawing in this class
		// still goes through the buffer's myGraphics.
		myRunGraph= getGraphics();
		myIsRunning = true;
		try
        {
			for(;;)
			{
				// Nothing is polled before start has read the host, or while a layout change or
				// paint is running.
				if(myGetHostStatusReady&&(!myUpdateLayout) )
				{
					// Each cell's reload object is asked about that cell's current camera, so a
					// Shift or selection changes what is fetched on the next pass.
					for(int i=0;i<myCameraCount;i++)
					{
						if(i<myCameraTotal)
							myClsReload[i].GetImageYesNo(i,clsLayout[i].nCamIndex,true);
					}
				}
				// A 10 ms pause between passes; an interrupt during this sleep ends the loop.
				Thread.sleep(10);
			}
		}
        catch (InterruptedException e)
        {
			// Reached when the thread is interrupted during the sleep; stop then stops the reload
			// threads.
			stop();
		}
	}
	/**
	 * Reads every label and setting from applet parameters, builds the layout and buffer, and sets
	 * up the popup menu.
	 */
	public void init()
	{

		// A label parameter that is missing leaves its field null, and that menu command then
		// never matches in actionPerformed.
		Reset = getParameter("Reset");
		Shift = getParameter("Shift");
		Camera = getParameter("Camera");
		CameraNo_0 = getParameter("CameraNo_0");
		CameraNo_1 = getParameter("CameraNo_1");
		CameraNo_2 = getParameter("CameraNo_2");
		CameraNo_3 = getParameter("CameraNo_3");
		CameraNo_4 = getParameter("CameraNo_4");
		CameraNo_5 = getParameter("CameraNo_5");
		CameraNo_6 = getParameter("CameraNo_6");
		CameraNo_7 = getParameter("CameraNo_7");
		CameraNo_8 = getParameter("CameraNo_8");
		CameraNo_9 = getParameter("CameraNo_9");
		CameraNo_10 = getParameter("CameraNo_10");
		CameraNo_11 = getParameter("CameraNo_11");
		CameraNo_12 = getParameter("CameraNo_12");
		CameraNo_13 = getParameter("CameraNo_13");
		CameraNo_14 = getParameter("CameraNo_14");
		CameraNo_15 = getParameter("CameraNo_15");
		PTZ		=	getParameter("PTZ");
		Up		=	getParameter("Up");
	
		Down	=	getParameter("Down");
		Left	=	getParameter("Left");
		Right	=	getParameter("Right");
		Zoom_In	=	getParameter("Zoom_In");
		Zoom_Out =	getParameter("Zoom_Out");
		Focus_In	=	getParameter("Focus_In");
		Focus_Out	=	getParameter("Focus_Out");
		Focus_Auto	=	getParameter("Focus_Auto");
	
		//Init display color of this applet.
		String sColor = getParameter("BColor");
		int r,g,b;
		if(sColor==null)sColor="FFFFFF"; //Default color is white.
		// The colour must be six hex digits: "FF8000" gives r=255, g=128, b=0. A shorter string
		// throws StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
		r=Integer.decode("0x"+sColor.substring(0,2));
		g=Integer.decode("0x"+sColor.substring(2,4));
		b=Integer.decode("0x"+sColor.substring(4,6));
		setBackground(new Color(r,g,b));
	
		sColor = getParameter("FColor");
		if(sColor==null)sColor="000000"; //Default color is black.
		r=Integer.decode("0x"+sColor.substring(0,2));
		g=Integer.decode("0x"+sColor.substring(2,4));
		b=Integer.decode("0x"+sColor.substring(4,6));	
		setForeground(new Color(r,g,b));
	
		// CameraCount, ImageWidth and ImageHeight are required; a missing or non-numeric value
		// makes parseInt throw and stops init.
		myCameraCount = Integer.parseInt(getParameter("CameraCount")); //Number of camera by clients's input.
		myImageWidth = Integer.parseInt(getParameter("ImageWidth")); //Width of camera by clients's input.
		myImageHeight = Integer.parseInt(getParameter("ImageHeight")); //Height of camera by clients's input.
		setLayout(myCameraCount,myImageWidth,myImageHeight);

		// The buffer takes the applet's size at init time; anything a layout places past that size
		// is not shown.
		myWindowImage = createImage( this.getSize().width, this.getSize().height );
		myGraphics  =myWindowImage.getGraphics();

		// Both arrays are allocated after setLayout and are sized by camera count, not cell count,
		// because they are indexed by nCamIndex.
		myLostConnectionCounter = new int[	myCameraTotal];
		myCameraConnectStatus = new boolean[	myCameraTotal];
		//PopupMenu offers shift, reset, the PTZ dialog and camera selection.
		myPopupMenu = new PopupMenu("OP");
		add(myPopupMenu);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

		// With a single cell, the CameraNo parameter picks the camera. It is required here, since
		// parseInt throws on a missing value.
		if(myCameraCount==1)
		{


			myCameraNo=Integer.parseInt(getParameter("CameraNo"));
			// CameraNo is 1-based; any value outside 1 to myCameraTotal falls back to camera 1.
			if(myCameraNo<1||myCameraNo>myCameraTotal)
				myCameraNo = 1;
			// myMouseFocusLoc is still 0 at this point, so this sets cell 0: CameraNo 5 gives
			// nCamIndex 4.
			clsLayout[myMouseFocusLoc].nCamIndex=myCameraNo-1;
		}
		repaint();
	}
	/**
	 * Restores cell i to camera i for the first count cells, then restarts fetching through start.
	 */
	public void resetLayout(int count)
	{
		if(count<1||count>16)
			return;

		if( clsLayout==null )
			return;
		{
			for(int i=0;i<count;i++)
			{
				clsLayout[i].nCamIndex=i;
			}
			repaint();
			// start creates the polling thread only if none is running, but it calls myStartThread
			// on each reload object every time.
			start();
		}
	}

	///	<summary>
	///	Builds the display areas of the camera layout and the reload object
	///	of each area.
	///	</summary>
	public void setLayout(int count,int w,int h)
	{
		///	<summary>
		///	Stop running threads before rebuilding the layout.
		///	</summary>
		if(myIsRunning)
			stop();
		// Raised so that polling and frame drawing stay off the arrays while they are replaced;
		// paint or start clears it again.
		myUpdateLayout=true;

		//1,4, 6,8, 9,10,13,16
		clsLayout 		= 	new cLayout[count];
		// All arrays are replaced on every call, so references to old cells or reload objects held
		// elsewhere go stale.
		myRectImage		= new Rectangle[count];
		myClsReload		=	new ImageReload[count];
		myCameraJPG    	= 	new Image[count];
		// Each cell starts at the origin, 320x240, showing camera i; the switch below only moves
		// and resizes cells for the counts it knows.
		for(int i=0;i<count;i++)
		{
			clsLayout[i] = new cLayout();
			clsLayout[i].rect=new Rectangle(0,0,320,240);
			clsLayout[i].nCamIndex=i;
			clsLayout[i].bOPMenuDirtybit=false;
			myClsReload[i]	=	new ImageReload();
			// Each reload object gets the applet, its cell index and the code base URL with "Cam"
			// appended.
			myClsReload[i].myInit(this,i,getCodeBase()+"Cam");
		}
		// Counts without a case here, such as 2 or 5, keep every cell stacked at the origin, and
		// WhichRect then finds cell 0 first.
		switch(count)
		{
			case 1:
				//Number 1 camera display area.
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[0].rect.width= w; //Original default is 320.
				clsLayout[0].rect.height= h; //Original default is 240.
				break;	
			// Only positions use w and h; the sizes stay at the 320x240 set in the loop. With
			// w=320, h=240 this gives a 640x480 square of four cells.
			case 4:
				//Number 4 camera display area.
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[1].rect.x=w;
				clsLayout[1].rect.y=0;		
				clsLayout[2].rect.x=0;
				clsLayout[2].rect.y=h;		
				clsLayout[3].rect.x=w;
				clsLayout[3].rect.y=h;	
				break;

			// One 480x360 cell at the top left, two 240x180 cells stacked to its right and three
			// along the bottom: 720x540 in all.
			case 6:
				//Number 6 camera display area.
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[0].rect.width=480;
				clsLayout[0].rect.height=360;
				clsLayout[1].rect.x=480;
				clsLayout[1].rect.y=0;
				clsLayout[1].rect.width=240;
				clsLayout[1].rect.height=180;
				clsLayout[2].rect.x=480;
				clsLayout[2].rect.y=180;
				clsLayout[2].rect.width=240;
				clsLayout[2].rect.height=180;
				
				clsLayout[3].rect.x=0;
				clsLayout[3].rect.y=360;
				clsLayout[3].rect.width=240;
				clsLayout[3].rect.height=180;
				clsLayout[4].rect.x=240;
				clsLayout[4].rect.y=360;
				clsLayout[4].rect.width=240;
				clsLayout[4].rect.height=180;
				clsLayout[5].rect.x=480;
				clsLayout[5].rect.y=360;
				clsLayout[5].rect.width=240;
				clsLayout[5].rect.height=180;
				break;
			// One 640x480 cell, three 213x160 cells down its right side and four along the bottom:
			// 853x640 in all.
			case 8:
				//Number 8 camera display area.
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[0].rect.width=640;
				clsLayout[0].rect.height=480;
				clsLayout[1].rect.x=640;
				clsLayout[1].rect.y=0;
				clsLayout[1].rect.width=213;
				clsLayout[1].rect.height=160;
				
				clsLayout[2].rect.x=640;
				clsLayout[2].rect.y=160;	
				clsLayout[2].rect.width=213;
				clsLayout[2].rect.height=160;

				clsLayout[3].rect.x=640;
				clsLayout[3].rect.y=320;	
				clsLayout[3].rect.width=213;
				clsLayout[3].rect.height=160;

				clsLayout[4].rect.x=0;
				clsLayout[4].rect.y=480;	
				clsLayout[4].rect.width=213;
				clsLayout[4].rect.height=160;

				clsLayout[5].rect.x=213;
				clsLayout[5].rect.y=480;	
				clsLayout[5].rect.width=213;
				clsLayout[5].rect.height=160;

				clsLayout[6].rect.x=426;
				clsLayout[6].rect.y=480;	
				clsLayout[6].rect.width=213;
				clsLayout[6].rect.height=160;

				clsLayout[7].rect.x=640;
				clsLayout[7].rect.y=480;	
				clsLayout[7].rect.width=213;
				clsLayout[7].rect.height=160;
				break;				


			// Nine cells of the default 320x240 in a 3x3 grid covering 960x720.
			case 9:
				//Number 9 camera display area.
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[1].rect.x=320;
				clsLayout[1].rect.y=0;		
				clsLayout[2].rect.x=640;
				clsLayout[2].rect.y=0;

				clsLayout[3].rect.x=0;
				clsLayout[3].rect.y=240;
				clsLayout[4].rect.x=320;
				clsLayout[4].rect.y=240;		
				clsLayout[5].rect.x=640;
				clsLayout[5].rect.y=240;	

				clsLayout[6].rect.x=0;
				clsLayout[6].rect.y=480;
				clsLayout[7].rect.x=320;
				clsLayout[7].rect.y=480;
				clsLayout[8].rect.x=640;
				clsLayout[8].rect.y=480;		
				break;	

			// Two 480x360 cells across the top, then two rows of four 240x180 cells: 960x720. The
			// loop sets the small size from cell 2 on.
			case 10:

				//Number 10 camera display area.
				for(int i=2;i<count;i++)
				{
					clsLayout[i].rect.width=240;
					clsLayout[i].rect.height=180;
				}
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[0].rect.width=480;
				clsLayout[0].rect.height=360;

				clsLayout[1].rect.x=480;
				clsLayout[1].rect.y=0;
				clsLayout[1].rect.width=480;
				clsLayout[1].rect.height=360;

				clsLayout[2].rect.x=0;
				clsLayout[2].rect.y=360;
				
				clsLayout[3].rect.x=240;
				clsLayout[3].rect.y=360;

				clsLayout[4].rect.x=480;
				clsLayout[4].rect.y=360;

				clsLayout[5].rect.x=720;
				clsLayout[5].rect.y=360;

				clsLayout[6].rect.x=0;
				clsLayout[6].rect.y=540;
				
				clsLayout[7].rect.x=240;
				clsLayout[7].rect.y=540;
				
				clsLayout[8].rect.x=480;
				clsLayout[8].rect.y=540;
				
				clsLayout[9].rect.x=720;
				clsLayout[9].rect.y=540;				
				break;

			// One 480x360 cell at the top left with a 2x2 block of small cells to its right, then
			// two rows of four: 960x720.
			case 13:
				//Number 13 camera display area.
				for(int i=1;i<count;i++)
				{
					clsLayout[i].rect.width=240;
					clsLayout[i].rect.height=180;
				}
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;
				clsLayout[0].rect.width=480;
				clsLayout[0].rect.height=360;

				clsLayout[1].rect.x=480;
				clsLayout[1].rect.y=0;

				clsLayout[2].rect.x=720;
				clsLayout[2].rect.y=0;

				clsLayout[3].rect.x=480;
				clsLayout[3].rect.y=180;

				clsLayout[4].rect.x=720;
				clsLayout[4].rect.y=180;

				clsLayout[5].rect.x=0;
				clsLayout[5].rect.y=360;

				clsLayout[6].rect.x=240;
				clsLayout[6].rect.y=360;

				clsLayout[7].rect.x=480;
				clsLayout[7].rect.y=360;
				
				clsLayout[8].rect.x=720;
				clsLayout[8].rect.y=360;
				
				clsLayout[9].rect.x=0;
				clsLayout[9].rect.y=540;
				
				clsLayout[10].rect.x=240;
				clsLayout[10].rect.y=540;
				
				clsLayout[11].rect.x=480;
				clsLayout[11].rect.y=540;
				
				clsLayout[12].rect.x=720;
				clsLayout[12].rect.y=540;				
				break;

			// A 4x4 grid of 240x180 cells covering 960x720.
			case 16:
				//Number 16 camera display area.
				for(int i=0;i<count;i++)
				{
					clsLayout[i].rect.width=240;
					clsLayout[i].rect.height=180;
				}
				clsLayout[0].rect.x=0;
				clsLayout[0].rect.y=0;

				clsLayout[1].rect.x=240;
				clsLayout[1].rect.y=0;

				clsLayout[2].rect.x=480;
				clsLayout[2].rect.y=0;

				clsLayout[3].rect.x=720;
				clsLayout[3].rect.y=0;

				clsLayout[4].rect.x=0;
				clsLayout[4].rect.y=180;

				clsLayout[5].rect.x=240;
				clsLayout[5].rect.y=180;

				clsLayout[6].rect.x=480;
				clsLayout[6].rect.y=180;

				clsLayout[7].rect.x=720;
				clsLayout[7].rect.y=180;
				
				clsLayout[8].rect.x=0;
				clsLayout[8].rect.y=360;
				
				clsLayout[9].rect.x=240;
				clsLayout[9].rect.y=360;
				
				clsLayout[10].rect.x=480;
				clsLayout[10].rect.y=360;
				
				clsLayout[11].rect.x=720;
				clsLayout[11].rect.y=360;
				
				clsLayout[12].rect.x=0;
				clsLayout[12].rect.y=540;
				
				clsLayout[13].rect.x=240;
				clsLayout[13].rect.y=540;
				
				clsLayout[14].rect.x=480;
				clsLayout[14].rect.y=540;
				
				clsLayout[15].rect.x=720;
				clsLayout[15].rect.y=540;				
				break;
				
			default:
				break;
			
		}

		return;
	}
	///	<returns>return the index of Rect, where mouse pointing to.</returns>
	public int WhichRect( int count ,int x,int y)
	{
		if(count<1 && count>16)
			return -1;
		{
			// Returns the first cell that contains the point, with the left and top edges
			// inclusive and the right and bottom edges exclusive. In the 16-cell layout, (250,190)
			// lies in x 240 to 479 and y 180 to 359, so the result is 5.
			for(int i=0;i<count;i++)
			{
				// Where cells overlap, as in layouts left at their defaults, the lowest index
				// wins.
				if( (x>=clsLayout[i].rect.x) && (y>=clsLayout[i].rect.y) &&
					(x<(clsLayout[i].rect.x+clsLayout[i].rect.width)) && (y<(clsLayout[i].rect.y+clsLayout[i].rect.height)) )
				{
					return i;
				}
			}
		}
		// A point outside every cell gives -1, which actionPerformed checks before it runs the
		// Camera and PTZ commands.
		return -1;
	}

	
	///	<summary>
///	Open the PTZ dialog window
///	</summary>
	static class MyDialog 
		extends Dialog 
		implements ActionListener
	{
		/**
		 * Used to read the labels, the server address and the focused cell when a button is
		 * pressed.
		 */
		private final WebWindow webWindow;
		/**
		 * The parent frame may be null, as processMouseEvent passes it; the modal flag decides
		 * whether show blocks the caller.
		 */
		MyDialog(WebWindow webWindow, Frame parent, String title, boolean modal) 
		{

			super(parent, title, modal); 			  //Initialize inherited class Dialog 
			this.webWindow = webWindow;
			// The buttons below fill the 3x3 grid row by row: Zoom_In, Up, Zoom_Out, then Left,
			// Focus_Auto, Right, then Focus_In, Down, Focus_Out.
			setLayout(new GridLayout(3, 3,5, 5));		  //GridLayout instance, 3 rows and 3 columns in this layout.

			///	<summary>
			///	Zoom_In
			///	</summary>
			Button PTZ_Zoom_In = new Button(webWindow.Zoom_In); //Create Zoom_In button		
			PTZ_Zoom_In.addActionListener(this);		  //Register this button action listener
			add(PTZ_Zoom_In);

			///	<summary>
			///	Up
			///	</summary>
			Button PTZ_Up = new Button(webWindow.Up);				  //Create a button--- Up Button
			PTZ_Up.addActionListener(this);		  //Register this button action listener
			add(PTZ_Up);

			///	<summary>
			///	Zoom_Out
			///	</summary>
			Button PTZ_Zoom_Out = new Button(webWindow.Zoom_Out);				  //Create a Zoom_Out button
			PTZ_Zoom_Out.addActionListener(this);		  //Register this button action listener
			add(PTZ_Zoom_Out);	


			
			///	<summary>
			///	Left
			///	</summary>
			Button PTZ_Left = new Button(webWindow.Left);				  //Create a Left button
			PTZ_Left.addActionListener(this);		  //Register this button action listener
			add(PTZ_Left);



			///	<summary>
			///	Focus_Auto
			///	</summary>
			Button PTZ_Focus_Auto = new Button(webWindow.Focus_Auto);				  //Create a Focus_Auto button
			PTZ_Focus_Auto.addActionListener(this);		  //Register this button action listener
			add(PTZ_Focus_Auto);



			///	<summary>
			///	Right
			///	</summary>
			Button PTZ_Right = new Button(webWindow.Right);				  //Create a Right button
			PTZ_Right.addActionListener(this);		  //Register this button action listener
			add(PTZ_Right);



			///	<summary>
			///	Focus_In
			///	</summary>
			Button PTZ_Focus_In = new Button(webWindow.Focus_In);
			PTZ_Focus_In.addActionListener(this);		  //Register this button action listener
			add(PTZ_Focus_In);

			///	<summary>
			///	Down 
			///	</summary>
			Button PTZ_Down = new Button(webWindow.Down);				  //Create a Down button
			PTZ_Down.addActionListener(this);		  //Register this button action listener
			add(PTZ_Down);

			///	<summary>
			///	Focus_Out
			///	</summary>
			Button PTZ_Focus_Out = new Button(webWindow.Focus_Out);
			PTZ_Focus_Out.addActionListener(this);		  //Register this button action listener
			add(PTZ_Focus_Out);			

			// Closing the window disposes the dialog; processMouseEvent creates a new one on the
			// next popup.
			addWindowListener(new WindowAdapter() 
			{                   //Add a inner class to listen window event.
				public void windowClosing(WindowEvent e) 
				{ 		//Close window and dispose dialog instance when "×" is clicked.
					dispose(); 
				}
			});			
		}
		
		/**
		 * Builds the same request as the PTZ branch of the applet's actionPerformed, from the
		 * applet's current server and focused cell.
		 */
		public void actionPerformed(ActionEvent e) 
		{
				String command = e.getActionCommand();
				if ( command.equals(webWindow.Up) || command.equals(webWindow.Down)||command.equals(webWindow.Left)||command.equals(webWindow.Right)||command.equals(webWindow.Zoom_In)||command.equals(webWindow.Zoom_Out)||command.equals(webWindow.Focus_In)||command.equals(webWindow.Focus_Out)||command.equals(webWindow.Focus_Auto) )
				{
					// The host and port come from the applet, so commands go to the server read in
					// start.
					String sURL = "http://"+webWindow.myServerHost+(webWindow.myServerPort<0 ? "" : ":"+webWindow.myServerPort)+"/PTZQry?";
					String sQuery = "";
					// The focused cell is read when the button is pressed, so a later popup over
					// another cell changes which camera the next command goes to.
					if(webWindow.clsLayout[webWindow.myMouseFocusLoc].nCamIndex<10)
						sQuery +="0"+webWindow.clsLayout[webWindow.myMouseFocusLoc].nCamIndex;
					else
						sQuery += webWindow.clsLayout[webWindow.myMouseFocusLoc].nCamIndex;
					if (command.equals(webWindow.Up))
						sQuery += "0";
					if (command.equals(webWindow.Down))
						sQuery += "1";
					if (command.equals(webWindow.Left))
						sQuery += "2";
					if (command.equals(webWindow.Right))
						sQuery += "3";
					if (command.equals(webWindow.Zoom_In))
						sQuery += "4";
					if (command.equals(webWindow.Zoom_Out))
						sQuery += "5";
					if (command.equals(webWindow.Focus_In))
						sQuery += "6";
					if (command.equals(webWindow.Focus_Out))
						sQuery += "7";
					if (command.equals(webWindow.Focus_Auto))
						sQuery += "8";
					sURL += sQuery;		
					try 
					{
	        			URL url = new URL(sURL);
	        			try 
						{
	            			// The request is sent by opening the stream, which is then closed
	            			// unread; failures are dropped silently.
	            			new BufferedReader(new InputStreamReader(url.openStream())).close();
	        				} 
						catch (IOException ee) {}
	 				} 
					catch(MalformedURLException ex){}
				}
		} 
	}	
}
