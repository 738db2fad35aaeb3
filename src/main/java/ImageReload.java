/*
 * Fetches one camera JPEG per request on a background thread and hands it to a WebWindow. Callers
 * run myInit, then myStartThread, and ask for a frame through GetImageYesNo, which sets the slot,
 * camera and request flag that the run loop polls. Each image is awaited through the MediaTracker:
 * a good load resets the camera's lost state and is shown with a frame rate, a failed one marks it
 * lost.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageReload implements Runnable
{
	private  int nIndex ;
	private volatile Thread myThread = null;
	private String myCodeBase;

	private  WebWindow myApplet = null;
	private  int  myCameraIndex = -1;
	private  boolean   myGetImageYesNo;
    private  Image     myImage =null;
	
	private MediaTracker myTracker = null;
	private long nowTime ;
	private long lastTime;
	private boolean myBChangLayout;
    private boolean mySomeError;

  public ImageReload(){
	   myGetImageYesNo = false;
	   nIndex = -1;
	   nowTime = System.currentTimeMillis();
	   lastTime = System.currentTimeMillis();
  }
  public void myStartThread()
	{
    // A second start while a thread is held does nothing; after myStopThread a new thread can be
    // started.
    if (myThread == null)
    {
    	myThread = new Thread(this);
    	myThread.start();
    }
	}
  public synchronized void myStopThread()
	{
    if ( myThread != null )
    {
    	// The interrupt wakes the worker from its sleep or tracker wait, and clearing the field
    	// ends its loop.
    	myThread.interrupt();
    	myThread = null;
    }
	}
  public void myInit(WebWindow appletWin,int nCameraIndex, String sCodeBase)
	{
	  myApplet = appletWin;
    myCameraIndex = nCameraIndex;
    myCodeBase = sCodeBase;
    // The tracker is built on the window, so myInit must run before the thread starts.
    myTracker = new MediaTracker(myApplet);
    mySomeError = true;
	}
  public void ChangeLayout(boolean bChange)
	{
	  myBChangLayout = bChange;
	}
  /**
   * The run loop picks the request up on its next poll; a second call before then overwrites the
   * first.
   */
  public boolean GetImageYesNo(int index, int nCamIndex, boolean bGetImage)
	{
	  nIndex = index;
    myCameraIndex = nCamIndex;
    myGetImageYesNo = bGetImage;
    return mySomeError;
	}
  public void run()
	{
	  float fps = 0 ;
	  // The loop ends once myStopThread has let go of this thread.
	  while (myThread == Thread.currentThread())
	  {
        if(myGetImageYesNo ) { 
          
          try  { 
          
            // The camera is taken once per fetch, so a camera picked meanwhile is not credited
            // with the frame or the failure of the one fetched.
            int nCamera = myCameraIndex;
            String sURL = null;
            // Camera 7 gives myCodeBase + "07.jpg", while camera 12 gives "12.jpg".
            if(nCamera >= 10)
          	   sURL =  myCodeBase  + nCamera + ".jpg";
            else
          	   sURL = myCodeBase  + "0" + nCamera + ".jpg";
                    	 
          	URL myURL = new URL(sURL);
          	myImage = Toolkit.getDefaultToolkit().getImage(myURL);
          	
          //=====check whether the image loaded correctly ======
          	myTracker.addImage(myImage, 0);
          	boolean bLoadOK ;
             	try { myTracker.waitForID(0);
             	  bLoadOK = !myTracker.isErrorAny();
             	} catch (InterruptedException e) { bLoadOK = false; }
             	// The image is removed after waiting, also when myStopThread interrupts the wait, so
             	// the tracker keeps no fetched frame under ID 0.
             	myTracker.removeImage(myImage);
             	if( bLoadOK )
          	{
	          	//====calculate Frame rate =======
          		nowTime = System.currentTimeMillis(); 
          	
          		
          		// Time runs from the last good frame of any camera, or from construction, so 200
          		// ms gives 1/200*1000 = 5 fps.
          		float fElapsed = nowTime - lastTime ;
          		if( fElapsed != 0)
          			fps = 1.0f/fElapsed* 1000;
          		else
          			fps = 0;
          			
          			lastTime = nowTime;
          		
 	         myApplet.ResetConnectionLost(nCamera);
       			 // While the layout changes, the frame is dropped, but the camera still counts as
       			 // connected.
       			 if(!myBChangLayout)
       	   	myApplet.ShowCameraJPG(nIndex, myImage, fps, nCamera);
                    
       	   	myImage.flush();
            }
         else
         {
           myApplet.MarkConnectionLost(nCamera);
           myImage.flush();
         }

    	} catch (MalformedURLException e)
    	{
    	 	myImage = null;
    	}
     	   	
    	// The flag is cleared after every attempt, good or failed, so each request gives at most
    	// one fetch.
    	myGetImageYesNo = false;

    }

  try{
   // The loop polls every 10 ms for fewer than six cameras and every 25 ms otherwise.
   if( myApplet.myCameraTotal < 6)
   	  Thread.sleep(10);
   else
      Thread.sleep(25);
  } catch (InterruptedException e)
    {
     // An interrupt during the sleep reports the current slot as lost before the loop ends.
     myApplet.ShowCameraConnectLost(nIndex, myCameraIndex);
     myStopThread();
    } 
	 }
	}
}
