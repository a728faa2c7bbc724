/*
 * Shows a borderless, always-on-top shell that grows upward from the bottom-right corner of the
 * monitor under the pointer, and later shrinks back down, one step per display timer tick. show()
 * and hide() each work out a target top edge in targetY and start a self-rescheduling action that
 * moves the top edge by resolution pixels every timer milliseconds. The two actions share the
 * stopShowing and stopHiding flags, so either call cancels a slide still running in the other
 * direction at that slide's next tick. With autoHide, a finished slide-in schedules hide() after
 * 2000 ms, and with autoClose a finished slide-out closes the shell, after which show() and hide()
 * throw. Callers fill getComposite() before show(), because show() packs the shell to measure its
 * full size.
 */
package jp.selnolio.swt.widgets;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * スライドで出現する通知ウィンドウ。
 */
public class NotifyWindow {
	/**
	 * Constructor.
	 * @param display ディスプレイ。
	 * @param parent 親シェル。nullも可。
	 */
	public NotifyWindow(Display display, Shell parent) {
		this.display = display;
		if (parent == null) {
			// ON_TOP keeps the window above others; with a null parent the shell is top-level on
			// the display.
			shell = new Shell(display,SWT.ON_TOP);
		} else {
			shell = new Shell(parent, SWT.ON_TOP);
		}
		// Stays hidden until show() has placed it at the screen edge.
		shell.setVisible(false);
		shell.setLayout(new FillLayout());
		composite = new Composite(shell,SWT.NONE);
	}
	
	/**
	 * NotifyWindowの本体となるCompositeを取得します。
	 * @return 本体のComposite
	 */
	public Composite getComposite() {
		return composite;
	}
	
	/**
	 * Pixels the edge moves per tick; default 2.
	 */
	public void setResolution(int amount) {
		resolution = amount;
	}
	
	/**
	 * Milliseconds between ticks; default 30.
	 */
	public void setTimer(int timer) {
		this.timer = timer;
	}
	
	/**
	 * ウィンドウをスライドインします。
	 */
	public void show() {
		checkShell();
		stopHiding = true;
		stopShowing = false;
		// pack() sizes the shell to its content, and that size becomes the fully open size.
		shell.pack();
		targetBounds = shell.getBounds();
		Monitor[] monitors = display.getMonitors();
		Monitor monitor = SWTUtils.getPointedMonitor(display,monitors);
		Rectangle clientRect = monitor.getClientArea();
		// Example: a client area at 0,0 of 1920x1040 and a packed size of 200x150 give initialX
		// 1720, initialY 1039 (a 1-pixel strip at the bottom) and targetY 890.
		int initialX = clientRect.width + clientRect.x - targetBounds.width;
		int initialY = clientRect.y + clientRect.height - 1;
		shell.setBounds(initialX,initialY,targetBounds.width,1);
		targetY = clientRect.height + clientRect.y - targetBounds.height;
		shell.setVisible(true);
		display.timerExec(timer,new ShowingAction());
	}
	/**
	 * ウィンドウの表示処理アクション。通知窓を少しずつ上に伸ばします。
	 * show()により内部的に起動されます。
	 */
	private class ShowingAction implements Runnable {
		public void run() {
			if (shell.isDisposed()) return;
			Rectangle rect = shell.getBounds();
			// The top moves up while the height grows by the same amount, so the bottom edge stays
			// fixed. In the example above, y goes 1037, 1035, … and stops at 889 after 75 ticks.
			rect.height += resolution;
			rect.y -= resolution;
			shell.setBounds(rect);
			if (rect.y > targetY && !stopShowing) {
				display.timerExec(timer,this);
			} else if (autoHide) {
				display.timerExec(2000,new AutoHidingAction());
			}
		}		
	}
	
	private class AutoHidingAction implements Runnable {
		public void run() {
			// The user may have hidden, and with autoClose closed, the window before the delay ended.
			if (shell != null && !shell.isDisposed()) hide();
		}
	}
	
