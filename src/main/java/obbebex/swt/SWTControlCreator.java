/*
 * Builds the widgets of a settings page on an SWT Composite and binds each one to a key in a
 * shared java.util.Properties object. The screen code sets the parent Composite and the
 * Properties, then calls the create methods of the ControlCreator interface. Each call builds an
 * inner control that reads its starting value from the Properties and lays itself out on the
 * parent grid, treating a full row as two grid columns. Every control except plain labels and
 * separators is kept in a list, so checkProperties can stop at the first invalid one and
 * saveProperties can write all values back in creation order. The inner classes use the outer
 * instance's parent, Properties and width hint, so those must be set before controls are created.
 */
package obbebex.swt;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.CollectableControl;
import obbebex.ControlChecker;
import obbebex.ControlCreator;

/**
 * 設定画面のコントロールを作成するクラスの実装
 * <p>
 * 画面作成クラスから呼び出されるコントロール作成メソッドの実装を行う。
 *
 */
public class SWTControlCreator implements ControlCreator {

	/**
	 * Shared lookup for the localized captions, button texts and error messages used below; the
	 * keys passed to it are fixed strings such as "SWTControlCreator.select".
	 */
	private static final MessageMap mm = MessageMap.getMessageMap();

	// 基本パラメータ
	private Composite parent;
	/**
	 * Target of every read and write made by the inner controls, which reach it as
	 * SWTControlCreator.this.prop at the moment they run, not through a copy taken when they were
	 * built.
	 */
	private Properties prop;

	// WidthHintの値
	private int widthHint = -1;

	// コントロール一覧
	private ArrayList controls = new ArrayList();

	/**
	 * Stores only the Properties; the parent Composite has to be given through setParent before
	 * any create method runs, because each control constructor builds its widgets under that
	 * parent.
	 */
	SWTControlCreator(Properties properties) {

		// プロパティを保存
		this.prop = properties;
	}

	/*
	 * パラメータ処理
	 */

	// コントロールの設定内容をprpertiesに保存
	void saveProperties() {
		// Lets each collected control copy its widget state into the Properties, in creation
		// order; nothing here calls checkProperties first, so a control whose checkValue would
		// fail still writes its current value.
		for (Iterator itr = controls.iterator(); itr.hasNext();) {
			CollectableControl control = (CollectableControl) itr.next();
			control.saveProperty();
		}
	}

	// コントロールの設定内容をチェック
	CollectableControl checkProperties() {

		// Returns the first control, in creation order, whose checkValue reports false, so the
		// caller can ask it for getReason and setFocus; controls after it are not checked once one
		// fails.
		for (Iterator itr = controls.iterator(); itr.hasNext();) {
			CollectableControl control = (CollectableControl) itr.next();
			if (!control.checkValue()) {
				return control;
			}
		}

		// null means every collected control passed; labels and separators never enter the list,
		// so they are never asked.
		return null;
	}

	// Propertiesを変更する
	void setProperties(Properties prop) {

		// Only swaps the reference; controls built earlier also write into the new object on their
		// next saveProperty, because they read the field through the outer instance.
		this.prop = prop;
	}

	// 変更があったら自分もクリアすること
	void setParent(Composite parent) {
		// Controls created after this attach their widgets to the new Composite; controls built
		// earlier keep the widgets they already made.
		this.parent = parent;
	}

	// 変更があったら自分もクリアすること
	void releaseControls() {
		// Drops the collected controls without disposing their widgets; after this,
		// checkProperties and saveProperties see only controls created afterwards.
		this.controls = new ArrayList();
	}

	/**
	 * -1 means no hint; only LabelText reads this value, to give wrapped text a fixed preferred
	 * width.
	 */
	void setWidthHint(int widthHint) {
		this.widthHint = widthHint;
	}

	/**
	 * オプション内部クラス共通のGridDataを作成します
	 * 
	 * @param colspan 二列分使う場合はtrue、一列分しか使わない場合はfalse
	 * @param fill 横幅を埋める場合はtrue、埋めない場合はfalse
	 * @return GridDataインスタンス
	 */
	private GridData createLayoutData(boolean colspan, boolean fill) {
		// Example: createLayoutData(true, true) gives a cell spanning two columns that stretches
		// across the spare width, while (false, false) leaves the GridData defaults of one
		// left-aligned column.
		GridData data = new GridData();
		if (colspan)
			data.horizontalSpan = 2;
		if (fill) {
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
		}
		return data;
	}

	/**
	 * snapToGrodがtrueの場合は、現在のパネルの親、そうでない場合はコントロールを複数並べるためのパネルを作成し、その親となるCompositeとする。
	 * 
	 * @param snapToGrid 真偽値
	 * @return Compositeインスタンス
	 */
	private Composite determineParent(boolean snapToGrid) {
		Composite myParent;
		// With snapToGrid true the label and the control go straight into the parent's grid, one
		// cell each; with false they share one row Composite that spans both columns.
		if (snapToGrid) {
			myParent = parent;
		} else {
			myParent = new Composite(parent, SWT.NULL);
			myParent.setLayoutData(createLayoutData(true, false));
			RowLayout layout = new RowLayout(SWT.HORIZONTAL);
			// All margins are zeroed so the row adds no padding of its own around its label and
			// control, and center aligns the label vertically with the control beside it.
			layout.marginBottom = 0;
			layout.marginTop = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.center = true;
			myParent.setLayout(layout);
		}
		return myParent;
	}

	// チェックボックス
	private class CheckBox implements CollectableControl {

		String property;
		Button checkBox;

		/**
		 * Passes defaultValue as the fallback to PropertiesUtils.getBoolean and gives the box a
		 * full two-column row of its own.
		 */
		CheckBox(String property, String label, boolean defaultValue) {

			this.property = property;

			// チェックボックス
			checkBox = new Button(parent, SWT.CHECK);
			checkBox.setText(label);

			// デフォルト値
			boolean value = PropertiesUtils.getBoolean(SWTControlCreator.this.prop, property,
					defaultValue);
			checkBox.setSelection(value);
			checkBox.setLayoutData(createLayoutData(true, false));
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
			// Writes the current check state on every save, whether or not the user touched the
			// box.
			PropertiesUtils.setBoolean(SWTControlCreator.this.prop, property,
					checkBox.getSelection());
		}

		/**
		 * Checkers are ignored because a check box has no invalid state; checkValue is fixed to
		 * true.
		 */
		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			checkBox.forceFocus();
		}

		public void setToolTipText(String text) {
			checkBox.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

	}

	// ラジオボタン
	private class Radio implements CollectableControl {

		private String property;
		private String[] propertyValues;
		private Button[] radio;
		private Group group;

