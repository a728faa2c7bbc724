/*
 * Orders Attachments by position, putting every negative position after all non-negative ones when
 * ascending; descending reverses the whole order.
 */
package obbebex;

import java.util.Comparator;

/**
 * ダウンロードビュー用の比較器
 */
public class AttachmentPositionComparator implements Comparator {

	private final int direction;

	public AttachmentPositionComparator(boolean ascent){
		this.direction = ascent ? 1 : -1;
	}

	public int compare(Object att1, Object att2) {
		int pos1 = ((Attachment)att1).position;
		int pos2 = ((Attachment)att2).position;
		// Negative positions count as MAX_VALUE, so two negative positions compare as equal.
		pos1 = (pos1 < 0) ? Integer.MAX_VALUE : pos1;
		pos2 = (pos2 < 0) ? Integer.MAX_VALUE : pos2;
		return (direction * (pos1 - pos2));
	}

}
