/*
 * Shows an update notice with the new and current version details and lets the user install now or
 * postpone. Installing asks the main window for a restart helper, hands it the new version's file
 * and quits the application. Postponing, or closing the window and confirming, merges the new
 * version's properties into the preferences. Errors thrown from button handlers go to the event
 * broker, or to the log when there is no broker.
 */
package obbebex.swt;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.RestartHelper;
import jp.selnolio.tools.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.EventBroker;

/**
 * ＜概要＞アップデート画面を表す。<br>
 *
 */
public class SWTUpdateWindow extends ShellAdapter
{
    /** Loggerクラス */
    private static final Logger logger = Logger.getLogger(SWTUpdateWindow.class);

	/** メッセージマップ・マネージャクラス */
	private static final MessageMap mm = MessageMap.getMessageMap();
	
	/** メインウィンドウ */
	private final SWTMainWindow main;
	
	/** アプリケーション設定を保持するクラス */
	private final AppPreferences pref;
	/** シェル */
	private Shell shell;

	/** 親シェル */
	private final Shell parent;
	
	/** イベント・ブローカクラス */
	private EventBroker broker;
	
	/** 自クラス用コールバック・クラス */
	private Actions actions = new Actions();
	
	/** アップデートバージョンオブジェクト */
	private final Version newVersion;
	
	
	/**
	 * <p>コンストラクタ。</p>
	 * 
	 * @param main メインアプリケーションクラス・ウィンドウ
	 * @param parent UI構築に使用する親シェル
	 * @param broker イベント・ブローカクラス
	 * @param pref アプリケーション設定を保持するプロパティ
	 * @param newVersion アップデートバージョンオブジェクト
	 */
	public SWTUpdateWindow(SWTMainWindow main, Shell parent, EventBroker broker, AppPreferences pref, Version newVersion)
	{
		this.main = main;
		this.parent = parent;
		this.broker = broker;
		this.pref = pref;
		this.newVersion = newVersion;
	}
	
	
	/**
	 * <p>アップデート画面を表示する。</p>
	 * 
	 */
	public void open()
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(mm.get("SWTUpdateWindow.updateNotice"));
		// With itself as the shell listener, shellClosed runs when the user closes the window from
		// its title bar.
		shell.addShellListener(this);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		shell.setLayout(layout);
		
		Label messageLabel = new Label(shell, SWT.NONE);
		messageLabel.setText(mm.get("SWTUpdateWindow.readyToUpdate"));
		messageLabel.setLayoutData(createSpan2());
		
		Text text = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GridData textGd = new GridData();
		textGd.grabExcessVerticalSpace = true;
		textGd.grabExcessHorizontalSpace = true;
		textGd.verticalAlignment = GridData.FILL;
		textGd.horizontalAlignment = GridData.FILL;
		textGd.horizontalSpan = 2;
		text.setLayoutData(textGd);

		// The running version is loaded from the application's resources and shown next to the
		// offered one in the message body.
		Version v = Version.loadFromResource();
		String str = mm.get("CheckForUpdates.msgBody", 
				new Object[]{ newVersion.getVersionText(), newVersion.getBuildNumberStr(), 
						v.getVersionText(), v.getBuildNumberStr() });
		text.setText(str);
		
		Label warnLabel = new Label(shell, SWT.WRAP);
		warnLabel.setText(mm.get("SWTUpdateWindow.note"));
		warnLabel.setLayoutData(createSpan2());
		
		Button laterButton = new Button(shell, SWT.PUSH);
		laterButton.setText(mm.get("SWTUpdateWindow.later"));
		// Later takes the first column; the update button takes the second, grabbing the spare
		// width and aligned to the end so it sits at the right edge.
		actions.registerAndAddListener(laterButton, "doButtonLater");
		
