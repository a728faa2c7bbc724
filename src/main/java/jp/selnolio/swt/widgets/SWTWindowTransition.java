/*
 * Moves a shell from its location at construction time to (endX, endY), while changing its alpha
 * from 111 toward targetAlpha over totalTime milliseconds. The motion eases out along a sine
 * curve. The first run records the start time; each later run reschedules itself 10 ms later on
 * the default display until the time has passed, then snaps to the end values.
 */
package jp.selnolio.swt.widgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SWTWindowTransition implements Runnable {
	
	public SWTWindowTransition(Shell shell, int endX, int endY, long time, int alpha) {
		this.shell = shell;
		this.endX = endX;
		this.endY = endY;
		totalTime = time;
		targetAlpha = alpha;
		Point p = shell.getLocation();
		startX = p.x;
		startY = p.y;
	}

	public void run() {
		if (shell.isDisposed()) return;
		
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		
		long elapsed = System.currentTimeMillis() - startTime;
		
		if (elapsed > totalTime) {
			shell.setLocation(endX, endY);
			shell.setAlpha(targetAlpha);
		} else {
			// Example: totalTime 1000, elapsed 500 give angle π/4 and rate ≈ 0.707, so x moving
			// from 0 to 100 is at 70, and alpha toward 255 is 111 + 144 × 0.707 → 212.
			double angle = (double)elapsed / (double)totalTime * Math.PI / 2.0;
			double rate = Math.sin(angle);
			int currentX = (int) (startX + (endX - startX) * rate);
			int currentY = (int) (startY + (endY - startY) * rate);
			int alpha = (int) (111 + (targetAlpha - 111) * rate);
			shell.setAlpha(alpha);
			shell.setLocation(currentX, currentY);
			Display.getDefault().timerExec(10,this);
		}
	}
	
	private int startX, startY, endX, endY;
	private long startTime;
	private long totalTime;
	private int targetAlpha;
	private Shell shell;
}
