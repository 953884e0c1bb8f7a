/*
 * Drives an AppxTable inside a real frame, running each step on the Swing event thread. setUp
 * builds a fresh table for every test, and the tests feed it text whose fields are split by U.
 * They then check placement, parsed values, headers, selection, sorting, clicks and keys. Actions
 * reach the assertions through the CharView event buffer, and click results arrive only after the
 * table's timer fires.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppxTableTest {
	/**
	 * Field separator in the table text, as in "A1" + U + "false".
	 */
	static final String U = "\u001F";

	Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	CharView view;
	Display display;
	AppxTable t;
	JFrame frame;

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs a step on the event thread and waits for it. An Exception thrown there is captured and
	 * rethrown on the test thread, while an Error such as a failed assert surfaces through
	 * invokeAndWait instead.
	 */
	static void edt(Step s) throws Exception {
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				s.run();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) {
			throw err[0];
		}
	}

	@Before
	public void setUp() throws Exception {
		edt(() -> {
			view = new CharView(font);
			display = new Display(view, new Font(Font.MONOSPACED, Font.PLAIN, 20));
			display.setLayout(null);
			// The view font (12 pt) differs from the display's standard font (20 pt), so tests can
			// tell which of the two drives sizing.
			t = new AppxTable(display, 3, 4, 30, 6);
			t.setBounds(new Rectangle(t.getLocation(), t.getPreferredSize()));
			display.add(t);
			frame = new JFrame();
			frame.add(display);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception {
		// Disposing the frame after each test keeps windows from piling up across tests.
		edt(() -> frame.dispose());
	}

	List<String> commands() {
		List<String> l = new ArrayList<>();
		for (ActionEvent e : view.events) {
			l.add(e.getActionCommand());
		}
		return l;
	}

	@Test
	public void placesOnCharacterCellsAndFollowsFont() throws Exception {
		FontMetrics fm = frame.getFontMetrics(font);
		int w = fm.charWidth('W'), h = fm.getHeight();
		// Geometry follows the 12-point view cell: column 3 and row 4 give (3w - 2, 3h + 2), and
		// 30 by 6 cells give 30w + 4 by 7h.
		assertEquals(new Point(3 * w - 2, 3 * h + 2), t.getLocation());
		assertEquals(new Dimension(30 * w + 4, 7 * h), t.getPreferredSize());

		edt(() -> {
			t.setAppxText(AppxTable.getTestData());
			t.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		});
		// Row height expected after a font change is the new size plus half the display's 20-point
		// font: 16 + 10 = 26.
		assertEquals(16 + 20 / 2, t.table.getRowHeight());
	}

	@Test
	public void loadsClassesHeadingsAndSelection() throws Exception {
		edt(() -> t.setAppxText(AppxTable.getTestData()));
		assertEquals(5, t.table.getRowCount());
		assertEquals(Integer.class, t.table.getColumnClass(1));
		assertEquals(100, t.table.getValueAt(1, 1));
		assertEquals(0.5f, t.table.getValueAt(1, 2));
		assertEquals(Boolean.FALSE, t.table.getValueAt(1, 3));
		assertEquals(Boolean.TRUE, t.table.getValueAt(2, 3));
		assertEquals("Fruit", t.table.getColumnModel().getColumn(0).getHeaderValue());
		assertNotNull(t.getColumnHeader());
		assertEquals(Arrays.asList("C3"), t.getSelectedKeys());
	}

	@Test
	public void noHeaderRowWhenNamesAreBlankOrEndInUnderscore() throws Exception {
		// Blanks every column name or ends it with an underscore, which must remove the header
		// entirely.
		edt(() -> t.setAppxText(AppxTable.getTestData().replace("Fruit", " ").replace("Qty", "qty_")
				.replace("Price", "").replace("Stock", "_")));
		assertNull(t.getColumnHeader());
		assertNull(t.table.getTableHeader());
	}

	@Test
	public void reloadReplacesRowsAndSelection() throws Exception {
		edt(() -> {
			t.setAppxText(AppxTable.getTestData());
			// Changing the leading 5 to 2 loads only two rows, and marking A1 true must replace
			// the earlier C3 selection.
			t.setAppxText(AppxTable.getTestData().replaceFirst("^5", "2").replace("A1" + U + "false", "A1" + U + "true")
					.replace("Banana", "Lime"));
		});
		assertEquals(2, t.table.getRowCount());
		assertEquals("Lime", t.table.getValueAt(1, 0));
		assertEquals(Arrays.asList("A1"), t.getSelectedKeys());
	}

	@Test
	public void selectedKeysSurviveSortingAsNumbers() throws Exception {
		edt(() -> {
			t.setAppxText(AppxTable.getTestData().replace("B2" + U + "false", "B2" + U + "true"));
			// Sorting column 1 must compare numbers, so 9 comes before 10 and 100 comes last.
			t.table.getRowSorter().toggleSortOrder(1);
		});
		List<Object> qty = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			qty.add(t.table.getValueAt(i, 1));
		}
		assertEquals(Arrays.asList(7, 9, 10, 25, 100), qty);
		assertEquals(Arrays.asList("C3", "B2"), t.getSelectedKeys());
	}

	@Test(expected = NumberFormatException.class)
	public void headerThatIsNoNumberReachesTheCaller() throws Exception {
		// A leading field that is not a number makes setAppxText throw NumberFormatException,
		// which edt rethrows here.
		edt(() -> t.setAppxText("x" + U + "4"));
	}

	/**
	 * Sends a synthetic left-button click at (10, 5) in the table, where count 1 or 2 selects a
	 * single or double click.
	 */
	void click(int count) {
		t.table.dispatchEvent(new MouseEvent(t.table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				10, 5, count, false, MouseEvent.BUTTON1));
	}

	void waitForTimer() throws Exception {
		// Waits past twice the timer delay, then runs an empty event-thread step so any timer
		// callback already queued has finished.
		Thread.sleep(t.timer.getDelay() * 2 + 200);
		edt(() -> { });
	}

	@Test
	public void singleAndDoubleClicksReachTheView() throws Exception {
		edt(() -> {
			t.setAppxText(AppxTable.getTestData());
			t.setActionCommand("single");
			t.setActionCommand2("double");
			click(1);
		});
		waitForTimer();
		assertEquals(Arrays.asList("single"), commands());

		view.events.clear();
		edt(() -> {
			// A single click followed by a double click within the timer delay must yield only the
			// double command.
			click(1);
			click(2);
		});
		waitForTimer();
		assertEquals(Arrays.asList("double"), commands());
	}

	KeyEvent key(int id, int code, char c) {
		KeyEvent e = new KeyEvent(t.table, id, System.currentTimeMillis(), 0, code, c);
		t.table.dispatchEvent(e);
		return e;
	}

	@Test
	public void keysReachTheView() throws Exception {
		JButton ok = new JButton();
		int[] okClicks = { 0 };
		ok.addActionListener(e -> okClicks[0]++);
		// touchedCount is static and shared across tests, so the check compares against its value
		// before this test.
		int touchedBefore = AppxControlUtils.touchedCount;
		edt(() -> {
			t.setAppxText(AppxTable.getTestData());
			assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED).isConsumed());
			assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED).isConsumed());
			display.defaultButton = ok;
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
			// A typed control character (27) is not printable, so it must leave the table
			// untouched.
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, (char) 27);
		});
		// The four key events yield two commands, and the Enter pressed after defaultButton is set
		// clicks that button exactly once.
		assertEquals(Arrays.asList("274", "304"), commands());
		assertEquals(1, okClicks[0]);
		assertFalse(t.isTouched());

		edt(() -> {
			// Two printable characters mark the table touched, yet the shared count rises by only
			// one.
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'a');
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'b');
		});
		assertTrue(t.isTouched());
		assertEquals(touchedBefore + 1, AppxControlUtils.touchedCount);
	}
}
