package obbebex.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The program's icons, read once from /icons on the classpath and disposed on release.
 */
public class SharedProgramIcons {
	private final Display display;
	private final Map icons = new HashMap();

	public SharedProgramIcons(Display display) {
		this.display = display;
	}

	/**
	 * @return the image, or null when there is no such resource
	 */
	public Image getIcon(String name) {
		Image image = (Image) icons.get(name);
		if (image == null) {
			InputStream in = SharedProgramIcons.class.getResourceAsStream("/icons/" + name);
			if (in == null) {
				return null;
			}
			try {
				image = new Image(display, in);
			}
			finally {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			icons.put(name, image);
		}
		return image;
	}

	public void release() {
		for (Iterator it = icons.values().iterator(); it.hasNext();) {
			((Image) it.next()).dispose();
		}
		icons.clear();
	}
}
