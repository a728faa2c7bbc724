/*
 * Picks a screen position for a new window near the top-left of the monitor under the pointer,
 * stepping around the rectangles of the visible shells. getLocation clamps the size to the
 * monitor, then runs the placement walk at shrinking sizes until one succeeds, returning null when
 * none does.
 */
package obbebex.swt;

import java.util.Random;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class SWTTopLeftWindowLocator implements SWTWindowLocator
{
	/* (non-Javadoc)
	 * @see obbebex.swt.SWTWindowLocator#getLocation(int, int, int, int)
	 */
	public Rectangle getLocation(int windowWidth, int windowHeight, int padding, int spacing)
	{
		Rectangle displaySize = SWTUtils.getPointedMonitorClient(Display.getDefault());
		// The size is clamped so the window fits inside the padding on both sides; e.g. monitor
		// width 1000, padding 10 and width 1200 gives 980.
		if (windowWidth  > displaySize.width  - padding * 2)
		{
			windowWidth  = displaySize.width  - padding * 2;
		}
		if (windowHeight > displaySize.height - padding * 2)
		{
			windowHeight = displaySize.height - padding * 2;
		}

		Rectangle[] rects = SWTUtils.getVisibleShellRects();
		Point pt = getSimpleLocationRetry(windowWidth, windowHeight, padding, spacing, displaySize, rects);
		if (pt == null) return null;
		return new Rectangle(pt.x, pt.y, windowWidth, windowHeight);
	}

	private Point getSimpleLocation(int windowWidth, int windowHeight, int padding, int spacing, Rectangle displaySize, Rectangle[] rects)
	{
		Rectangle windowRect = new Rectangle(
				padding + displaySize.x, 
				padding + displaySize.y, 
				windowWidth, windowHeight);
		// Scans row by row. On each overlap the window jumps right past the blocking rectangle
		// plus spacing. When that fails the display check, it drops by spacing plus an eighth of
		// its height and restarts at the left edge. When that also fails, the loop ends with no
		// spot.
		while (true)
		{
			Rectangle rect = SWTUtils.getIntersectRect(windowRect, rects);
			if (rect == null)
			{
				Random r = new Random();
				// Guarded because Random.nextInt throws for a bound of zero; otherwise the spot is
				// nudged up and left by 0 to spacing-1 pixels.
				int rx = (spacing == 0) ? 0 : -r.nextInt(spacing);
				int ry = (spacing == 0) ? 0 : -r.nextInt(spacing);
				return new Point(windowRect.x + rx, windowRect.y + ry);
			}
			windowRect.x = spacing + rect.x + rect.width;
			if (SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) continue;
			
			windowRect.y = spacing + windowRect.y + windowRect.height / 8;
			windowRect.x = padding + displaySize.x;
			if (SWTUtils.withinDisplay(displaySize, windowWidth, windowHeight, padding, windowRect.x, windowRect.y)) continue;
			break;
		}
		return null;
	}

	
	/**
	 * Sizes are tried in order: full, 80%, half and quarter; e.g. 400x300 is next tried as
	 * 320x240.
	 */
	private static final double[] SIZE_FACTORS = new double[] { 1, 0.8, 0.5, 0.25 };
	private Point getSimpleLocationRetry(int windowWidth, int windowHeight, int padding, int spacing, Rectangle displaySize, Rectangle[] rects)
	{
		for (int i = 0; i < SIZE_FACTORS.length; i++)
		{
			Point p = getSimpleLocation(
					(int)(windowWidth * SIZE_FACTORS[i]), 
					(int)(windowHeight * SIZE_FACTORS[i]), 
					padding, spacing, displaySize, rects);
			if (p != null) return p;
		}
		return null;
	}
}
