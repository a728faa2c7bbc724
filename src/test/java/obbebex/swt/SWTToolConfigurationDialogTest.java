/*
 * Opens the tool configuration dialog on a parent shell, presses its default button and checks
 * what it wrote into the given Properties. Properties.get ignores the defaults table, so the
 * asserts prove that the command and parameter shown from the defaults were copied into prop
 * itself, and that a field with no value comes back as an empty string rather than staying absent.
 */
package obbebex.swt;

import static org.junit.Assert.*;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import obbebex.AppPreferences;

public class SWTToolConfigurationDialogTest
{
    @Test
    public void okWritesTheShownValuesAndAnUnsetToolOpensEmpty() throws Exception
    {
        Shell parent = new Shell(Display.getDefault());
        Properties defaults = new Properties();
        defaults.setProperty(AppPreferences.getToolCommandProperty("fm"), "xdg-open");
        defaults.setProperty(AppPreferences.getToolParameterProperty("fm"), "%d");
        Properties prop = new Properties(defaults);
        new SWTToolConfigurationDialog(parent, "fm", prop, "fm", null).open();
        // open returns while the dialog is still showing, so the test finds it as the parent's
        // first child shell.
        Shell dialog = parent.getShells()[0];
        dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
        assertTrue(dialog.isDisposed());
        assertEquals("xdg-open", prop.get(AppPreferences.getToolCommandProperty("fm")));
        assertEquals("%d", prop.get(AppPreferences.getToolParameterProperty("fm")));
        assertEquals("", prop.get(AppPreferences.getToolWorkingFolderProperty("fm")));

        Properties empty = new Properties();
        new SWTToolConfigurationDialog(parent, "none", empty, "none", null).open();
        parent.getShells()[0].getDefaultButton().notifyListeners(SWT.Selection, new Event());
        assertEquals("", empty.get(AppPreferences.getToolParameterProperty("none")));
        parent.dispose();
    }
}
