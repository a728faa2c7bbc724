/*
 * Lets a window be dragged by its contents. A left-button press records the pointer position and
 * the owning shell, each move shifts that shell by how far the pointer has moved from that
 * position, and release ends the drag. It needs both mouse button and mouse-move events to work.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * ＜概要＞マウスイベントを購読し、ウィンドウ・ドラッグ時に該当ウィンドウの移動を行う。<br>
 * 
 *
 */
public class SWTWindowDragMoveAction extends MouseAdapter implements MouseMoveListener
{

	/** フィールド：移動対象シェル */
	private Shell target;
	
	/** フィールド：ドラッグ中フラグ */
	private boolean drag;
	
	/** フィールド：ドラッグ開始位置(x) */
	private int x;

	/** フィールド：ドラッグ開始位置(y) */
	private int y;

	
	/*
	 * マウス押下時メソッド：移動対象のウィンドウを選定・記憶する
	 */
	public void mouseDown(MouseEvent event)
	{
		if (event.button != 1) return; // 左ボタンのみ処理する
		drag = true;
		x = event.x;
		y = event.y;
		// x and y are relative to the widget, which moves with the shell, so they remain the
		// reference point for the whole drag.
		target = SWTUtils.getShellFromWidget(event.widget);
	}
	
	
	/*
	 * マウス離上時メソッド：ドラッグ中フラグを解除する
	 */
	public void mouseUp(MouseEvent event)
	{
		drag = false;
		target = null;
	}

	
	/*
	 * マウス移動時メソッド：選定されたウィンドウを移動する
	 */
	public void mouseMove(MouseEvent event)
	{
		if (!drag || target == null) return;
		Shell shell = SWTUtils.getShellFromWidget(event.widget);
		// A move reported from a widget in another shell cancels the drag instead of moving that
		// shell.
		if (target != shell)
		{
			drag = false;
			target = null;
			return;
		}
		Point location = shell.getLocation();
		// E.g. a press at 10,10 and a move to 15,12 shift the shell 5 right and 2 down; the
		// pointer then sits at 10,10 again relative to the widget.
		shell.setLocation(location.x + event.x - x, location.y + event.y - y);
	}

}