		/**
		 * values holds the captions and propertyValues the stored strings at the same indices;
		 * propertyValues needs at least values.length entries, because the loop indexes it by each
		 * caption's position.
		 */
		Radio(String property, String label, String[] values, String[] propertyValues,
				String defaultValue) {

			this.property = property;
			this.propertyValues = propertyValues;

			// The buttons share this Group as their parent, which makes SWT treat them as one
			// exclusive set; the vertical FillLayout stacks them one per row.
			group = new Group(parent, SWT.RADIO);
			group.setText(label);
			group.setLayoutData(createLayoutData(true, false));
			group.setLayout(new FillLayout(SWT.VERTICAL));

			// 保存されている選択値を取得する
			String selectedValue = SWTControlCreator.this.prop.getProperty(property, defaultValue);

			// Example: propertyValues {"a","b"} with stored value "b" selects the second button; a
			// stored value that matches no entry leaves every button unselected.
			radio = new Button[values.length];
			for (int i = 0; i < values.length; i++) {

				// ボタンを作成
				radio[i] = new Button(group, SWT.RADIO);
				radio[i].setText(values[i]);

				// デフォルト値
				if (selectedValue != null && propertyValues[i].equals(selectedValue))
					radio[i].setSelection(true);
			}
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {

			// -1 when no button is selected; the stored value is then left as it was instead of
			// being overwritten.
			int selected = getSelection();
			if (selected == -1)
				return;

			SWTControlCreator.this.prop.setProperty(property, propertyValues[selected]);
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			int selected = getSelection();
			// With nothing selected, focus goes to the first button, which needs at least one
			// value.
			if (selected == -1) {
				radio[0].forceFocus();
			} else {
				radio[selected].forceFocus();
			}
		}

		public void setToolTipText(String text) {
			group.setToolTipText(text);
		}

		/**
		 * Index of the first selected button, or -1; the index maps straight into propertyValues.
		 */
		private int getSelection() {

			for (int i = 0; i < radio.length; i++) {
				if (radio[i].getSelection())
					return i;
			}
			return -1;
		}

		public String getReason() {
			return null;
		}

	}

	// コンボボックス
	private class ComboBox implements CollectableControl {

		private String property;
		private String[] propertyValues;
		private Combo combo;
		private Label label;

		/**
		 * snapToGrid receives the compact flag of createComboBox; see determineParent for the two
		 * layouts it selects.
		 */
		ComboBox(String property, String label, String[] values, String[] propertyValues,
				String defaultValue, boolean snapToGrid) {

			this.property = property;
			this.propertyValues = propertyValues;

			Composite myParent = determineParent(snapToGrid);

			// ラベル
			this.label = new Label(myParent, SWT.NULL);
			this.label.setText(label);

			// コンボボックス
			combo = new Combo(myParent, SWT.READ_ONLY);

			// 保存されている選択値を取得する
			String selectedValue = SWTControlCreator.this.prop.getProperty(property, defaultValue);

			// READ_ONLY keeps the visible text to one of the added captions, so the selection
			// index alone finds the stored value; a stored value that matches no entry leaves the
			// combo without a selection.
			for (int i = 0; i < values.length; i++) {

				// コンボボックスに値を追加
				combo.add(values[i]);

				// デフォルト値の保存された選択値
				if (selectedValue != null && selectedValue.equals(propertyValues[i])) {
					combo.select(i);
				}
			}
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {

			return true;
		}

		public void saveProperty() {
			// -1 when nothing was ever selected; the property is then kept unchanged.
			int index = combo.getSelectionIndex();
			if (index == -1)
				return;

			SWTControlCreator.this.prop.setProperty(property, propertyValues[index]);
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			combo.forceFocus();
		}

		public void setToolTipText(String text) {
			// The tooltip goes on the label, not on the combo.
			label.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

	}

	// テキストボックス
	private class TextBox implements CollectableControl {

		String property;
		Text text;
		Label label;
		ControlChecker checker;

		/**
		 * compact false stacks a full-width label above a full-width text field; compact true puts
		 * the label in one grid column and lets the text field fill the next.
		 */
		TextBox(String property, String label, String defaultText, boolean compact) {

			this.property = property;

			// ラベル
			this.label = new Label(parent, SWT.NULL);
			this.label.setText(label);
			if (!compact) {
				this.label.setLayoutData(createLayoutData(true, false));
			}

			// テキストボックス
			text = new Text(parent, SWT.SINGLE | SWT.BORDER);
			// Uses the stored text, or defaultText when the key is absent; no checker exists yet,
			// because createText attaches it after construction.
			text.setText(SWTControlCreator.this.prop.getProperty(property, defaultText));
			text.setLayoutData(createLayoutData(!compact, true));
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {

			// Without a checker any text is accepted.
			if (checker == null)
				return true;

			return checker.checkValue(text.getText());
		}

		public void saveProperty() {

			SWTControlCreator.this.prop.setProperty(property, text.getText());
		}

		public void setChecker(ControlChecker checker) {

			// A null checker leaves any earlier checker in place.
			if (checker == null) {
				return;
			}

			// The checker is kept for checkValue whatever its frequency. Only CHECK_EVERY also
			// installs the per-keystroke filter below.
			this.checker = checker;

			// 文字を入力する度に確認する場合
			if (checker.getFrequency() != ControlChecker.CHECK_EVERY) {
				// For other frequencies the value is only validated when checkProperties calls
				// checkValue.
				return;
			}

			// キーが押されたときの処理
			text.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent event) {

					// Backspace and Delete skip the filter, so the text can always be shortened,
					// even into a value checkValue would reject.
					if (event.keyCode == SWT.BS || event.keyCode == SWT.DEL) {
						return;
					}

					// 入力制限
					event.doit = TextBox.this.checker.checkType(event.character);
					// A character rejected by checkType is dropped here, before any candidate
					// string is built.
					if (!event.doit)
						return;

					// 仮の値をつくって確認する
					StringBuffer cur = new StringBuffer(text.getText());
					// Example: text "12" with the caret at 1 (selection 1..1) and '5' typed gives
					// "152"; text "1234" with 1..3 selected and '9' typed gives "194".
					Point selection = text.getSelection();
					cur.delete(selection.x, selection.y);
					cur.insert(selection.x, event.character);

					// The keystroke is kept only when the whole resulting value passes the
					// checker's checkValue.
					event.doit = TextBox.this.checker.checkValue(cur.toString());
				}
			});
		}

		public void setFocus() {
			text.forceFocus();
		}

		public void setToolTipText(String text) {
			label.setToolTipText(text);
		}

		public String getReason() {
			// Hands back the checker's explanation of why checkValue failed.
			return checker.getReason();
		}

	}

	// スピンボックス
	private class SpinnerBox implements CollectableControl {

		private Spinner spinner;
		private String property;
		private Label label;

		/**
		 * スピンボックス作成
		 * 
		 * @param property 設定値のプロパティ
		 * @param label ラベル
		 * @param defaultValue デフォルト値
		 * @param min 最小値
		 * @param max 最大値
		 * @param increment 単位
		 */
		public SpinnerBox(String property, String label, int defaultValue, boolean snapToGrid,
				int min, int max, int increment) {

			this.property = property;

			Composite myParent = determineParent(snapToGrid);

			// ラベル
			this.label = new Label(myParent, SWT.NULL);
			this.label.setText(label);

			// スピンボックス
			spinner = new Spinner(myParent, SWT.BORDER);
			// Minimum, maximum and increment come straight from createSpinner; the increment is
			// the step of the arrow buttons.
			spinner.setMinimum(min);
			spinner.setMaximum(max);
			spinner.setIncrement(increment);

			// デフォルト値
			int value = PropertiesUtils.getInt(SWTControlCreator.this.prop, property, defaultValue);
			// A stored value outside min..max is adjusted into that range by the Spinner, and the
			// adjusted value is what saveProperty later writes.
			spinner.setSelection(value);
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {

			return true;
		}

		public String getReason() {
			return "";
		}

		public void saveProperty() {
			// Saved as a decimal string, e.g. a selection of 30 becomes "30".
			String val = Integer.toString(spinner.getSelection());
			SWTControlCreator.this.prop.setProperty(property, val);
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			spinner.setFocus();
		}

		public void setToolTipText(String text) {
			label.setToolTipText(text);
		}

	}

