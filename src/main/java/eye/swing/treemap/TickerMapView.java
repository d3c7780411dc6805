package eye.swing.treemap;

import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;
import com.macrofocus.colormap.SimpleColorMap;
import com.macrofocus.crossplatform.swing.SwingFactory;
import com.macrofocus.igraphics.swing.SwingColor;
import com.macrofocus.interval.OpenInterval;
import com.macrofocus.palette.FixedPalette;
import com.macrofocus.palette.InterpolatedPalette;
import com.macrofocus.treemap.AbstractTreeMapNode;
import com.macrofocus.treemap.TreeMap;
import com.macrofocus.treemap.TreeMapField;
import com.macrofocus.treemap.TreeMapModel;
import com.macrofocus.treemap.TreeMapSettings;

import eye.EyeConstants;
import eye.page.stock.FilterPage;
import eye.page.stock.StockPickPage;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.pick.PickButton;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.ObjectUtil;
import eye.util.NumberUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Treemap of the securities of a ticker map: one rectangle per row, sized by the "size by" field,
 * coloured by its return from the bad return (red) to the great return (green), and grouped by the
 * map's sort columns (sector and industry unless the page groups by a formula). Hovering a
 * rectangle tells about it, clicking one selects it and pops up its popup, and a double click may
 * open its stock pick.
 */
