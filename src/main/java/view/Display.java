/*
 * A panel that holds the character view and the standard font for the controls placed on it, plus
 * an optional default button.
 */
package view;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Display extends JPanel {
	private static final long serialVersionUID = 1L;

	private CharView view;
	private Font stdFont;

	public JButton defaultButton = null;

	public Display(CharView view, Font stdFont) {
		this.view = view;
		this.stdFont = stdFont;
	}

	public CharView getView() {
		return view;
	}

	public Font getStdFont() {
		return stdFont;
	}
}
