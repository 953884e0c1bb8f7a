/*
 * A Swing scroll pane that shows a sortable, read-mostly grid of rows with a string key each,
 * built from a delimited text payload and positioned on a character-cell grid. setAppxText splits
 * the payload, calls initTable to size the column and row arrays, fills them with addAppxColumn
 * and addAppxRow, then either builds the JTable once with buildTable or refreshes the existing
 * one. The table model reads the same shared arrays, so they must be filled before buildTable
 * runs. Mouse clicks and key presses are turned into ActionEvents that go to the parent Display's
 * view buffer, and getSelectedKeys maps the selected view rows back to row keys.
 */
package view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jsoup.Jsoup;

public class AppxTable extends JScrollPane implements AppxControl, KeyListener, ActionListener {
	private static final long serialVersionUID = 2707515165036431793L;

	/**
	 * Pixel offset kept for the AppxControl interface; only set and returned here, never used for
	 * layout in this class.
	 */
	private Rectangle offset = new Rectangle(0, 0, 0, 0);
	int pcbId = 0;

	 /**
	  * Position and size in character cells, not pixels; getLocation and getPreferredSize scale it
	  * by CharView.charWidth and charHeight.
	  */
	 Rectangle bounds;
	Display parent;

	int colCount;
	int rowCount;

	/**
	 * Per-column arrays, all indexed by model column and sized by initTable; only the first
	 * colCount entries are filled.
	 */
	String[] colName = null;
	boolean[] colEdit = null;
	int[] colPos = null;
	int[] colWidth = null;
	int[] colSize = null;
	Class<?>[] colClass = null;

	/**
	 * Per-row arrays indexed by model row: each fieldData entry is an Object[] with one value per
	 * column, fieldKey is returned by getSelectedKeys, fieldSel marks rows to preselect.
	 */
	Object[] fieldData;
	String[] fieldKey;
	boolean[] fieldSel;

	String action=null;
	String action2=null;
	/**
	 * Delays single-click handling by the desktop multi-click interval so a second click can be
	 * turned into a double click instead; when it fires, actionPerformed runs singleClick.
	 */
	Timer timer = new Timer(
    		(Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"), this);

	private String widgetId=null;
	/**
	 * Set by setAppxText when any column has a visible name; if false, buildTable removes the
	 * header entirely.
	 */
	private boolean createHeadings=false;
	private String frameImageKey = null;
	private int hashSig=0;

	public String getFrameImageKey() {
		return frameImageKey;
	}


	public void setFrameImageKey(String frameImageKey) {
		this.frameImageKey = frameImageKey;
	}


	private boolean touched = false;

	AbstractTableModel dataModel ;
	JTable table;

	public AppxTable(Display disp, int x, int y, int width, int height) {
		super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		    		  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		parent = disp;

		// The cell rectangle is widened one row upward, e.g. y=5, height=4 is stored as y=4,
		// height=5.
		setCellBounds(x, y-1, width, height+1);
	}

	public void setWidgetId(String s) {
		widgetId = s;
	}

	/**
	 * Without an explicit id, one is made by concatenating y, x, height and width, e.g. x=3, y=5,
	 * width=10, height=4 gives "53410".
	 */
	public String getWidgetId() {
		if(widgetId == null) {
			return ""+bounds.y+""+bounds.x+""+bounds.height+""+bounds.width;
		}

		return widgetId;
	}

	public ArrayList<String> getSelectedKeys() {
		ArrayList<String> al = new ArrayList<>();

		// Selected rows are view indices; each is converted to its model index before the key
		// lookup, so keys stay correct after sorting. Returns an empty list when nothing is
		// selected.
		if(table != null && rowCount > 0 && table.getSelectedRows().length > 0) {
			int[] rows = table.getSelectedRows();
			for(int i=0; i<rows.length; i++) {
				al.add(fieldKey[table.convertRowIndexToModel(rows[i])]);
			}
			return al;
		}
		return al;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void actionPerformed(ActionEvent e) {
    	timer.stop();
    	singleClick();
	}


	public void setActionCommand(String a) {
		action = a;
	}


	public void setActionCommand2(String a) {
		action2 = a;
	}


	/**
	 * Resets both counters and reallocates every array to the given capacity; must run before
	 * addAppxColumn and addAppxRow, which write at the counter and fail past that capacity.
	 */
	public void initTable(int rows, int cols) {
		colCount = 0;
		rowCount = 0;

		colName = new String[cols];
		colEdit = new boolean[cols];
		colClass = new Class<?>[cols];
		colPos = new int[cols];
		colSize = new int[cols];
		colWidth = new int[cols];

		fieldData = new Object[rows];
		fieldKey = new String[rows];
		fieldSel = new boolean[rows];
	}




	public void addAppxColumn(int pos, int size, int width,  String name, Class<?> cl, boolean edit) {

		colName[colCount] = name.trim();
		colClass[colCount] = cl;
		colPos[colCount] = pos;
		colSize[colCount] = size;
		colWidth[colCount] = width;
		colEdit[colCount] = edit;

		colCount++;
	}


	public void addAppxRow(boolean sel, String key, Object[] fields) {
		fieldSel[rowCount] = sel;
		fieldKey[rowCount] = key;
		fieldData[rowCount] = fields;

		rowCount++;
	}


	private void fireActionOption() {
		// The event is buffered on the parent's view rather than sent to listeners; the command
		// string is whatever setActionCommand last stored, possibly null.
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand(), 0);
		parent.getView().bufferAppxEvent(e);
	}


	private void fireActionOption2() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand2(), 0);
		parent.getView().bufferAppxEvent(e);
	}


