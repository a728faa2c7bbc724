package obbebex.swt;
/**
 * Sets the alpha of a window and of the message it shows.
 */
public interface TransparencySetter {
	void setAlpha(int alpha);
}
