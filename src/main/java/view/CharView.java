/*
 * Measures a font's character cell and buffers the action events that controls raise. Each
 * construction overwrites the static cell size and the static view reference, so the latest
 * instance wins.
 */
package view;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JLabel;

public class CharView {
	public static int charWidth;
	public static int charHeight;
	public static CharView view;

	final ArrayList<ActionEvent> events = new ArrayList<>();

	public CharView(Font font) {
		FontMetrics fm = new JLabel().getFontMetrics(font);
		// Cell width is taken from the 'W' glyph, and cell height is the font's full line height.
		charWidth = fm.charWidth('W');
		charHeight = fm.getHeight();
		view = this;
	}

	public boolean isLogYes(byte b) {
		return b == 'Y' || b == 'y';
	}

	public void bufferAppxEvent(ActionEvent e) {
		events.add(e);
	}
}