		Button updateButton = new Button(shell, SWT.PUSH);
		updateButton.setText(mm.get("SWTUpdateWindow.installUpdate"));
		actions.registerAndAddListener(updateButton, "doButtonUpdate");
		GridData updateButtonGd = new GridData();
		updateButtonGd.horizontalAlignment = SWT.END;
		updateButtonGd.verticalAlignment = SWT.END;
		updateButtonGd.grabExcessHorizontalSpace = true;
		updateButton.setLayoutData(updateButtonGd);
		
		// Enter triggers installation.
		shell.setDefaultButton(updateButton);
		shell.pack();
		shell.open();
	}
	private GridData createSpan2()
	{
		GridData span2 = new GridData();
		span2.horizontalSpan = 2;
		return span2;
	}
	
	
	/*
	 * クローズ時メソッド
	 */
	public void shellClosed(ShellEvent e)
	{
		// Declining the confirmation sets doit to false, which cancels the close and leaves the
		// window open; confirming stores the update info and lets the close go on.
		if (!SWTUtils.showConfirm(shell, mm.get("SWTUpdateWindow.confirm"), 
				mm.get("SWTUpdateWindow.closeWithoutInstall")))
		{
			e.doit = false;
			return;
		}
		saveUpdateInfo();
	}

	
	/**
	 * 新バージョンの情報を設定ファイルにマージする。
	 */
	void saveUpdateInfo()
	{
		File f = newVersion.getFile();
		if (f != null)
		{
			// 新バージョンファイルが存在する場合のみ設定ファイルに変更を加える
			pref.merge("app.updateCache.", newVersion.getProperties());
		}
	}
	
	/**
	 * <p>自クラス用コールバック・クラス。</p>
	 * 
	 *
	 */
	public class Actions extends ListenerDelegate
	{

		/*
		 * 例外発生時メソッド
		 */
		protected void handleException(Exception e)
		{
			// Without a broker, as in the test main, failures are only logged.
			if (broker == null)
			{
				logger.error("Error occurred.", e);
			}
			else
			{
				broker.notifyEvent("UnexpectedErrorOccured", e);
			}
		}

		
		/**
		 * ’後で’ボタン選択時処理
		 * 
		 * @param ev
		 */
		public void doButtonLater(SelectionEvent ev)
		{
			// Saves first, then disposes; disposing raises no close event, so the confirmation in
			// shellClosed is not shown on this path.
			saveUpdateInfo();
			shell.dispose();
		}

		
		/**
		 * ’今すぐ更新’ボタン選択時処理
		 * @param ev
		 */
		public void doButtonUpdate(SelectionEvent ev)
		{
			RestartHelper helper = main.createRestartHelper();
			// When no helper is returned, the platform is treated as unsupported; the window stays
			// open and nothing is saved.
			if (helper == null)
			{
				logger.warn("Unsupported platform.");
				return;
			}
			File file = newVersion.getFile();
			if (file == null)
			{
				logger.warn("Update file is not valid");
				return;
			}
			try
			{
				// The application quits only when update returns normally; on IOException an error
				// dialog appears and the window stays open, so the user can retry or postpone.
				helper.update(newVersion.getFile());
				main.quit();
			}
			catch (IOException e)
			{
				logger.warn("Error occurred while updating application.", e);
				SWTUtils.showError(shell, mm.get("SWTUpdateWindow.errorOccurredWhileUpdating"));
			}
		}
		
	}
	
	
	/**
	 * テスト用メイン・メソッド。
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		parent.setSize(150, 150);
		parent.open();
		Properties prop = new Properties();
		// Three properties are enough to build a Version for display; the main window, broker and
		// preferences are passed as null.
		prop.setProperty("build.number", "18000");
		prop.setProperty("version.stage", "alpha");
		prop.setProperty("version.text", "1.8.0 Alpha");
		Version v = new Version(prop);
		SWTUpdateWindow win = new SWTUpdateWindow(null, parent, null, null, v);
		win.open();
		while (!parent.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		display.dispose();
	}
}
