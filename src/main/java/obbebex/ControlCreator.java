/*
 * Builder callbacks for a settings form: each method adds one control identified by a name or key,
 * usually with a label and a default value, while the remaining parameters set choices, whether
 * input is required, numeric ranges, selectors or file filters.
 */
package obbebex;

public interface ControlCreator {
    void createCheckBox(String key, String label, boolean defaultValue);

    /**
     * Choice controls receive two parallel arrays, elems and values, with the default given as a
     * string.
     */
    void createRadioButton(String name, String label, String elems[], String values[], String defaultValue);

    void createComboBox(String name, String label, String elems[], String values[], String defaultValue, boolean removeFocus);

    void createText(String name, String label, String defaultValue, boolean required, ControlChecker checker);

    void createPasswordBox(String name, String label, String defaultValue);

    /**
     * Spinner defaults, bounds and step are plain ints passed separately.
     */
    void createSpinner(String name, String label, int defaultValue, boolean required, int minValue, int maxValue, int step);

    void createDirectorySelector(String name, String label, String defaultValue, String selectorName, boolean required, boolean copyable);

    void createFileSelector(String name, String label, String defaultValue, String selectorName, String[] labels, String[] extensions, boolean copyable);

    void createAssistedTextBox(String name, String label, String defaultValue, String values[][]);

    void createLabel(String value);

    void createSeparator();
    void createFontDialogButton(String name, String label);
}