	/**
	 * ウィンドウを収納します。
	 */
	public void hide() {
		checkShell();
		stopShowing = true;
		stopHiding = false;
		Rectangle shellRect = shell.getBounds();
		// targetY is the bottom of the client area of the monitor holding the shell's top-left
		// corner; the slide-out runs until the top edge passes it.
		Rectangle rect = SWTUtils.getMonitorClientByCoordinate(shellRect.x, shellRect.y, display);
		targetY = rect.height + rect.y;
		display.timerExec(timer,new HidingAction());		
	}
	/**
	 * ウィンドウの収納処理アクション。通知窓を少しずつ下に縮めます。
	 * hide()により内部的に起動されます。
	 */
	private class HidingAction implements Runnable {
		public void run() {
			// A second hide() runs a second slide-out, and the first one to end may close the shell.
			if (shell == null || shell.isDisposed()) return;
			Rectangle rect = shell.getBounds();
			// The top moves down while the height shrinks, so the bottom edge stays fixed.
			rect.y += resolution;
			rect.height -= resolution;
			shell.setBounds(rect);
			// With autoClose the shell is disposed here, unless show() cancelled the slide-out. Any
			// later show() or hide() then throws through checkShell(). It also ends once the shell
			// shrinks no more: GTK keeps a shell a few pixels high at least.
			if (rect.y > targetY || shell.getBounds().height > rect.height || stopHiding) {
				if (autoClose && !stopHiding) close();
				return;
			}			
			display.timerExec(timer,this);
		}
	}
	
	public void stopShowing() {
		stopShowing = true;
	}
	
	public void stopHiding() {
		stopHiding = true;
	}
	
	private void checkShell() {
		if (shell == null || shell.isDisposed()) {
			throw new IllegalStateException("createShell(Display,Shell) must be called.");
		}
	}
	
	/**
	 * Repeated calls do nothing once the field is null.
	 */
	private void disposeShell() {
		if (shell == null) return;
		if (!shell.isDisposed()) shell.close();
		shell = null;
	}
	
	public void close() {
		disposeShell();
	}
	
	public Shell getParent() {
		// Reads the parent through the composite, not the shell field; for a window made with a
		// null parent this is null, as the demo's check allows.
		return (Shell)composite.getShell().getParent();
	}	
	
	/**
	 * hide()された場合、自動的にクローズされるかどうかを調べます。
	 * 初期値はfalseです。
	 */
	public boolean isAutoClose() {
		return autoClose;
	}
	
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
	
	public boolean isAutoHide() {
		return this.autoHide;
	}
	
	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}
	
	private int targetY;
	private Display display;
	private Shell shell;
	private Composite composite;
	private int resolution = 2;
	private int timer = 30;
	private boolean stopShowing;
	private boolean stopHiding;
	private boolean autoHide;
	private boolean autoClose;
	private Rectangle targetBounds;
	
	/**
	 * Demo: an auto-hiding window with a text label that slides out when clicked, plus a 150x150
	 * shell whose event loop runs until it is closed.
	 */
	static public void main(String[] args) {
		final Display display = Display.getDefault();
		final NotifyWindow w = new NotifyWindow(Display.getDefault(),null);
		w.setAutoHide(true);
		w.getComposite().setSize(100,100);
		w.getComposite().addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				w.hide();
				Shell parent = w.getParent();
				if (parent != null) parent.setFocus();
			}
		});
		w.getComposite().setLayout(new FillLayout());
		Label label = new Label(w.getComposite(),SWT.NONE);
		label.setText(
			"example example example\nexample example example\nexample example example\nexample example example\nexample example example\nexample example example"
		);
			
		w.show();
		
		Shell sh = new Shell(display);
		sh.setSize(150,150);
		sh.open();
		while(!sh.isDisposed()){
			if(!display.readAndDispatch()){
				display.sleep();
			}
		}
		display.dispose();
	}
}