	// パスワード入力
	private class PasswordBox extends SelectionAdapter implements CollectableControl {

		private String property;
		private Button button;
		private SWTPasswordChangeDialog dialog;

		/**
		 * パスワード入力欄作成
		 * 
		 * @param property プロパティ
		 * @param buttonLabel ボタンに表示する文字列
		 * @param dialogTitle パスワード入力ダイアログに表示する文字列
		 */
		public PasswordBox(String property, String buttonLabel, String dialogTitle) {

			this.property = property;

			// Only a push button appears in the grid; the password itself is entered in an
			// SWTPasswordChangeDialog created once here and kept for the life of the control.
			button = new Button(parent, SWT.PUSH);
			button.setText(buttonLabel);
			button.setLayoutData(createLayoutData(true, false));

			dialog = new SWTPasswordChangeDialog(parent.getShell(), dialogTitle);
			// A missing key gives an empty string, so the dialog starts from "" rather than null.
			String storedPassword = SWTControlCreator.this.prop.getProperty(this.property, "");
			dialog.setPassword(storedPassword);

			button.addSelectionListener(this);
		}

		/*
		 * インタフェース実装
		 */

		public void widgetSelected(SelectionEvent e) {
			// Each press reopens the same dialog instance, so its contents carry over between
			// presses.
			dialog.open();
		}

		public void saveProperty() {
			// Writes whatever the dialog holds, which is the value loaded at construction if the
			// button was never pressed.
			String storedPassword = dialog.getPassword();
			SWTControlCreator.this.prop.setProperty(property, storedPassword);
		}

		// 特にチェックするものはない
		public void setChecker(ControlChecker checker) {
		}

		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			return null;
		}

		public void setFocus() {
			button.forceFocus();
		}

		public void setToolTipText(String text) {
			button.setToolTipText(text);
		}

	}

	// フォルダ/ファイル選択ボタン
	private class FileDirectorySelector extends SelectionAdapter implements CollectableControl {

		private String property;
		private Text fileText;
		private Label labelText;
		private Button button;

		// ダイアログのパラメータ
		private final boolean file;
		private final String initialPath;
		private final String[] filterNames;
		private final String[] filterExtentions;

		/**
		 * フォルダ/ファイル選択ボタン作成<br>
		 * file==true、filterNames!=null、filterExtentions!=nullの場合は 選択条件としてファイルのフィルタリングが追加されます。
		 * 
		 * @param property プロパティ
		 * @param label ラベル
		 * @param defaultValue デフォルト値
		 * @param initialPath 初期表示されるパス（設定が無い場合に表示）
		 * @param editable 編集可能な場合はtrue、不可の場合はfalse
		 * @param file ファイルの場合はtrue、ディレクトリの場合はfalse
		 * @param filterNames 表示するファイルフィルタの名前
		 * @param filterExtentions 表示するファイルフィルタにマッチする拡張子
		 */
		FileDirectorySelector(String property, String label, String defaultValue, String initialPath,
				boolean editable, boolean file, String[] filterNames, String[] filterExtentions) {

			this.property = property;
			this.initialPath = initialPath;
			this.file = file;
			this.filterNames = filterNames;
			this.filterExtentions = filterExtentions;

			// ラベル
			labelText = new Label(parent, SWT.NULL);
			labelText.setText(label);
			labelText.setLayoutData(createLayoutData(true, false));

			// テキストボックスとボタンを格納するCompositeを作成
			Composite composite = new Composite(parent, SWT.NULL);
			// The text field and the button share one Composite spanning both columns; widthHint
			// 100 sets its preferred width, and grabExcessHorizontalSpace lets it grow beyond
			// that.
			GridData compositeData = createLayoutData(true, true);
			compositeData.widthHint = 100;
			composite.setLayoutData(compositeData);

			// GridLayoutを設定する
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.numColumns = 2;
			composite.setLayout(layout);

			// テキストボックス作成
			fileText = new Text(composite, SWT.SINGLE | SWT.BORDER);
			// Uses the stored path, or defaultValue when the key is absent.
			fileText.setText(SWTControlCreator.this.prop.getProperty(property, defaultValue));
			fileText.setLayoutData(createLayoutData(false, true));
			// With editable false the path can change only through the dialog.
			fileText.setEditable(editable);

			// ボタン作成
			button = new Button(composite, SWT.PUSH);
			button.setText(mm.get("SWTControlCreator.select"));
			button.addSelectionListener(this);
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {

			// ....なにもチェックしてない
			return true;
		}

		public void saveProperty() {
			SWTControlCreator.this.prop.setProperty(property, fileText.getText());
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			button.forceFocus();
		}

		public void setToolTipText(String text) {
			labelText.setToolTipText(text);
		}

		public String getReason() {
			return null;
		}

		/*
		 * SelectionAdapterの実装
		 * 
		 * 押されたボタンだけイベントを受け取る
		 */

		public void widgetSelected(SelectionEvent e) {

			String result;

			// ファイルを選択する場合
			if (file) {

				// ダイアログ作成
				FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN | SWT.SHEET);

				// 最初に表示するディレクトリ
				if (initialPath != null) {
					// For files the dialog starts at initialPath; the path already in the text
					// field is not used.
					dialog.setFilterPath(initialPath);
				}

				// ファイルフィルタ
				if (filterNames != null) {
					// Names and extensions are passed independently, and a null array leaves the
					// dialog's default.
					dialog.setFilterNames(filterNames);
				}
				if (filterExtentions != null) {
					dialog.setFilterExtensions(filterExtentions);
				}

				// open returns the chosen path, or null when the dialog is cancelled.
				result = dialog.open();
			}
			// ディレクトリを選択する場合
			else {

				// ダイアログ作成
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
				// For directories the dialog starts from the path already in the text field and
				// falls back to initialPath only when the field is empty.
				String text = fileText.getText();
				if (text != null && text.length() > 0) {
					dialog.setFilterPath(text);
				} else if (initialPath != null) {
					dialog.setFilterPath(initialPath);
				}
				// The label text also serves as the message shown in the directory dialog.
				dialog.setMessage(labelText.getText());

				// ダイアログを表示
				result = dialog.open();
			}

			// A cancelled dialog gives null, which leaves the field as it was.
			if (result != null) {
				fileText.setText(result);
			}
		}
	}

	// 補佐つきテキストボックス’（テキストボックスとコマンドボタン）
	private class AssistedTextBox extends SelectionAdapter implements CollectableControl {

		private String property;
		private Text text;
		private Button button;
		private Label label;
		private ControlChecker checker;

