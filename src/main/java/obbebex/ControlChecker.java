/*
 * Validation contract for a control's string values, with a failure reason and an int frequency.
 */
package obbebex;

public interface ControlChecker {
    int CHECK_ONCE = 0;
    int CHECK_EVERY = 1;

    boolean checkValue(String value);
    boolean checkValues(String[] values);
    String getReason();

    boolean checkType(char c);
    int getFrequency();
}
