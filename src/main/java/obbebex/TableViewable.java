/*
 * Turns an object into one table row of cell strings.
 */
package obbebex;

public interface TableViewable {

	/**
	 * テーブルに表示可能な内容として、文字列配列として出力する。
	 */
	String[] getRowStrings();

}