		/**
		 * 補佐ボタンのついたテキストボックスを表示する
		 * 
		 * @param property 設定値のプロパティ
		 * @param labelText ラベル
		 * @param defaultValue デフォルト値
		 * @param menuData ボタンを押したときに表示する値の情報 [0]:ボタンに表示する文字列 [1]:文字列設定時に格納するデータ
		 */
		public AssistedTextBox(String property, String labelText, String defaultValue,
				String[][] menuData) {

			// menuData rows are {caption, text to insert}; each row needs at least two entries.
			this.property = property;

			// ラベル
			label = new Label(parent, SWT.NULL);
			label.setText(labelText);
			label.setLayoutData(createLayoutData(true, false));

			// テキストボックスとボタンを格納するCompositeを作成
			Composite composite = new Composite(parent, SWT.NULL);
			GridData compositeData = createLayoutData(true, true);
			compositeData.widthHint = 100;
			composite.setLayoutData(compositeData);

			// GridLayoutを設定する
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.numColumns = 2;
			composite.setLayout(layout);

			// テキストボックス作成
			text = new Text(composite, SWT.SINGLE | SWT.BORDER);
			text.setText(SWTControlCreator.this.prop.getProperty(property, defaultValue));
			text.setLayoutData(createLayoutData(false, true));

			// ボタン作成
			button = new Button(composite, SWT.PUSH);
			button.setText(">");

			// Without menuData the button is shown but gets neither a menu nor a listener, so
			// pressing it does nothing.
			if (menuData == null)
				return;

			// This object listens both to the button and to every menu item; widgetSelected tells
			// them apart by event.widget.
			Menu menu = new Menu(button);
			button.setMenu(menu);
			button.addSelectionListener(this);

			for (int i = 0; i < menuData.length; i++) {

				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuData[i][0]);
				item.addSelectionListener(this);

				// The text to insert is stored on the item under the key "Text" and read back in
				// widgetSelected.
				item.setData("Text", menuData[i][1]);
			}
		}

		/*
		 * SelectionAdapter実装 押されたボタンだけイベントを受け取る
		 */

		// ボタンが押された
		public void widgetSelected(SelectionEvent event) {

			// ボタンがおされた場合はポップアップを表示する
			if (event.widget == button) {
				// A press on the button opens its menu through SWTUtils.
				SWTUtils.showButtonPopupMenu(event);
			}

			// ポップアップの場合
			else {

				// Any other source is a menu item; Text.insert replaces the current selection, or
				// inserts at the caret, with the item's "Text" data.
				String str = (String) event.widget.getData("Text");
				text.insert(str);

			}
		}

		/*
		 * インタフェースの実装
		 */

		public void saveProperty() {

			SWTControlCreator.this.prop.setProperty(property, text.getText());
		}

		public void setChecker(ControlChecker checker) {
			// Unlike TextBox, null replaces an earlier checker and no keystroke filter is added,
			// so validation happens only in checkValue.
			this.checker = checker;
		}

		public boolean checkValue() {
			if (checker == null)
				return true;
			return checker.checkValue(text.getText());
		}

		public String getReason() {
			return this.checker.getReason();
		}

		public void setFocus() {
			text.forceFocus();
		}

		public void setToolTipText(String text) {
			label.setToolTipText(text);
		}
	}

	// 文字列表示（ラベル）
	private class LabelText implements CollectableControl {

		LabelText(String text) {
			Label label = new Label(parent, SWT.WRAP);
			label.setText(text);
			GridData data = createLayoutData(true, true);
			// When setWidthHint gave a value, it caps the preferred width so long text wraps onto
			// more lines.
			if (widthHint != -1) {
				data.widthHint = widthHint;
			}
			label.setLayoutData(data);
		}

		// 全部なにもしない
		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {

		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}
	}
	
	
	// 区切り線
	private class Separator implements CollectableControl {

		Separator() {
			// A horizontal line across both columns; like LabelText it is not added to the
			// controls list by its create method.
			Label label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
			label.setLayoutData(createLayoutData(true, true));
		}

		// 全部なにもしない
		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {

		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}
	}

	// ブロードキャストアドレス指定
	private class BroadcastGroup implements CollectableControl {

		/**
		 * null switches off the radio pair, and with it the enabling and disabling of the fields
		 * below.
		 */
		private String radioProperty;
		private String listProperty;
		private Text textBroadcast;
		private List list;
		private Button[] buttons;
		private Button limitedBrCheckBox;
		private Button directedBrCheckBox;
		private Button toList;
		private Button toText;
		/**
		 * Stays false under the three-argument constructor; then input must resolve as a host or
		 * address, with no port part.
		 */
		private boolean allowPort;

		private final String limitedBrProperty;
		private final String directedBrProperty;

		/**
		 * ブロードキャストを使用する指定のみするウィンドウを作成
		 * 
		 * @param listProperty アドレス入力保存用プロパティ
		 * @param limitedBrProperty 限定ブロードキャスト保存用プロパティ
		 * @param directedBrProperty 制定ブロードキャスト保存用セロペルティ
		 */
		BroadcastGroup(String listProperty, String limitedBrProperty, String directedBrProperty) {
			// Leaves radioProperty null and allowPort false: no radio pair, the fields stay
			// enabled, and addresses are checked with InetAddress.getByName.
			this.listProperty = listProperty;
			this.limitedBrProperty = limitedBrProperty;
			this.directedBrProperty = directedBrProperty;
			initWidgets();
		}

		/**
		 * ブロードキャストを使用するかしないかを選択できるウィンドウを作成する。
		 * 
		 * @param radioProperty 使用しない・アドレス入力のいずれかの選択値保存用プロパティ
		 * @param listProperty アドレス入力保存用プロパティ
		 * @param allowPort アドレス入力にポートを許可するかどうか
		 * @param limitedBrProperty 限定ブロードキャスト保存用プロパティ
		 * @param directedBrProperty 制定ブロードキャスト保存用セロペルティ
		 */
		BroadcastGroup(String radioProperty, String listProperty, boolean allowPort,
				String limitedBrProperty, String directedBrProperty) {
			// The four-argument createBroadcastGroup passes allowPort as true.
			this.listProperty = listProperty;
			this.radioProperty = radioProperty;
			this.allowPort = allowPort;
			this.limitedBrProperty = limitedBrProperty;
			this.directedBrProperty = directedBrProperty;
			initWidgets();
		}

		private void initWidgets() {
			// Three-column grid: radio buttons and check boxes span all three columns, and below
			// them the text field, arrow buttons and address list share the rows.
			Group addrGroup = new Group(parent, SWT.RADIO);
			addrGroup.setText(mm.get("SWTControlCreator.ba.broadcastAddress"));
			GridData addrGroupData = new GridData(GridData.FILL_HORIZONTAL);
			addrGroupData.horizontalSpan = 2;
			addrGroup.setLayoutData(addrGroupData);
			GridLayout addrLayout = new GridLayout();
			addrLayout.numColumns = 3;
			addrGroup.setLayout(addrLayout);

			// 使用しない設定の場合
			if (radioProperty != null) {
				// Index 0 is the choice that disables the fields below and index 1 the one that
				// enables them; ButtonSelected and saveProperty rely on that order.
				buttons = new Button[2];

				// 使用しないボタン作成
				buttons[0] = new Button(addrGroup, SWT.RADIO);
				buttons[0].setText(mm.get("SWTControlCreator.ba.useApplicationSetting"));

				// 使用するボタン作成
				buttons[1] = new Button(addrGroup, SWT.RADIO);
				buttons[1].setText(mm.get("SWTControlCreator.ba.specifyBelow"));

				// 横幅いっぱいにする
				for (int i = 0; i < buttons.length; i++) {
					horizontalSpan3(buttons[i]);
				}
			}

			// 限定limitedBroadcast限定チェックボックス作成
			limitedBrCheckBox = new Button(addrGroup, SWT.CHECK);
			limitedBrCheckBox.setText(mm.get("SWTControlCreator.ba.limitedBroadcast"));
			// Limited broadcast starts checked and directed broadcast unchecked when their keys
			// are absent.
			limitedBrCheckBox.setSelection(PropertiesUtils.getBoolean(SWTControlCreator.this.prop,
					limitedBrProperty, true));
			horizontalSpan3(limitedBrCheckBox);

			// 限定directedBroadcast限定チェックボックス作成
			directedBrCheckBox = new Button(addrGroup, SWT.CHECK);
			directedBrCheckBox.setText(mm.get("SWTControlCreator.ba.directedBroadcast"));
			directedBrCheckBox.setSelection(PropertiesUtils.getBoolean(SWTControlCreator.this.prop,
					directedBrProperty, false));
			horizontalSpan3(directedBrCheckBox);

			// 入力テキスト
			textBroadcast = new Text(addrGroup, SWT.SINGLE | SWT.BORDER);
			GridData textData = new GridData(GridData.FILL_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_BEGINNING);
			textBroadcast.setLayoutData(textData);

			// テキスト入力-->リスト の矢印ボタン
			toList = new Button(addrGroup, SWT.PUSH);
			toList.setText(">");
			toList.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					String input = textBroadcast.getText();
					// 空入力無視
					if (input.length() == 0)
						return;

					// 入力がアドレスに変換できるか確認する
					if (allowPort) {
						// With ports allowed the input must parse through
						// InetAddressUtils.toInetSocketAddress with 0 as its second argument; a
						// null result is treated as failure.
						if (InetAddressUtils.toInetSocketAddress(input, 0) == null) {
							showError();
							return;
						}
					} else {
						try {
							// getByName accepts a literal address or a host name, and a host name
							// is resolved at this point, which can involve a name lookup.
							InetAddress.getByName(input);
						} catch (UnknownHostException e) {
							showError();
							return;
						}
					}

					// Accepted input is appended to the list, and the field is cleared and
					// refocused for the next entry.
					list.add(input);
					textBroadcast.setText("");
					textBroadcast.setFocus();
				}