	private String getActionCommand() {
		return action;
	}


	private String getActionCommand2() {
		return action2;
	}


	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		if (table != null) {
			this.table.setForeground(c);
		}
	}


	@Override
	public void setFont(Font f) {
		super.setFont(f);
		if (table != null) {
			table.setFont(f);
			// Row height follows the font: e.g. a 14-point font with a 12-point standard font
			// gives 14 + 12/2 = 20 pixels.
			table.setRowHeight(getFont().getSize()+parent.getStdFont().getSize()/2);
		}
	}


	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		if (this.table != null) {
			table.setBackground(c);

			Container p = table.getParent();
			if (p instanceof JViewport) {
				Container gp = p.getParent();
				if (gp instanceof JScrollPane) {
					JScrollPane scrollPane = (JScrollPane) gp;

					JViewport viewport = scrollPane.getViewport();
					// Skips the viewport repaint when this table is not the view of its enclosing
					// scroll pane.
					if (viewport == null || viewport.getView() != table) {
						return;
					}
				}
			}
			this.viewport.setBackground(this.getBackground());
		}
	}


	public void buildTable() {
		// The model holds no data of its own; every call reads the shared column and row arrays
		// through colCount and rowCount.
		dataModel = new AbstractTableModel() {
			private static final long serialVersionUID = 6674568574768126966L;

			@Override
			public int getColumnCount() {
				return colCount;
			}


			@Override
			public int getRowCount() {
				return rowCount;
			}


			@Override
			@SuppressWarnings("unchecked")
			public Class<?> getColumnClass(int columnIndex) {
				return colClass[columnIndex];
			}


			@Override
			public boolean isCellEditable(int row, int col) {
				return colEdit[col];
			}


			@Override
			public void setValueAt(Object val, int row, int col) {
				Object[] fields = (Object[]) fieldData[row];
				fields[col] = val;
			}


			@Override
			public Object getValueAt(int row, int col) {
				// Any lookup failure, such as a row array shorter than the column count, yields an
				// empty cell instead of an exception.
				try {
					Object[] fields = (Object[]) fieldData[row];
					return fields[col];
				} catch(Exception e) {
					return null;
				}
			}


			@Override
			public String getColumnName(int columnIndex) {
				return colName[columnIndex];
			}


			public boolean getColumnEdit(int columnIndex) {
				return colEdit[columnIndex];
			}
		};

		TableColumnModel colModel = new DefaultTableColumnModel();
		colModel.setColumnSelectionAllowed(false);

		for (int i = 0; i < colCount; i++) {
			TableColumn col = new TableColumn(i);
			col.setHeaderValue(dataModel.getColumnName(i));
			colModel.addColumn(col);

			// Preferred width is given in characters and converted to pixels; auto-resize is off,
			// so these widths hold.
			col.setPreferredWidth(colWidth[i] * CharView.charWidth);
		}

		table = new JTable() {
			@Override
			public boolean getScrollableTracksViewportHeight() {
				// Lets the table stretch to the viewport when its rows are shorter, so the table
				// background fills the empty area below them.
				if (this.getPreferredSize().height < this.getParent().getHeight()) {
					return true;
				}
				return false;
			}


			@Override
			protected void configureEnclosingScrollPane() {
				super.configureEnclosingScrollPane();

				// The header is placed at the west of a panel whose centre is a blank label
				// bordered like a header cell, so the strip right of the last column still looks
				// like header.
				JPanel headerPanel = new JPanel(new BorderLayout());
				JLabel dummyColumn = new JLabel() {
					@Override
					public Border getBorder() {
						return UIManager.getBorder("TableHeader.cellBorder");
					}
				};

				headerPanel.removeAll();
				headerPanel.add(getTableHeader(), BorderLayout.WEST);
				headerPanel.add(dummyColumn, BorderLayout.CENTER);

				Container p = this.getParent();
				if (p instanceof JViewport) {
					Container gp = p.getParent();
					if (gp instanceof JScrollPane) {
						JScrollPane scrollPane = (JScrollPane) gp;

						JViewport viewport = scrollPane.getViewport();
						if (viewport == null || viewport.getView() != this) {
							return;
						}
						scrollPane.setColumnHeaderView(headerPanel);
					}
				}
				AppxTable.this.viewport.setBackground(this.getBackground());
			}
		};
		table.setBackground(getBackground());
		table.setForeground(getForeground());
		table.setFont(getFont());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setModel(dataModel);
		table.setColumnModel(colModel);
		table.setRowHeight(getFont().getSize()+parent.getStdFont().getSize()/2);

		setViewportView(table);

		table.setFillsViewportHeight(true);
		table.setAutoCreateRowSorter(true);
		table.addKeyListener(this);

		if (!createHeadings) {
			table.setTableHeader(null);
			setColumnHeader(null);
		}

		// After a sort, the lowest selected view row is scrolled into view; invokeLater defers
		// this until the table has applied the new order.
		table.getRowSorter().addRowSorterListener(new RowSorterListener() {

			@Override
			public void sorterChanged(RowSorterEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						int firstSel = -1;
						int[] tmp = AppxTable.this.table.getSelectedRows();

						if(tmp.length == 0) {
							return;
						}

						for(int i=0; i<tmp.length; i++) {
							int ii = tmp[i];
							if(firstSel == -1 || firstSel > ii) {
								firstSel = ii;
							}
						}
						if(firstSel >= 0) {
							scrollToVisible(table, firstSel, 0);
						}
					}
				});
			}
		});

		table.addMouseListener(new MouseAdapter() {
			int row;

			@Override
			public void mouseClicked(MouseEvent e) {
				// Triple and later clicks are ignored. A click while the timer runs on the same
				// selected row counts as a double click; otherwise the timer restarts and a single
				// click fires once it expires.
				if(e.getClickCount()>2) {
					return;
				}

				if(timer.isRunning() && row==table.getSelectedRow()) {
					timer.stop();
					doubleClick();
				} else {
					// Reset the timer
					row = table.getSelectedRow();
					timer.restart();
				}
			}
		});

		// Rows flagged as selected in the data are converted from model to view order before
		// selection, and the first of them is scrolled into view.
		int firstSel = -1;
		for(int i=0; i<fieldSel.length; i++) {
			if(fieldSel[i]) {
				// convert to current sort
				int ii = table.convertRowIndexToView(i);
				table.getSelectionModel().addSelectionInterval(ii, ii);
				if(firstSel == -1 || firstSel > ii) {
					firstSel = ii;
				}
			}
		}
		if(firstSel >= 0) {
			scrollToVisible(table, firstSel, 0);
		}
	}


	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		if(!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport)table.getParent();

		// This rectangle is relative to the table where the
		// north-west corner of cell (0, 0) is always (0, 0).
		Rectangle cRect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Rectangle vRect = viewport.getViewRect();

		// Before the viewport is laid out its view height is zero, so the preferred size of this
		// pane, less one row, stands in for it.
		if(vRect.height == 0) {
			// approx same as setting to full height
			Dimension d = this.getPreferredSize();
			vRect.height = d.height - cRect.height;
			vRect.width = d.width;
		}

		// Scroll the area into view
		if(cRect.y <= vRect.y || (cRect.y+cRect.height) > (vRect.y + vRect.height)) {
			cRect.setLocation(cRect.x - vRect.x, cRect.y - vRect.y);
			viewport.scrollRectToVisible(cRect);
		}
	}


	@SuppressWarnings("deprecation")
	public void singleClick() {
		timer.stop();
		fireActionOption();
	}


	@SuppressWarnings("deprecation")
	public void doubleClick() {
		timer.stop();
		fireActionOption2();
	}


   public void focusGained (FocusEvent evt)
   {
   }


   public void focusLost (FocusEvent evt)
   {
   }


	@Override
	public Rectangle getCellBounds() {
		return bounds;
	}


	@Override
	public Point getLocation() {
		// Cells become pixels with a small nudge, e.g. bounds x=3, y=4 with 8x16 cells gives (22,
		// 66).
		return new Point(bounds.x * CharView.charWidth - 2, bounds.y * CharView.charHeight + 2);
	}


	@Override
	public Dimension getPreferredSize() {
		return new Dimension(bounds.width * CharView.charWidth + 4,
						         bounds.height * CharView.charHeight);
	}

	public String getText() {
		return null;
	}


	@Override
	public boolean isTouched() {
		return touched;
	}


	@Override
	public void setCellBounds(int x, int y, int width, int height) {
		bounds = new Rectangle(x, y, width, height);
	}

	public void setText(String txt) {
	}


	@Override
	public void setTouched(boolean newTouched) {
		// The shared utility is notified only on a real change, not on repeated calls with the
		// same value.
		if (touched != newTouched) {
			AppxControlUtils.setTouched(newTouched);
		}

		touched = newTouched;
	}


	@Override
	public void addScanButton(boolean add) { }


	@Override
	public boolean containsCell(int x, int y) {
		return false;
	}


	@Override
	public String getAppxText() {
		return null;
	}


	@Override
	public Rectangle getOffset() {
		return offset;
	}

	public void setExtraData(String s) {
		setAppxText(s);
	}

	/**
	 * Sample payload: the first record "5" and "4" gives row and column counts, then four column
	 * records (position, size, width, name, class name, editable), then five row records (key,
	 * selected flag, one value per column).
	 */
	public static String getTestData() {
		return "5\u001F4"
				+ "\u001E1\u001F12\u001F12\u001FFruit\u001Fjava.lang.String\u001Ffalse"
				+ "\u001E13\u001F4\u001F5\u001FQty\u001Fjava.lang.Integer\u001Ffalse"
				+ "\u001E18\u001F6\u001F7\u001FPrice\u001Fjava.lang.Float\u001Ffalse"
				+ "\u001E25\u001F1\u001F6\u001FStock\u001Fjava.lang.Boolean\u001Ftrue"
				+ "\u001EA1\u001Ffalse\u001FApple\u001F9\u001F1.25\u001FY"
				+ "\u001EB2\u001Ffalse\u001FBanana\u001F100\u001F0.5\u001FN"
				+ "\u001EC3\u001Ftrue\u001FCherry\u001F10\u001F4.75\u001Fy"
				+ "\u001ED4\u001Ffalse\u001FDate\u001F25\u001F3.2\u001FN"
				+ "\u001EE5\u001Ffalse\u001FElderberry\u001F7\u001F6.1\u001FY";
	}


	@Override
	public void setAppxText(String txt) {
		// Records are split on U+001E and their fields on U+001F. With the sample data, level1[0]
		// is the counts, level1[1..4] the columns and level1[5..9] the rows.
		String[] level1 = txt.split("\u001E");

		String[] header = level1[0].split("\u001F");

		initTable(Integer.parseInt(header[0]), Integer.parseInt(header[1]));

		createHeadings = false;

		for(int i=0; i<colClass.length; i++) {
			String[] colDef = level1[1+i].split("\u001F");

			// Any non-blank column name not ending in "_" turns the header on; e.g. "Fruit"
			// enables it, while names all blank or like "Qty_" keep it off.
			if(colDef[3].trim().length()>0 && !colDef[3].trim().endsWith("_")) {
				createHeadings = true;
			}
			try {
				addAppxColumn(Integer.parseInt(colDef[0]), Integer.parseInt(colDef[1]),
							  Integer.parseInt(colDef[2]), colDef[3], Class.forName(colDef[4]),
							  Boolean.parseBoolean(colDef[5]));

			} catch (NumberFormatException e) {
				e.printStackTrace();

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		for(int i=0; i<fieldData.length; i++) {
			// Row records follow the column records; fields start at index 2 after key and
			// selected flag, e.g. "A1", "false", "Apple", "9", "1.25", "Y" becomes an unselected
			// row keyed A1.
			String[] rowDef = level1[1+colCount+i].split("\u001F");
			Object[] obj = new Object[colCount];

			String key = rowDef[0];
			boolean sel = Boolean.parseBoolean(rowDef[1]);
			for(int j=0; j<colCount; j++) {
				obj[j] = convertToObj(j, rowDef[j+2]);

				String t = rowDef[j+2].trim().toLowerCase();
				if(t.startsWith("<html")) {
					t = Jsoup.parse(t).text();
				}
			}
			addAppxRow(sel, key, obj);
		}

		// When a table already exists, the model is refreshed in place and the selection rebuilt
		// from the new flags, instead of building a second table.
		if(table != null) {
			if(dataModel != null) {
				dataModel.fireTableDataChanged();
			}
			table.clearSelection();

			int firstSel = -1;
			for(int i=0; i<fieldSel.length; i++) {
				if(fieldSel[i]) {
					// convert to current sort
					int ii = table.convertRowIndexToView(i);
					table.getSelectionModel().addSelectionInterval(ii, ii);
					if(firstSel == -1 || firstSel > ii) {
						firstSel = ii;
					}
				}
			}
			if(firstSel >= 0) {
				scrollToVisible(table, firstSel, 0);
			}
		} else {
			buildTable();
		}
	}


	/**
	 * Converts one text field to the declared column class; a value that does not parse as an
	 * Integer or Float throws out of setAppxText. Unlisted classes keep the raw string.
	 */
	private Object convertToObj(int col, String val) {
		if(colClass[col] == String.class) {
			return val.replaceAll("","");
		}
		if(colClass[col] == Integer.class) {
			return Integer.parseInt(val);
		}
		if(colClass[col] == Date.class) {
			return new Date(Date.parse(val));
		}
		if(colClass[col] == Timestamp.class) {
			return new Timestamp(Timestamp.parse(val));
		}
		if(colClass[col] == Float.class) {
			return Float.parseFloat(val);
		}
		if(colClass[col] == Boolean.class) {
			// Only the first character decides a Boolean, through the view's yes test; an empty
			// value throws here.
			if(CharView.view.isLogYes((byte)val.charAt(0))) {
				return new Boolean(true);
			}
			return new Boolean(false);
		}
		return val;
	}


	@Override
	public void setMargin(Insets insets) { }


	@Override
	public boolean isMovable() {
		return false;
	}


	@Override
	public void setMovable(boolean b) { }


	public void setFontSize(int i) { }


	public void setCellSize(int a, int b) { }


	@Override
	public void setOffset(Rectangle r) {
		offset = r;
	}


	@Override
	public void setOffsetLocation(int x, int y) {
		offset.x = x;
		offset.y = y;
	}


	@Override
	public void keyPressed(KeyEvent evt) {
		// Handled only when the shared key utility accepts the event; Escape and Enter are then
		// buffered as commands and consumed so the table does not act on them too.
		if (AppxControlUtils.keyPressed(evt, parent)) {
			if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
				parent.getView().bufferAppxEvent(
						new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
								Integer.toString(274)));
				evt.consume();
			}
			if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter clicks the parent's default button when one exists, otherwise sends a
				// command event.
				if(parent.defaultButton != null) {
					parent.defaultButton.doClick();
				} else {
					parent.getView().bufferAppxEvent(
							new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
									"304"));
				}
				evt.consume();
			}
		}
	}


	@Override
	public void keyReleased(KeyEvent evt) {
		AppxControlUtils.keyReleased(evt, parent);
	}


	@Override
	public void keyTyped(KeyEvent evt) {
		// Typing marks the control touched only when the shared utility reports the key as
		// handled.
		if (AppxControlUtils.keyTyped(evt, parent)) {
			setTouched(true);
		}
	}

	public void setPcbId(int id) {
		pcbId = id;
	}

	public void setHashSig(int sig) {
		hashSig = sig;
	}

	public int getPcbId() {
		return pcbId;
	}

	public int getHashSig() {
		return hashSig;
	}
}
