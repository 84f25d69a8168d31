/*
 * Callback receiving a BulkText.Line with its index line_idx.
 */
package com.obsarex.gnss.util;

public interface TextCache {
	void loadLine(BulkText.Line line, int line_idx);
}
