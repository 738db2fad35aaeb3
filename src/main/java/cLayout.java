import java.awt.Image;
import java.awt.Rectangle;

/**
 * One display cell of the camera layout: where it is drawn and which camera it shows.
 */
public class cLayout
{
	public Rectangle rect; //Area of the cell in the applet.
	public int nCamIndex; //Index of the camera shown in this cell.
	public boolean bOPMenuDirtybit; //Set while the cell must not be drawn by the loaders.
	public Image img; //Last frame handed to this cell.
}
