package obbebex;

import java.io.Serializable;
import java.util.Comparator;

/**
 * テーブルのソートに使うComparator。
 */
public interface TableComparator extends Comparator, Serializable {

    /**
     * 現在ソートするカラムを設定する。
     */
    void setSortColumn(int column);

}//public interface
