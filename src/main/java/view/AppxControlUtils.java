/*
 * Shared helpers for controls: a static tally of touched controls and key filters that tell a
 * control whether an event is still its to handle.
 */
package view;

import java.awt.event.KeyEvent;

public class AppxControlUtils {
	static int touchedCount = 0;

	public static void setTouched(boolean touched) {
		touchedCount += touched ? 1 : -1;
	}

	public static boolean keyPressed(KeyEvent evt, Display disp) {
		return !evt.isConsumed();
	}

	public static boolean keyTyped(KeyEvent evt, Display disp) {
		char c = evt.getKeyChar();
		// Accepts only printable characters, so an undefined char or a control code such as Escape
		// (27) is rejected.
		return c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
	}

	public static void keyReleased(KeyEvent evt, Display disp) {
	}
}
