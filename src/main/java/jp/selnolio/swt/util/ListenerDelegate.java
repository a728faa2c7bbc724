/*
 * Keeps a map from widget to method name and, on selection, looks the name up and calls that
 * method by reflection on the concrete subclass. register only records the name; a selection
 * arrives only once this object is also added as the widget's selection listener, as
 * registerAndAddListener does.
 */
package jp.selnolio.swt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Widget;

/**
 * Dispatches the selection of each registered widget to the public method of the subclass named
 * for that widget. The method takes the SelectionEvent; an exception it throws goes to
 * handleException.
 */
public abstract class ListenerDelegate implements SelectionListener {
	/**
	 * Keyed by widget; registering the same widget again replaces its method name.
	 */
	private final Map methodNames = new HashMap();

	public void register(Widget widget, String methodName) {
		methodNames.put(widget, methodName);
	}

	public void registerAndAddListener(Button button, String methodName) {
		register(button, methodName);
		button.addSelectionListener(this);
	}

	public void widgetSelected(SelectionEvent e) {
		String name = (String) methodNames.get(e.widget);
		// A widget with no registered name is ignored.
		if (name == null) {
			return;
		}
		try {
			// getMethod finds only public methods, inherited ones included, so a missing or
			// non-public method ends in NoSuchMethodException passed to handleException.
			Method method = getClass().getMethod(name, new Class[] { SelectionEvent.class });
			method.invoke(this, new Object[] { e });
		}
		catch (InvocationTargetException ex) {
			// The invoked method's own exception arrives wrapped; it is unwrapped so that handlers
			// see the real failure and Errors propagate.
			Throwable cause = ex.getCause();
			if (cause instanceof Exception) {
				handleException((Exception) cause);
			}
			else if (cause instanceof Error) {
				throw (Error) cause;
			}
		}
		catch (NoSuchMethodException ex) {
			handleException(ex);
		}
		catch (IllegalAccessException ex) {
			handleException(ex);
		}
	}

	/**
	 * Default selection, such as Enter or a double-click, does nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	protected abstract void handleException(Exception e);
}