				// Shows the conversion error and puts focus back on the field, leaving the
				// rejected text there for editing.
				private void showError() {
					String msg = mm.get("SWTControlCreator.ba.couldNotConvertToIPAddress");
					SWTUtils.showError(parent.getShell(), msg);
					textBroadcast.setFocus();
				}
			});

			// 設定済みのアドレス一覧
			list = new List(addrGroup, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
			GridData listData = new GridData();
			// The list fills three rows of the third column, with a preferred height of six items.
			listData.verticalSpan = 3;
			listData.heightHint = list.getItemHeight() * 6;
			listData.grabExcessHorizontalSpace = true;
			listData.horizontalAlignment = GridData.FILL;
			listData.verticalAlignment = GridData.FILL;
			list.setLayoutData(listData);
			String broadcast = SWTControlCreator.this.prop.getProperty(listProperty, "");
			// The stored value is a comma-separated list, e.g. "a,b" gives the entries "a" and
			// "b".
			String[] addrs = Tool.split(broadcast, ',', 0);
			for (int i = 0; i < addrs.length; i++) {
				// Empty pieces, such as those left by ",," or a trailing comma, are skipped.
				if (addrs[i].length() == 0)
					continue;
				if (addrs[i].equals("255.255.255.255"))
					continue;
				list.add(addrs[i]);
			}

			Label example = new Label(addrGroup, SWT.NULL);
			example.setText(mm.get("SWTControlCreator.ba.example"));

			// リスト-->テキスト入力 の矢印ボタン
			toText = new Button(addrGroup, SWT.PUSH);
			toText.setText("<");
			toText.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					// Moves the selected entry back into the field for editing and removes it from
					// the list; with nothing selected the press does nothing.
					int index = list.getSelectionIndex();
					if (index < 0)
						return;
					String item = list.getItem(index);
					list.remove(index);
					textBroadcast.setText(item);
					textBroadcast.setFocus();
				}
			});

			Label explanation = new Label(addrGroup, SWT.WRAP);
			explanation.setText(mm.get("SWTControlCreator.ba.explanation"));
			GridData explanationData = new GridData();
			// widthHint 90 keeps the explanation narrow so its text wraps.
			explanationData.widthHint = 90;
			explanation.setLayoutData(explanationData);

			/* 初期状態 */
			// 使用しない設定の場合
			if (radioProperty != null) {
				// デフォルトの設定を使用しない場合
				if (!PropertiesUtils.getBoolean(SWTControlCreator.this.prop, radioProperty,
						true)) {

					// The initial choice is read from radioProperty (default true). False selects
					// the explicit-address button.
					buttons[1].setSelection(true);

				} else {
					// With the first choice active, the address field, list, arrow buttons and
					// both check boxes start disabled.
					buttons[0].setSelection(true);
					setEnable(false);
				}

				// ラジオボタン選択時の処理を行う
				ButtonSelected listener = new ButtonSelected();
				// SWT sends Selection both to the button being selected and to the one being
				// deselected, so the listener runs twice per change and reads buttons[1] each
				// time.
				buttons[0].addListener(SWT.Selection, listener);
				buttons[1].addListener(SWT.Selection, listener);
			}
		}

		// 設定幅を3カラムにする
		private void horizontalSpan3(Control ctrl) {
			GridData data = new GridData();
			data.horizontalSpan = 3;
			ctrl.setLayoutData(data);
		}

		private class ButtonSelected implements Listener {

			public void handleEvent(Event event) {
				// The fields are enabled exactly when the second choice is selected.
				boolean enable = buttons[1].getSelection();
				setEnable(enable);
			}
		}

		/**
		 * ウィジットを有効化/無効化します
		 * 
		 * @param enable 有効/無効
		 */
		private void setEnable(boolean enable) {
			// Reached only when radioProperty is set, since only that path builds the radio pair.
			textBroadcast.setEnabled(enable);
			list.setEnabled(enable);
			toList.setEnabled(enable);
			toText.setEnabled(enable);
			limitedBrCheckBox.setEnabled(enable);
			directedBrCheckBox.setEnabled(enable);
		}

		public boolean checkValue() {
			return true;
		}

		public void saveProperty() {
			if (radioProperty != null) {
				// The first choice is stored as "1" and the second as "0".
				if (buttons[0].getSelection()) {
					SWTControlCreator.this.prop.setProperty(radioProperty, "1");
				} else {
					SWTControlCreator.this.prop.setProperty(radioProperty, "0");
				}
			}

			// The check boxes and the list are saved even while disabled.
			PropertiesUtils.setBoolean(SWTControlCreator.this.prop, limitedBrProperty,
					limitedBrCheckBox.getSelection());
			PropertiesUtils.setBoolean(SWTControlCreator.this.prop, directedBrProperty,
					directedBrCheckBox.getSelection());

			StringBuffer sb = new StringBuffer();
			// Example: entries "a" and "b" give "a,b"; an empty list stores an empty string.
			for (int i = 0; i < list.getItemCount(); i++) {
				sb.append(list.getItem(i));
				if (i + 1 < list.getItemCount()) {
					sb.append(",");
				}
			}
			SWTControlCreator.this.prop.setProperty(listProperty, sb.toString());
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			// Focus goes to the first radio button while it disables the fields, otherwise to the
			// address field.
			if (radioProperty != null && buttons[0].getSelection()) {
				buttons[0].forceFocus();
			} else {
				textBroadcast.forceFocus();
			}
		}

		public void setToolTipText(String text) {
		}

		public String getReason() {
			return null;
		}
	}

	// 正方形指定
	private class Square implements CollectableControl {

		private String widthProperty;
		private String heightProperty;
		private Spinner widthSpinner;
		private Spinner heightSpinner;

		/**
		 * The initial sizes come only from widthDefault and heightDefault; the stored width and
		 * height are not read here.
		 */
		Square(String widthProperty, int widthDefault, String heightProperty, int heightDefault,
				String label) {

			this.widthProperty = widthProperty;
			this.heightProperty = heightProperty;

			// 入力領域
			Group group = new Group(parent, SWT.RADIO);
			group.setLayoutData(createLayoutData(true, false));
			group.setText(label);
			GridLayout layout = new GridLayout();
			// Four columns: width label, width spinner, height label, height spinner.
			layout.numColumns = 4;
			group.setLayout(layout);

			// 最大幅の取得
			Rectangle rect = Display.getDefault().getClientArea();

			// 幅
			widthSpinner = createSpinner(group, mm.get("SWTControlCreator.square.width"));
			widthSpinner.setMinimum(0);
			// The maximum is the client area of the default Display, so a default larger than the
			// screen is adjusted down when set below; arrows step by 50.
			widthSpinner.setMaximum(rect.width);
			widthSpinner.setIncrement(50);
			// Set after the limits so the value is checked against this range and not against the
			// Spinner's default range.
			widthSpinner.setSelection(widthDefault);

			// 高さ
			heightSpinner = createSpinner(group, mm.get("SWTControlCreator.square.height"));
			heightSpinner.setMinimum(0);
			heightSpinner.setMaximum(rect.height);
			heightSpinner.setIncrement(50);
			heightSpinner.setSelection(heightDefault);
		}

		/**
		 * スピンボックスを作成して返す。ラベルは作成時に変更しておくこと
		 * 
		 * @param parent 親オブジェクト
		 */
		private Spinner createSpinner(Composite parent, String label) {

			// ラベル
			Label aLabel = new Label(parent, SWT.NULL);
			aLabel.setText(label);

			// スピンボックス
			Spinner spin = new Spinner(parent, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 50;
			spin.setLayoutData(data);
			return spin;
		}

		/*
		 * インタフェースの実装
		 */

		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			return "";
		}

		public void saveProperty() {
			// Both sizes are written as decimal strings on every save.
			SWTControlCreator.this.prop.setProperty(widthProperty,
					Integer.toString(widthSpinner.getSelection()));
			SWTControlCreator.this.prop.setProperty(heightProperty,
					Integer.toString(heightSpinner.getSelection()));
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			widthSpinner.forceFocus();
		}

		public void setToolTipText(String text) {
		}

	}

	/**
	 * フォント選択ボタンを作成します
	 */
	private class FontSelector extends SelectionAdapter implements CollectableControl {

		// パラメータ
		private String fontNameProperty;
		/**
		 * Four keys built from one prefix, e.g. prefix "view.font" gives "view.font.name",
		 * "view.font.size", "view.font.style" and "view.font.locale".
		 */
		private String fontSizeProperty;
		private String fontStyleProperty;
		private String fontLocaleProerty;

		// 設定フォント（設定無しの場合はnull）
		private FontData fontData;

		// フォント情報を表示するラベル
		private Label fontInfo;

		/**
		 * フォント選択ボタンを作成します。
		 * 
		 * @param propertyPrefix プロパティに付けるprefix。name,size,locale,style,の4つを追加する。<br>
		 * @param label フォント情報の左に表示するラベル
		 */
		public FontSelector(String propertyPrefix, String label) {

			// restoreFontData must run before createWidgets, because createWidgets calls
			// updateFontInfo, which reads fontData.
			this.fontNameProperty = propertyPrefix + ".name";
			this.fontSizeProperty = propertyPrefix + ".size";
			this.fontStyleProperty = propertyPrefix + ".style";
			this.fontLocaleProerty = propertyPrefix + ".locale";

			// フォント設定を復元する
			restoreFontData();

			createWidgets(label);
		}

		private void createWidgets(String labelText) {

			// ラベル
			Label label = new Label(parent, SWT.NULL);
			label.setText(labelText);

			// ボタンとテキストが詰まっていては見栄えが悪いのでComposityを作成
			Composite composite = new Composite(parent, SWT.NULL);
			// Puts the button and the info label next to each other in a two-column Composite with
			// zero margins.
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
			composite.setLayoutData(gridData);
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			composite.setLayout(layout);

			// ボタン
			Button b = new Button(composite, SWT.PUSH);
			b.setText(mm.get("SWTControlCreator.font.select"));
			b.addSelectionListener(this);

			// 情報ラベル
			fontInfo = new Label(composite, SWT.NULL);
			// Shows the restored font, or the default text when none is stored.
			updateFontInfo();
		}

		/*
		 * SelectionAdapterの実装
		 */

		// 押されたボタは一つ
		public void widgetSelected(SelectionEvent e) {

			// フォントの選択ダイアログを表示
			FontDialog dialog = new FontDialog(parent.getShell());
			// The dialog opens with the current font preselected when one is set.
			if (fontData != null) {
				dialog.setFontList(new FontData[] { fontData });
			}
			FontData data = dialog.open();
			// A cancelled dialog returns null, which keeps the previous font.
			if (data == null) {
				return;
			}
			this.fontData = data;
			updateFontInfo();
		}

		private void updateFontInfo() {
			if (fontData == null) {
				this.fontInfo.setText(mm.get("SWTControlCreator.font.default"));
				return;
			}
			// Example: a 9-point font named "Serif" is shown as "Serif, 9pt".
			String info = fontData.getName() + ", " + fontData.getHeight() + "pt";
			this.fontInfo.setText(info);
			// Packs the Composite so it resizes to the new label text.
			this.fontInfo.getParent().pack();
		}

		private void restoreFontData() {

			// 保存されている設定値を取得する
			String name = SWTControlCreator.this.prop.getProperty(this.fontNameProperty);
			// Size falls back to 9 and style to SWT.NORMAL when their keys are missing.
			int size = PropertiesUtils.getInt(SWTControlCreator.this.prop, this.fontSizeProperty, 9);
			int style = PropertiesUtils.getInt(SWTControlCreator.this.prop, this.fontStyleProperty,
					SWT.NORMAL);
			String locale = SWTControlCreator.this.prop.getProperty(this.fontLocaleProerty);

			// 値がない場合は何もしない
			if (name == null || name.length() <= 0) {
				// A missing or empty name leaves fontData null, whatever the other three keys
				// hold.
				return;
			}

			// フォントデータを作成
			this.fontData = new FontData(name, size, style);
			this.fontData.setLocale(locale);
		}

		/*
		 * CollectableControlの実装
		 */

		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			return "";
		}

		/**
		 * Without a font all four keys are removed; otherwise all four are written from the
		 * FontData, with the size taken from getHeight.
		 */
		public void saveProperty() {

			if (this.fontData == null) {

				// 設定値をProperiteisから取り除く
				SWTControlCreator.this.prop.remove(this.fontNameProperty);
				SWTControlCreator.this.prop.remove(this.fontSizeProperty);
				SWTControlCreator.this.prop.remove(this.fontStyleProperty);
				SWTControlCreator.this.prop.remove(this.fontLocaleProerty);

			} else {

				// Properiteisに保存
				SWTControlCreator.this.prop.setProperty(this.fontNameProperty, this.fontData.getName());
				SWTControlCreator.this.prop.setProperty(this.fontSizeProperty, Integer.toString(this.fontData
						.getHeight()));
				SWTControlCreator.this.prop.setProperty(this.fontStyleProperty, Integer.toString(this.fontData
						.getStyle()));
				SWTControlCreator.this.prop.setProperty(this.fontLocaleProerty, this.fontData.getLocale());
			}
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
		}

		public void setToolTipText(String text) {
		}

	}

	// 「ctrl+f1」とかその辺よくある入力
	private class KeyCombinationSelector implements CollectableControl {

		private final String property;
		private Combo combo;
		private Text text;
		private String reason;
		private Control control;

		/**
		 * キー組み合わせ選択コントロールを作成します
		 * 
		 * @param property プロパティ
		 * @param defaultValue デフォルト値
		 * @param labelText ラベル
		 */
		public KeyCombinationSelector(String property, String defaultValue, String labelText) {

			this.property = property;

			// 設定を取得する
			String value = SWTControlCreator.this.prop.getProperty(this.property, defaultValue);
			// Example: "Ctrl+Alt+0x70" splits at the last '+' into modifier "Ctrl+Alt", shown as
			// "Ctrl + Alt", and key "0x70"; a value without '+' leaves both empty.
			int index = value.lastIndexOf('+');
			String modifier = "";
			String key = "";
			if (index != -1) {
				modifier = value.substring(0, index);
				modifier = modifier.replaceAll("\\+", " + ");
				key = value.substring(index + 1);
			}

			// 修飾キーとキーを格納するクラスを作成する
			Composite composite = new Composite(parent, SWT.NULL);
			composite.setLayoutData(createLayoutData(true, true));
			GridLayout layout = new GridLayout();
			layout.numColumns = 4;
			composite.setLayout(layout);

			// ラベル作成
			Label label = new Label(composite, SWT.NULL);
			label.setText(labelText);
			label.setLayoutData(createLayoutData(false, true));

			// 左側---------Shift,Ctrl,alt,Winの組み合わせのプルダウン作成
			combo = new Combo(composite, SWT.READ_ONLY);
			// Entry 0 is blank, meaning no modifier; the others are spelled with " + " to match
			// the form the stored modifier is converted to above.
			combo.add("");
			combo.add("Ctrl");
			combo.add("Shift");
			combo.add("Alt");
			combo.add("Win");
			combo.add("Ctrl + Shift");
			combo.add("Ctrl + Alt");
			combo.add("Ctrl + Win");
			combo.add("Shift + Alt");
			combo.add("Shift + Win");
			combo.add("Alt + Win");
			combo.add("Ctrl + Shift + Alt");
			combo.add("Ctrl + Shift + Win");
			combo.add("Ctrl + Alt + Win");
			combo.add("Shift + Alt + Win");
			combo.add("Ctrl + Shift + Alt + Win");

			// デフォルト値を設定
			int size = combo.getItemCount();
			// The converted modifier must match an entry exactly, order included: "Alt+Ctrl"
			// becomes "Alt + Ctrl", which matches nothing and leaves the combo unselected, while
			// an empty modifier selects the blank entry.
			for (int i = 0; i < size; i++) {
				String v = combo.getItem(i);
				if (v.equals(modifier)) {
					combo.select(i);
					break;
				}
			}

			// " + "という文字列をつける
			Label plus = new Label(composite, SWT.NULL);
			plus.setText(" + ");

			// 右側----テキストボックス作成
			text = new Text(composite, SWT.BORDER);
			text.setText(key);
			// Four characters leave room for "0x" followed by two hexadecimal digits.
			text.setTextLimit(4);
			GridData data = new GridData(50, SWT.DEFAULT);
			text.setLayoutData(data);

			// Focus target for setFocus; it starts on the combo, and checkValue moves it to
			// whichever widget failed.
			this.control = combo;
		}

		public boolean checkValue() {
			// 値の存在チェック
			String modifier = combo.getText();
			String key = text.getText();
			// A modifier and a key must be given together or not at all; with both empty the check
			// passes and saveProperty removes the key.
			if (modifier.length() != 0 && key.length() == 0) {
				this.reason = mm.get("SWTControlCreator.hotkey.needKey");
				this.control = text;
				return false;
			} else if (modifier.length() == 0 && key.length() != 0) {
				this.reason = mm.get("SWTControlCreator.hotkey.needModifierKey");
				this.control = combo;
				return false;
			}

			// ASCIIコード、もしくは仮想キーコードかどうかチェック
			if (key.startsWith("0x") && key.length() == 4) {

				// 入力が16進数か確認
				try {
					// Example: "0x7B" passes and "0xZZ" fails here, while "0x7", only three
					// characters long, is rejected by the length check below.
					Integer.parseInt(key.substring(2), 16);
				} catch (NumberFormatException e) {
					this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.1");
					this.control = text;
					return false;
				}

			} else if (key.length() > 1) {

				// 1文字以外はダメ
				this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.2");
				// Any other key longer than one character, such as "F1", is rejected.
				this.control = text;
				return false;

			} else if (key.length() == 1) {

				char c = key.charAt(0);
				// A single character must be a digit or an uppercase letter, so "a" fails while
				// "A" passes.
				if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z')) {
					// ok
				} else {
					this.reason = mm.get("SWTControlCreator.hotkey.invalidValue.3");
					this.control = text;
					return false;
				}
			}

			// An empty key reaches here only together with an empty modifier, and passes.
			return true;
		}

		public String getReason() {
			return this.reason;
		}

		public void saveProperty() {

			// 設定を保存する
			String modifier = combo.getText();
			// Removing the spaces turns "Ctrl + Alt" back into "Ctrl+Alt", so key "0x70" is stored
			// as "Ctrl+Alt+0x70", the form the constructor parses.
			modifier = modifier.replaceAll(" ", "");
			String key = text.getText();

			// キーの設定がない場合は、削除する
			if ((key == null) || (key.length() == 0)) {
				// Without a key the property is removed, even if a modifier is selected.
				SWTControlCreator.this.prop.remove(this.property);
			} else {
				SWTControlCreator.this.prop.setProperty(this.property, modifier + "+" + key);
			}
		}

		public void setChecker(ControlChecker checker) {
		}

		public void setFocus() {
			// Focuses the widget that made the last checkValue fail, or the combo when no check
			// has failed.
			this.control.forceFocus();
		}

		public void setToolTipText(String text) {
		}
	}

	/**
	 * ツールパス、起動オプション、作業ディレクトリの設定を行うボタンを作成します。
	 * <p>
	 * 表示ではボタンだけ出て、押すと設定を行うダイアログが表示される。<br>
	 */
	private class ToolConfigurator extends SelectionAdapter implements CollectableControl {

		private final String propertyPrefix;
		private String labelText;
		private Properties toolConfigProp;

		private Button button;
		private final String[][] menuData;

		/**
		 * ツールの設定を行うボタンを作成します
		 * 
		 * @param proprtyPrefix プロパティ用プレックス
		 * @param execPathDefault ツールパスのデフォルト値
		 * @param paramDefault コマンドラインオプションのデフォルト値
		 * @param workingDirDefault 作業ディレクトリのデフォルト値
		 * @param labelText ボタンの左に表示するラベル
		 * @param menuData ボタンを押したときに表示する値の情報 [0]:メニュー項目に表示する文字列
		 *        [1]:文字列設定時に格納するデータ
		 */
		public ToolConfigurator(String proprtyPrefix, String execPathDefault,
				String paramDefault, String workingDirDefault, String labelText,
				String[][] menuData) {

			this.propertyPrefix = proprtyPrefix;
			this.labelText = labelText;
			this.menuData = menuData;

			// 実行イメージ
			Properties d = new Properties();
			// Each of the three tool keys is copied from the stored value or its default into d,
			// which then becomes the defaults table of toolConfigProp; the dialog works on
			// toolConfigProp, so the outer Properties stay untouched until saveProperty.
			copy(d, AppPreferences.getToolCommandProperty(proprtyPrefix), execPathDefault);

			// 起動パラメータ
			copy(d, AppPreferences.getToolParameterProperty(proprtyPrefix), paramDefault);

			// 作業ディレクトリ
			copy(d, AppPreferences.getToolWorkingFolderProperty(proprtyPrefix), workingDirDefault);

			// 値を保持するクラスに設定を移す
			this.toolConfigProp = new Properties(d);

			// 表示
			createWidgets();
		}

		private void copy(Properties p, String key, String defaultValue) {
			// Stores the outer value under the same key, or defaultValue when the outer Properties
			// lack it.
			p.setProperty(key, SWTControlCreator.this.prop.getProperty(key, defaultValue));
		}

		private void createWidgets() {

			// ラベル
			Label label = new Label(parent, SWT.NULL);
			label.setText(labelText);

			// ボタンとテキストが詰まっていては見栄えが悪いのでComposityを作成
			Composite composite = new Composite(parent, SWT.NULL);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
			composite.setLayoutData(gridData);
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			composite.setLayout(layout);

			// ボタン
			button = new Button(composite, SWT.PUSH);
			button.setText(mm.get("SWTControlCreator.edit"));
			button.addSelectionListener(this);
		}

		/*
		 * SelectionAdapterの実装
		 */

		public void widgetSelected(SelectionEvent event) {

			// 押すと表示されるダイアログ
			SWTToolConfigurationDialog dialog = new SWTToolConfigurationDialog(parent.getShell(),
					labelText, this.toolConfigProp, propertyPrefix, menuData);

			// ダイアログを表示
			dialog.open();
		}

		/*
		 * CollectableControlの実装
		 */

		public void saveProperty() {

			// Copies the three keys back from toolConfigProp; a lookup there falls back to d, so a
			// key the dialog left alone still gets its starting value.
			saveValue(AppPreferences.getToolCommandProperty(propertyPrefix));
			saveValue(AppPreferences.getToolParameterProperty(propertyPrefix));
			saveValue(AppPreferences.getToolWorkingFolderProperty(propertyPrefix));
		}

		private void saveValue(String key) {
			String v = this.toolConfigProp.getProperty(key);
			SWTControlCreator.this.prop.setProperty(key, v);
		}

		public void setChecker(ControlChecker checker) {
		}

		// １つのインタフェースで複数が設定値であるのであまり嬉しくない...
		public boolean checkValue() {
			return true;
		}

		public String getReason() {
			return null;
		}

		public void setFocus() {
			button.forceFocus();
		}

		public void setToolTipText(String text) {
			button.setToolTipText(text);
		}

	}

	/*
	 * ControlCreator実装
	 */

	public void createCheckBox(String property, String label, boolean defaultValue) {

		CheckBox cb = new CheckBox(property, label, defaultValue);
		controls.add(cb);
	}

	public void createComboBox(String property, String label, String[] values,
			String[] propertyValues, String defaultValue, boolean compact) {

		// compact is passed as snapToGrid, so true puts the label and the combo directly into the
		// parent's grid.
		ComboBox cb = new ComboBox(property, label, values, propertyValues, defaultValue, compact);
		controls.add(cb);
	}

	public void createDirectorySelector(String property, String label, String defaultValue,
			String initialPath, boolean editable, boolean useTextBoxPath) {

		// Builds a directory chooser: file is false and no filters are given.
		FileDirectorySelector ds = new FileDirectorySelector(property, label, defaultValue,
				initialPath, editable, false, null, null);
		controls.add(ds);
	}

	public void createFileSelector(String property, String label, String defaultValue,
			String initialPath, String[] filterNames, String[] filterExtentions, boolean editable) {

		// The filters are applied only when the dialog opens; null arrays leave the dialog's
		// defaults.
		FileDirectorySelector fs = new FileDirectorySelector(property, label, defaultValue,
				initialPath, editable, true, filterNames, filterExtentions);
		controls.add(fs);
	}

	public void createAssistedTextBox(String property, String label, String defaultValue,
			String menuData[][]) {

		AssistedTextBox textBox = new AssistedTextBox(property, label, defaultValue, menuData);
		controls.add(textBox);
	}

	public void createLabel(String text) {

		// Not added to controls, so checkProperties and saveProperties skip it.
		new LabelText(text);
	}

	public void createRadioButton(String property, String label, String[] values,
			String[] propertyValues, String defaultValue) {

		Radio radio = new Radio(property, label, values, propertyValues, defaultValue);
		controls.add(radio);
	}

	public void createSeparator() {

		// Not added to controls, so checkProperties and saveProperties skip it.
		new Separator();
	}

	public void createText(String property, String label, String defaultText, boolean compact,
			ControlChecker checker) {

		TextBox tb = new TextBox(property, label, defaultText, compact);
		// The checker is attached after construction because setChecker may add a verify listener
		// to the already created text field.
		tb.setChecker(checker);
		controls.add(tb);
	}

	public void createPasswordBox(String property, String buttonLabel, String dialogTitle) {

		PasswordBox pb = new PasswordBox(property, buttonLabel, dialogTitle);
		controls.add(pb);
	}

	public void createSpinner(String property, String label, int defaultValue, boolean compact,
			int min, int max, int increment) {
		// compact is passed as snapToGrid, selecting the layout chosen in determineParent.
		SpinnerBox spinner = new SpinnerBox(property, label, defaultValue, compact, min, max,
				increment);
		controls.add(spinner);
	}

	public void createBroadcastGroup(String listProperty, String limitedBrProperty,
			String directedBrProperty) {
		// This form has no radio pair and accepts addresses without ports.
		BroadcastGroup bg = new BroadcastGroup(listProperty, limitedBrProperty, directedBrProperty);
		controls.add(bg);
	}

	public void createBroadcastGroup(String radioProperty, String listProperty,
			String limitedBrProperty, String directedBrProperty) {
		// This form adds the radio pair and accepts addresses with a port part.
		BroadcastGroup bg = new BroadcastGroup(radioProperty, listProperty, true,
				limitedBrProperty, directedBrProperty);
		controls.add(bg);

	}

	public void createSquare(String widthProperty, int widthDefault, String heightProperty,
			int heightDefault, String label) {
		Square s = new Square(widthProperty, widthDefault, heightProperty, heightDefault, label);
		controls.add(s);
	}

	public void createFontDialogButton(String propertyPrefix, String label) {
		FontSelector selector = new FontSelector(propertyPrefix, label);
		controls.add(selector);
	}

	public void createKeyCombinationSelector(String property, String defaultValue, String label) {
		KeyCombinationSelector selector = new KeyCombinationSelector(property, defaultValue, label);
		controls.add(selector);
	}

	public void createToolConfigurator(String propertyPrefix, String execPathDefault,
			String paramDefault, String workingDirDefault, String label, String[][] menuData) {
		ToolConfigurator toolConf = new ToolConfigurator(propertyPrefix, execPathDefault,
				paramDefault, workingDirDefault, label, menuData);
		controls.add(toolConf);
	}

}
