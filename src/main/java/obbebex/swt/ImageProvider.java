package obbebex.swt;

import org.eclipse.swt.graphics.Image;

/**
 * Gives the program's images by file name.
 */
public interface ImageProvider {
	Image getImage(String name);
}
