import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the viewer's jobs rest on: the cells of each layout and the colour parameters.
 */
class WebWindowRulesTest
{
	@AfterEach
	void closeViewer() throws Exception
	{
		WebWindowTest.close();
	}

	@Test
	void eachLayoutHasWholeCellsThatWhichRectFinds() throws Exception
	{
		// Camera count, width and height of the layout, and its pixels that lie in no cell.
		int[][] layouts = {{1, 320, 240, 0}, {4, 640, 480, 0}, {6, 720, 540, 0}, {8, 853, 640, 160}, {9, 960, 720, 0}, {10, 960, 720, 0}, {13, 960, 720, 0}, {16, 960, 720, 0}};
		for (int[] layout : layouts)
		{
			int count = layout[0];
			WebWindow applet = WebWindowTest.open("CameraCount", String.valueOf(count)).myApplet;
			int[] hits = new int[count];
			int[][] box = new int[count][];
			int outside = 0;
			// The scan runs one pixel beyond each edge, so the ring just outside the layout must
			// give -1.
			for (int y = -1; y <= layout[2]; y++)
				for (int x = -1; x <= layout[1]; x++)
				{
					int i = applet.WhichRect(count, x, y);
					if (x < 0 || y < 0 || x == layout[1] || y == layout[2])
						assertEquals(-1, i, "layout " + count + " outside at " + x + "," + y);
					else if (i < 0)
						outside++;
					else
					{
						hits[i]++;
						// This grows to the bounding box of the pixels found in cell i.
						box[i] = box[i] == null ? new int[] {x, y, x, y} : new int[] {Math.min(box[i][0], x), Math.min(box[i][1], y), Math.max(box[i][2], x), Math.max(box[i][3], y)};
					}
				}
			// Only the 8-camera layout leaves pixels in no cell (160).
			assertEquals(layout[3], outside, "layout " + count + " pixels in no cell");
			// A cell partly under an earlier one would be found on fewer pixels than its box holds.
			for (int i = 0; i < count; i++)
				assertEquals((box[i][2] - box[i][0] + 1) * (box[i][3] - box[i][1] + 1), hits[i], "layout " + count + " cell " + i);
			// open overwrites the shared viewer, so each one is closed before the next opens.
			WebWindowTest.close();
		}
	}

	@Test
	void colourParametersAreReadAsRRGGBB() throws Exception
	{
		// Colours are six hex digits, RRGGBB; FF8000 gives 255, 128, 0.
		WebWindow applet = WebWindowTest.open("BColor", "FF8000", "FColor", "0000C0").myApplet;
		assertEquals(new Color(255, 128, 0), applet.getBackground());
		assertEquals(new Color(0, 0, 192), applet.getForeground());
		WebWindowTest.close();
		// Without the colour parameters, the background is white and the foreground black.
		applet = WebWindowTest.open().myApplet;
		assertEquals(Color.white, applet.getBackground());
		assertEquals(Color.black, applet.getForeground());
	}
}
