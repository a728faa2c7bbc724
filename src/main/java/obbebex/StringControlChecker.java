/*
 * Limits a string by its encoded byte length rather than its character count. Every single
 * character and every array of values passes; only checkValue can reject.
 */
package obbebex;

import java.io.UnsupportedEncodingException;

import jp.selnolio.tools.MessageMap;

/**
 * 文字列のサイズを指定した文字コードでのバイト数で計算し、上限のバイト数を超えないことをチェックする。
 */
public class StringControlChecker implements ControlChecker {

  public StringControlChecker(String encoding, int limit) {
    this.encoding = encoding;
    this.limit = limit;
  }

  @Override
  public boolean checkType(final char c) {
    return true;
  }

  @Override
  public boolean checkValue(final String value) {
    try {
      // With limit 4 and UTF-8, "ab" (2 bytes) passes, but two kana characters (3 bytes each, 6 in
      // total) fail.
      if (value.getBytes(encoding).length <= limit) {
        return true;
      } else {
        return false;
      }

    } catch (final UnsupportedEncodingException e) {
      // An unknown encoding name makes the check accept every value.
      e.printStackTrace();
      return true;
    }
  }

  @Override
  public boolean checkValues(final String[] values) {
    // 無いのでいつもOK
    return true;
  }

  /** チェックの頻度。 */
  @Override
  public int getFrequency() {
    return CHECK_EVERY;
  }

  @Override
  public String getReason() {
    return mm.get("StringControlChecker.reason", new Object[] { Integer.valueOf(limit) });
  }

  private int limit;
  private String encoding;
  private static final MessageMap mm = MessageMap.getMessageMap();
} // public class