public abstract class TickerMapView<V extends TickerMapVodel> extends AbstractView<V> implements
		VodelRefreshEvent.VodelRefreshHandler {

	/**
	 * The cards panel shows either the pending label or the map; the map card exists only after
	 * the first treemap is made.
	 */
	private static final String MAP_CARD = "map";
	private static final String PENDING_CARD = "pending";

	/** columns of a result table that are not values of the page's formulas */
	private static final Set<String> STANDARD_COLUMNS = new HashSet<String>(Arrays.asList("TickerId",
			"Ticker", TickerService.ROW_ID, "Sector", "Industry", "score", "Close", "MarketCap", "description",
			"action", "weight", "Estimated Value", "position-type", "PickId", "Watchlist", "Watchlist_Label",
			"reason", "Start_Date", "End_Date", "stop_loss", "stop_gain", EyeConstants.SORT_BY,
			EyeConstants.CUSTOM_SIZE));

	/** the columns of the stop rules, shown with each security */
	private static final String[] STOP_COLUMNS = { "stop_loss", "stop_gain" };

	/**
	 * The tool bar maps and charts put above their content: a row in the map tool bar's colours
	 * holding the shared content at its left; callers dock their own controls east of it.
	 */
	public static MigPanel createDefaultToolbar(JComponent shared) {
		// MigLayout insets: 2 top and bottom, 10 left and right.
		MigPanel toolbar = new MigPanel(new LC().fillX().noVisualPadding().insets("2 10 2 10"));
		toolbar.setUI(Colors.mapToolbarUI.copy());
		if (shared != null) {
			// Transparent so the toolbar's colours show behind the shared content.
			shared.setOpaque(false);
			toolbar.add(shared, new CC().alignX("left").growX());
		}
		return toolbar;
	}

	/** a line along the top of the component with the label set in it, in the given colour */
	public static void createPartualBorder(Color c, JComponent component, String label) {
		// The line runs along the north side only, 1 pixel wide, with the label left-aligned in
		// it.
		TitledBorder border = BorderFactory.createTitledBorder(new PartialLineBorder(c, 1, PartialSide.NORTH),
				label, TitledBorder.LEFT, TitledBorder.TOP, Styles.Fonts.tiny, c);
		component.setBorder(border);
	}

	public TreeMap treeMap;

	/** every field of the table */
	public final List<TreeMapField> allDataFields = new ArrayList<TreeMapField>();

	/** the values of the page's plotted formulas */
	public final List<TreeMapField> plotFields = new ArrayList<TreeMapField>();

	/** the values of the page's detail formulas */
	public final List<TreeMapField> detailFields = new ArrayList<TreeMapField>();

	public TreeMapField score;
	public TreeMapField marketCap;
	public TreeMapField description;

	/** content of the header that other views of the page may borrow; stealWidgets takes it back */
	public final JPanel sharedContent = new JPanel(new GridBagLayout());

	protected MigPanel header;

	protected ResultPopup popup;

	private JPanel cards;
	private JLabel pending;
	private List<String> mapColumns;
	private EyeTable reportedTable;
	private SimpleColorMap colorMap;

	@Override
	public void display() {
		setLayout(new BorderLayout());
		sharedContent.setOpaque(false);
		header = createDefaultToolbar(sharedContent);
		// Buttons first: they dock east, and customizeTreeHeader's controls then dock inside them.
		addButtons(header);
		customizeTreeHeader(header);
		add(header, BorderLayout.NORTH);

		pending = new JLabel();
		pending.setHorizontalAlignment(SwingConstants.CENTER);
		pending.setHorizontalTextPosition(SwingConstants.LEADING);
		pending.setFont(Styles.Fonts.sectionLabel);
		pending.setForeground(Colors.decorative);
		cards = new JPanel(new CardLayout());
		cards.add(new EyePanel(pending), PENDING_CARD);
		add(cards, BorderLayout.CENTER);

		// With results already in, the map shows at once; otherwise the pending card waits for the
		// next refresh.
		if (vodel.getTable() != null) {
			updateMap();
		} else {
			doPending("Waiting for results...", "lib/images/loading.gif");
		}
	}

	/** shows the text and icon in place of the map until the next results arrive */
	public void doPending(String text, String icon) {
		pending.setText(text);
		// A null icon clears any icon shown before.
		pending.setIcon(icon == null ? null : ImageUtil.getIcon(icon));
		((CardLayout) cards.getLayout()).show(cards, PENDING_CARD);
	}

	/** the button that switches the page's tear sheet; the page's tear sheet view is rendered once */
	public Component ensureTearSheetButton() {
		FilterPage page = (FilterPage) Env.getPage();
		return ensureWidget(page.tearSheet);
	}

	/** the average (or shared value) of the field over the node's securities */
	public Object getAggregateValue(AbstractTreeMapNode node, TreeMapField field) {
		// A missing field, such as an absent return column, gives null, which getColoredScore
		// shows as "?".
		if (field == null) {
			return null;
		}
		return treeMap.getModel().getValue(node, field);
	}

	/** the return, as a percent coloured like the rectangles */
	public String getColoredScore(Object score) {
		// Anything that is not a number, or is NaN, shows as "?".
		if (!(score instanceof Number) || Double.isNaN(((Number) score).doubleValue())) {
			return "?";
		}
		// The rectangle colour for the value, darkened so the text stays readable on a light
		// tooltip.
		Color color = (Color) getColorMap().getColor(((Number) score).doubleValue()).getNativeColor();
		return "<font color=" + Colors.getHTML(color.darker()) + ">" + NumberUtil.formatAsPercent(score)
				+ "</font>";
	}

	@Override
	public V getVodel() {
		return vodel;
	}

	public String getMarketCapText() {
		return "Market Cap";
	}

	/**
	 * The field's value for a security: the row may be given as its node, as the map of its values
	 * (the map's value), or as its row id.
	 */
	public Object getValue(Object row, TreeMapField field) {
		if (row == null || field == null) {
			return null;
		}
		// A node reads through the model, and a map by the field's name.
		if (row instanceof AbstractTreeMapNode) {
			return treeMap.getModel().getValue((AbstractTreeMapNode) row, field);
		}
		if (row instanceof Map) {
			return ((Map<?, ?>) row).get(field.getName());
		}
		// Otherwise the row is a row id, searched for row by row; the first match wins, and no
		// match gives null.
		EyeTable table = vodel.getTable();
		int idCol = table.findColumn(TickerService.ROW_ID);
		int col = table.findColumn(field.getName());
		for (int i = 0; i < table.getRowCount(); i++) {
			if (row.equals(table.getValueAt(i, idCol))) {
				return table.getValueAt(i, col);
			}
		}
		return null;
	}

	/** opens the stock pick page of the selected security, traded like the page */
	public void gotoPick() {
		FilterPage page = (FilterPage) Env.getPage();
		StockPickPage pick = page.prepareForStockPick();
		pick.setTicker(vodel.getSelectedTickerId());
		page.crumbs.goForwardTo(pick);
	}

	/** whether the rows carry a return to score them by */
	public boolean isScoreAvailable() {
		return score != null;
	}

	@Override
	public void onRefresh(VodelRefreshEvent event) {
		// Only data refreshes rebuild the map; other property changes are ignored.
		if (VodelRefreshEvent.DATA.equals(event.propName)) {
			updateMap();
		}
	}

	/** greys the map while its results no longer match the page */
	public void setOutOfDate(boolean outOfDate) {
		if (treeMap != null) {
			// A disabled treemap also ignores clicks, since the click handler checks isEnabled.
			treeMap.setEnabled(!outOfDate);
		}
		// A null border takes the alert frame off again.
		setBorder(outOfDate ? BorderFactory.createLineBorder(Colors.alertBorder, 2) : null);
		repaint();
	}

	/** shows the loading image until new results arrive */
	public void switchToLoading() {
		doPending("Loading...", "lib/images/loading.gif");
	}

	// ---------------------------------------------------------------- the text about securities

	/**
	 * Tells about a rectangle: for a group, its average return and how many securities it holds;
	 * for a security, what createInfoTable(row, s) tells.
	 */
	public void createInfoTable(AbstractTreeMapNode node, boolean isBigRectangle, StringBuilder s) {
		if (isBigRectangle) {
			s.append("average return is ").append(getColoredScore(getAggregateValue(node, score)));
			s.append("<br>size is ").append(count(node));
		} else {
			// The cast picks the single-security overload; without it this method would call
			// itself.
			createInfoTable((Object) node, s);
		}
	}

	/** tells about one security: its return, its plotted values and its stops */
	public void createInfoTable(Object rowId, StringBuilder s) {
		if (isScoreAvailable()) {
			s.append("<br/>return is <b>").append(getColoredScore(getValue(rowId, score))).append("</b>");
		}
		emitPlotTable(rowId, s);
		emitStops(rowId, s);
	}

	/** the header of a column in a table row */
	public String emitHtmlLabel(String header) {
		return TermVodel.getLabel(header);
	}

	/** the header of a column, in full */
	public String emitLongHtmlLabel(String header) {
		return TermVodel.getLabel(header);
	}

	/** a table of the security's plotted values, one per row */
	public void emitPlotTable(Object rowId, StringBuilder s) {
		// With no plotted formulas nothing is written, not even an empty table.
		if (plotFields.isEmpty()) {
			return;
		}
		s.append("<table cellspacing=0 cellpadding=4 border=0 width='100%'>");
		// Stripes alternate starting with white: with three fields, white, #eef2f7, white.
		boolean white = true;
		for (TreeMapField field : plotFields) {
			emitRow(field.getName(), emitHtmlLabel(field.getName()), s, white, getValue(rowId, field));
			white = !white;
		}
		s.append("</table>");
	}

	/**
	 * A row of an html table: the label, then one cell per value. A value that is already a cell
	 * (starts with "&lt;td") goes in as it is, null values are left out; a null stripe leaves the
	 * row uncoloured.
	 */
	public void emitRow(String field, String label, StringBuilder s, Boolean white, Object... values) {
		s.append("<tr");
		// A null stripe writes no bgcolor at all.
		if (white != null) {
			s.append(" bgcolor=").append(white ? "#ffffff" : "#eef2f7");
		}
		s.append("><td align=left>").append(label == null ? "" : label).append("</td>");
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			// A ready-made cell goes in unwrapped, so callers can set its own alignment and
			// attributes.
			if (value instanceof String && ((String) value).startsWith("<td")) {
				s.append(value);
			} else if (value instanceof String) {
				s.append("<td align=right>").append(value).append("</td>");
			} else {
				s.append("<td align=right>").append(ObjectUtil.format(value)).append("</td>");
			}
		}
		s.append("</tr>");
	}

	/** the levels at which the page's stop rules sell the security */
	public void emitStops(Object rowId, StringBuilder s) {
		for (String column : STOP_COLUMNS) {
			// When the map has no such column, the field is null, getValue gives null and that
			// stop is left out.
			Object stop = getValue(rowId, treeMap.getModel().getField(column));
			if (stop != null) {
				s.append("<br/>").append(TermVodel.getLabel(column)).append(": <b>").append(ObjectUtil.format(stop))
						.append("</b>");
			}
		}
	}

	/** how many securities the rectangle holds */
	protected int count(AbstractTreeMapNode node) {
		// A leaf is one security; a group sums its children, so industries of 3 and 4 make a
		// sector of 7.
		if (node.isLeaf()) {
			return 1;
		}
		int count = 0;
		for (AbstractTreeMapNode child : node.getChildren()) {
			count += count(child);
		}
		return count;
	}

	// ---------------------------------------------------------------- hooks

	/** the popup shown for a clicked security */
	protected abstract ResultPopup createPopup();

	/** subclasses add their own controls to the header */
	protected void customizeTreeHeader(MigPanel header) {
	}

	/** asks the page for new results, after a setting the server computes has changed */
	protected void ensureUpdate() {
		S.root.updatePage(false);
	}

	/** told once for each new result table of the page's main map */
	protected void reportStatistics() {
		// Only an empty table is reported; any other count says nothing.
		if (vodel.getTable().getRowCount() == 0) {
			eye.swing.SwingRenderingService.get().report("<HTML>No securities to show");
		}
	}

	/** sorts the table's fields into the lists of plotted and detail values */
	protected void setupFields() {
		TreeMapModel model = treeMap.getModel();
		// Emptied first because this runs on every update; otherwise the fields would pile up.
		allDataFields.clear();
		plotFields.clear();
		detailFields.clear();
		for (TreeMapField field : model.getFields()) {
			allDataFields.add(field);
			String name = field.getName();
			// Standard columns stay in allDataFields but are neither plotted nor detail values.
			if (STANDARD_COLUMNS.contains(name)) {
				continue;
			}
			if (TermInfo.isDetail(name)) {
				detailFields.add(field);
			} else {
				plotFields.add(field);
			}
		}
		// Null when the table has no return column; isScoreAvailable then turns false and no
		// return is shown.
		score = model.getField(vodel.returnCol);
		marketCap = model.getField("MarketCap");
		description = model.getField("description");
	}

	/** puts the shared content back in this view's header, after another view borrowed it */
	protected void stealWidgets() {
		// Re-added only when another view holds it; index 0 keeps it at the left, ahead of the
		// docked controls.
		if (sharedContent.getParent() != header) {
			header.add(sharedContent, new CC().alignX("left").growX(), 0);
			header.revalidate();
		}
	}

	// ---------------------------------------------------------------- private

	private void addButtons(MigPanel header) {
		// Sizing needs no update from the server; grouping does, so the server recomputes the map.
		MapButton size = new MapButton(vodel.sizeCol, "Size by", false);
		size.addOption(EyeConstants.CUSTOM_SIZE_EQUALS, "equal size");
		size.addOption("MarketCap", "market cap");
		MapButton group = new MapButton(vodel.sortBy, "Group by", true);
		// UNUSED is the default grouping, labelled as sector and industry.
		group.addOption(EyeConstants.UNUSED, "sector and industry");
		// Each east-docked component sits left of those docked before it, so the row reads right
		// to left: group, size, the label, the bad return, the great return.
		header.add(group, new CC().dockEast().gapAfter("10"));
		header.add(size, new CC().dockEast().gapAfter("10"));
		JLabel thresholds = new JLabel("Red below, green above");
		thresholds.setFont(Styles.Fonts.tiny);
		header.add(thresholds, new CC().dockEast());
		header.add(renderChild(vodel.badReturn), new CC().dockEast());
		header.add(renderChild(vodel.greatReturn), new CC().dockEast());
	}

	/** applies the map's settings (groups, size, colours, labels) to the treemap */
	private void applySettings() {
		TreeMapModel model = treeMap.getModel();
		TreeMapSettings settings = model.getSettings();
		List<TreeMapField> groups = new ArrayList<TreeMapField>();
		int[] sortBy = vodel.getSortByIndexes();
		if (sortBy != null) {
			for (int col : sortBy) {
				// Negative indexes, for sort columns not in the table, are skipped.
				if (col >= 0) {
					groups.add(model.getFields().get(col));
				}
			}
		}
		settings.setGroupByFields(groups.toArray(new TreeMapField[groups.size()]));
		String sizeBy = vodel.sizeCol.getValue();
		// Equal size, or no choice, leaves the treemap without a size field.
		settings.setSizeField(sizeBy == null || EyeConstants.CUSTOM_SIZE_EQUALS.equals(sizeBy) ? null : model
				.getField(sizeBy));
		// Dropped so getColorMap builds a new one from the current bad and great returns.
		colorMap = null;
		settings.setColorField(score);
		settings.setColorMap(getColorMap());
		settings.setLabelField(model.getField(vodel.nameCol));
	}

	/** red at the bad return, grey between, green at the great return */
	private SimpleColorMap getColorMap() {
		if (colorMap == null) {
			Double bad = vodel.badReturn.getValue();
			Double great = vodel.greatReturn.getValue();
			FixedPalette<SwingColor> colors = new FixedPalette<SwingColor>(new SwingColor(new Color(0xC8, 0x1E, 0x1E)),
					new SwingColor(new Color(0x6E, 0x6E, 0x6E)), new SwingColor(new Color(0x1E, 0xA0, 0x32)));
			// Unset thresholds default to -10 and 10; values run from red at the bad return
			// through grey to green at the great one.
			colorMap = new SimpleColorMap(SwingFactory.getInstance(), new OpenInterval(bad == null ? -10 : bad,
					great == null ? 10 : great), new InterpolatedPalette<SwingColor>(SwingFactory.getInstance(), colors));
		}
		return colorMap;
	}

	private ResultPopup ensurePopup() {
		// Made on the first click and then shared by every later click.
		if (popup == null) {
			popup = createPopup();
		}
		return popup;
	}

	/**
	 * A new treemap for the current columns; the treemap reads the columns of its table when it is
	 * made.
	 */
	private void replaceTreeMap() {
		// The old treemap leaves the cards before the new one is added under the same card name.
		if (treeMap != null) {
			cards.remove(treeMap);
		}
		treeMap = new TreeMap(vodel.getSource()) {
			@Override
			public String getToolTipText(MouseEvent e) {
				AbstractTreeMapNode node = getNodeAt(e.getX(), e.getY());
				if (node == null) {
					return null;
				}
				// The tooltip width scales with the screen, like the rest of the sizes.
				StringBuilder s = new StringBuilder("<HTML><body width=" + eye.swing.Sizes.scale(350) + "px>");
				if (node.isLeaf()) {
					Object name = getValue(node, getModel().getField(vodel.nameCol));
					s.append("<h3>").append(name == null ? "" : name).append("</h3>");
				}
				createInfoTable(node, !node.isLeaf(), s);
				return s.toString();
			}
		};
		// A non-null tooltip registers the map with Swing's tooltip manager; without it the
		// override above is never asked.
		treeMap.setToolTipText("");
		treeMap.setFont(Styles.Fonts.tiny);
		treeMap.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AbstractTreeMapNode node = treeMap.getNodeAt(e.getX(), e.getY());
				// Groups, and a greyed out-of-date map, ignore clicks.
				if (node == null || !node.isLeaf() || !treeMap.isEnabled()) {
					return;
				}
				// Selected before the popup opens, because the popup reads the selected row.
				select(node);
				ResultPopup shown = ensurePopup();
				// Swing reports the first click of a double click with a count of 1, so the popup
				// shows then; the second click may hide it and open the pick.
				if (e.getClickCount() >= 2) {
					if (shown.run()) {
						shown.hide();
						gotoPick();
					}
				} else {
					shown.show(treeMap, e.getX(), e.getY());
				}
			}
		});
		cards.add(treeMap, MAP_CARD);
	}

	/** makes the security of the node the map's value */
	private void select(AbstractTreeMapNode node) {
		vodel.setValue(vodel.getTable().getRowAsMap(node.getRow()), false);
	}

	/**
	 * Shows the map's current table: a treemap made again when the columns changed, the fields
	 * sorted out, the settings applied and, for the page's main map, the statistics of a new table
	 * told.
	 */
	private void updateMap() {
		// A view that was closed or never got its vodel does nothing.
		if (vodel == null || !vodel.isLive()) {
			return;
		}
		EyeTable table = vodel.getTable();
		if (table == null) {
			return;
		}
		List<String> columns = new ArrayList<String>(table.getColumnNames());
		// The treemap is made again only when the column names or their order change; otherwise
		// the current one is reused.
		if (treeMap == null || !columns.equals(mapColumns)) {
			mapColumns = columns;
			replaceTreeMap();
		}
		vodel.getSource().updateSort();
		setupFields();
		applySettings();
		// The map takes the shared header content back from any other view holding it.
		stealWidgets();
		((CardLayout) cards.getLayout()).show(cards, MAP_CARD);
		revalidate();
		repaint();
		// Compared by identity, so statistics are told once per table object, not on every refresh
		// of it.
		if (vodel.isPrimary() && table != reportedTable) {
			reportedTable = table;
			new LazyAction() {
				@Override
				public void run() {
					// By the time this runs the view may be closed or without a table.
					if (vodel != null && vodel.isLive() && vodel.getTable() != null) {
						reportStatistics();
					}
				}
			};
		}
	}

	/** chooses the field the map is sized or grouped by, among the numeric fields */
	private final class MapButton extends PickButton {

		/** whether the server must compute the map again after a change */
		private final boolean needsUpdate;

		MapButton(eye.vodel.common.TextBoxVodel setting, String title, boolean needsUpdate) {
			super(setting, TickerMapView.this, title);
			this.needsUpdate = needsUpdate;
		}

		void addOption(String option, String label) {
			buttonOptions.add(option);
			addOptionLabel(option, label);
			updateLabel();
		}

		@Override
		public boolean run(String option) {
			vodel.setValue(option, true);
			// Grouping waits for the server; sizing is applied to the current treemap at once.
			if (needsUpdate) {
				ensureUpdate();
			} else {
				applySettings();
			}
			return true;
		}

		@Override
		protected void onAction(FilterPage page) {
			new PickDialog().display();
		}

		/** the chosen option, else the first, which is what the map uses by default */
		@Override
		protected void updateLabel() {
			String value = vodel.getValue();
			// With nothing chosen the first option shows, which is the map's default.
			if (value == null && !buttonOptions.isEmpty()) {
				value = buttonOptions.get(0);
			}
			setText("<HTML>" + (value == null ? "" : getOptionLabel(value)));
		}
	}

}
