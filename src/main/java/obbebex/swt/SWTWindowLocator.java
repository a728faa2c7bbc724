package obbebex.swt;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Strategy for choosing where a new window opens.
 */
public interface SWTWindowLocator
{
	/**
	 * get window location
	 * @param windowWidth new window width
	 * @param windowHeight new window height
	 * @param padding padding from the display edges
	 * @param spacing spacing with windows
	 * @return window bounds, or null if no location is found
	 */
	public abstract Rectangle getLocation(int windowWidth, int windowHeight, int padding, int spacing);

}
