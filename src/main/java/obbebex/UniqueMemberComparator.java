/*
 * Orders UniqueMember rows for table sorting by delegating to compareBy for the current column and
 * multiplying by the direction. On the group column, members of the chosen group are placed ahead
 * of the rest first.
 */
package obbebex;

public class UniqueMemberComparator implements TableComparator {
  public void setSortColumn(final int column) {
    this.sortColumn = column;
  }

  public int getSortColumn() {
    return sortColumn;
  }

  public int getSortDirection() {
    return sortDirection;
  }

  public void setSortDirection(final int sortDirection) {
    this.sortDirection = sortDirection;
  }

  /** グループでソートするときに先頭にまとめるグループ名を設定する。 */
  public void setGroup(final String group) {
    this.group = group;
  }

  /**
   * obj1,obj2はUniqueMemberのインスタンスでなければならない。
   */
  public int compare(final Object obj1, final Object obj2) {
    final UniqueMember um1 = (UniqueMember) obj1;
    final UniqueMember um2 = (UniqueMember) obj2;
    //グループ化の場合は、指定グループのメンバーを先に並べる。
    if (sortColumn == 2 && group != null) { //Groupのとき
      final boolean um1gr = um1.getGroup() == null ? false : um1.getGroup().equalsIgnoreCase(group);
      final boolean um2gr = um2.getGroup() == null ? false : um2.getGroup().equalsIgnoreCase(group);
      if (um1gr && !um2gr) {
        return -1 * sortDirection;
      } else if (!um1gr && um2gr) {
        return 1 * sortDirection;
      }
    }
    // Direction 1 keeps compareBy's order and -1 reverses it; the default of 0 makes every pair
    // compare equal until a direction is set.
    return um1.compareBy(sortColumn, um2) * sortDirection;
  }

  /** 現在選択したグループ名。 */
  private String group;
  /**
   * Until a column is set, -1 falls through to compareBy's default case, which returns 0.
   */
  private int sortColumn = -1;
  private int sortDirection = 0;

  private static final long serialVersionUID = 1;
}
