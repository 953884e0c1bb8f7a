/*
 * Declares the contract for a control laid out on character cells, carrying text, a touched state,
 * an offset rectangle, margins and whether it can be moved.
 */
package view;

import java.awt.Insets;
import java.awt.Rectangle;

public interface AppxControl {
	Rectangle getCellBounds();

	void setCellBounds(int x, int y, int width, int height);

	boolean isTouched();

	void setTouched(boolean newTouched);

	void addScanButton(boolean add);

	boolean containsCell(int x, int y);

	String getAppxText();

	void setAppxText(String txt);

	Rectangle getOffset();

	void setOffset(Rectangle r);

	void setOffsetLocation(int x, int y);

	void setMargin(Insets insets);

	boolean isMovable();

	void setMovable(boolean b);
}
