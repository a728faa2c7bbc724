/*
 * Contract for an input control whose value can be checked, kept in memory, focused and given a
 * tooltip.
 */
package obbebex;

public interface CollectableControl {
    /**
     * 設定で保存する訳ではない。
     * 単に変数に設定値を保存する。
     * 設定ファイルへ保存するのはManagedPreference
     */
    void saveProperty();

    void setChecker(ControlChecker checker);
    boolean checkValue();
    String getReason();

    void setFocus();
    void setToolTipText(String toolTipText);
}
