/*
 * Builds a header with a period selector, a day filter and a reload button, then splits the
 * model's date range into time slices for subclasses to chart. update clears the panel and
 * rebuilds the chart panel, header and slices from scratch. Each combo selection stores its choice
 * in period or slice and then calls update again. setupTime creates a filtered TimeTableModel over
 * the view's source table and fills slices with the start of each period, picking the period from
 * the date spread when zooming is selected. Subclasses can add period types through
 * doCreateTimeSlices.
 */
package eye.swing.common.graph;

import com.jidesoft.utils.ColorUtils;

import eye.client.yaml.TimeTableModel;
import eye.swing.EyeButton;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JToolTip;

import net.miginfocom.layout.CC;

public abstract class TimePeriodSlave extends TimeChartSlave  {	
	// display options
	final static String periodDefault = "zooming  ";
	/**
	 * These labels serve both as combo items and as switch case values, so the trailing spaces
	 * must match exactly.
	 */
	final static String periodMonthly = "monthly  ";
	final static String periodYearly = "yearly  ";
	final static String periodQuarterly = "quarterly  ";
	final static String periodWeekly = "weekly  ";
	final static String periodDaily = "daily  ";
	
	final static String sliceAll = "show all days";
	final static String sliceDown = "bearish days";
	final static String sliceUp = "bullish days";
	final static String sliceRandom = "random days";
	
	/**
	 * Holds the current filter choice across update, which recreates the combos and reselects it.
	 */
	protected String slice = sliceAll;
	
	String period = periodDefault;
	protected TimeTableModel slaveTime;
	protected ArrayList<Date> slices;
	
	protected Format sliceFormat;
	protected JComboBox displayOptions;
	public MigPanel header;
	public EyeBorderPanel chartPanel;
	

	protected TimePeriodSlave(TimeChartView view, String name, String tag) {
		super(view, name, tag);
	}
	
	 protected void addPeriodSelected() {
		displayOptions = new JComboBox() {
			
			@Override
			public JToolTip createToolTip() {
				 JMultiLineToolTip toolTip = new JMultiLineToolTip();
	             toolTip.setBackground(ColorUtils.getDerivedColor(getForeground(), 0.95f));
	             return toolTip;
			}
		};

		displayOptions.setToolTipText(
				   "<HTML><h4>Define Time Period" 
				+tool(periodDefault) + "Time Period is auto-selected based on graph zoom"
				+ tool(periodYearly) + "Show Yearly Bars"
				+ tool(periodMonthly) + "Show Monthly Bars"
				+ tool(periodQuarterly) + " Show Quarterly Bars"
				+ tool(periodWeekly) + "Show weekly bars"
				+ tool(periodDaily) + "Show Daily Bars"
				+ "");

		
	
		// The selection is set on the model before the listener is added, so rebuilding the header
		// does not fire update again.
		DefaultComboBoxModel dim = new DefaultComboBoxModel();
		fillInTimeOptions(dim);
		if (period != null) {
			dim.setSelectedItem(period);
		}
		displayOptions.setModel(dim);
		CC cc = new CC().dockWest().gapBefore("10px").gapTop("10px").gapBottom("10px");
		header.add(displayOptions, cc);

		displayOptions.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					period = (String) e.getItem();
					update();
				}
			}
		});
	}
	 
	protected void addTimeSelector() {

		displayOptions = new JComboBox() {
			
			@Override
			public JToolTip createToolTip() {
				 JMultiLineToolTip toolTip = new JMultiLineToolTip();
	             toolTip.setBackground(ColorUtils.getDerivedColor(getForeground(), 0.95f));
	             return toolTip;
			}
		};

		displayOptions.setToolTipText(
				"<HTML><h4>Filter which results are used to compute the return. </h4>"
				+" A 50% return means the stock went down 50% during the included days"
				+ tool(sliceAll) + "All results are included"
				+ tool(sliceDown) + "Include all days where benchmark went down"
				+ tool(sliceUp) + "Include all days where benchmark went up"
				+ tool(sliceRandom) + "Include 1 out of 3 trading days. Useful for validating strategies"
				+ "");
		DefaultComboBoxModel dim = new DefaultComboBoxModel();
		dim.addElement(sliceAll);
		dim.addElement(sliceDown);
		dim.addElement(sliceUp);
		dim.addElement(sliceRandom);

		displayOptions.setModel(dim);
		CC cc = new CC().dockWest().gapBefore("10px").gapTop("10px").gapBottom("10px");
		header.add(displayOptions, cc);
		// The old choice is reselected after setModel but before addItemListener, so restoring it
		// does not trigger another update.
		if (slice != null) {
			dim.setSelectedItem(slice);
		}
		displayOptions.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String s = (String) e.getItem();
					
					slice = s;
					update();
				}
			}
		});
	}
	
	

	/**
	 * An explicit period is returned unchanged. For zooming, the spread in milliseconds picks the
	 * period: over three 365-day years gives yearly, over one year quarterly, over 93 days
	 * monthly, and over 31 days weekly. Under one day throws IllegalStateException, and anything
	 * else is daily. Example: 200 days is 17,280,000,000 ms, which is above 93 days but not a
	 * year, so the result is monthly.
	 */
	protected String calcPeriod(long spread) {
		String periodType = this.period;

		if (!period.equals(periodDefault)) {
			return period;
		}

		if (spread > 3 * 365 * 86400000L) {
			periodType = periodYearly;
		} else if (spread > 365 * 86400000L) {
			periodType = periodQuarterly;
		} else if (spread > 93 * 86400000L) {
			periodType = periodMonthly;
		} else if (spread > 31 * 86400000L) {
			periodType = periodWeekly;
		} else if (spread < 86400000L) {
			throw new IllegalStateException("How did " + spread
					+ "get so small");
		} else {
			periodType = periodDaily;
		}
		return periodType;
	}

	/**
	 * The default return of a column is its last value; subclasses may override this.
	 */
	protected double calculateReturn(TimeTableModel m, int id) {
		return m.getLastValue(id);
	}

	protected void createHeader() {
		sharedWrapper = new EyePanel(view.shared);
		// sharedWrapper holds the view's shared component and is placed in the default toolbar.
		header = TickerMapView.createDefaultToolbar(sharedWrapper);		
		add(header, BorderLayout.NORTH);
		addPeriodSelected();
		addTimeSelector();
		EyeButton reload = new EyeButton("reload") {
			public void actionPerformed(ActionEvent e) {
				TimePeriodSlave.this.update();
			}
		};
		header.add(reload, new CC().dockEast());
	}

	/**
	 * Hook for period types outside the built-in five. Return true once the slices are filled, and
	 * setupTime ends early.
	 */
	protected boolean doCreateTimeSlices(String periodType) {
		return false;
	}

	protected void fillInTimeOptions(DefaultComboBoxModel dim) {
		dim.addElement(periodDefault);
		dim.addElement(periodYearly);
		dim.addElement(periodQuarterly);
		dim.addElement(periodMonthly);
		dim.addElement(periodWeekly);
		dim.addElement(periodDaily);
	}
	
	protected TimeTableModel.RowFilter getFilter(String to) {
		TimeTableModel.RowFilter filter;
		// Matches on the exact slice label. All days uses no filter, bearish and bullish days
		// filter on the benchmark moving down or up, and random days uses the random filter.
		switch (to) {
		case sliceAll:
			filter = null;
			break;
		case sliceDown:
			filter = slaveTime.new BenchmarkFilter(false, "SPY", "S&P 500");
			break;
		case sliceUp:
			filter = slaveTime.new BenchmarkFilter(true, "SPY", "S&P 500");
			break;
		case sliceRandom:
			filter = slaveTime.new RandomFilter();
			break;
		default:
			throw ExceptionUtil.throwUnsupported(sliceAll);
		}
		return filter;
	}

	protected void setupTime() {
		// slaveTime is rebuilt first so that it reflects the current slice filter.
		createSlaveTime();
		long spread = model.getLastDate() - model.getFirstDate();
		Date endDate = new Date(model.getLastDate());
		Date startDate = new Date(model.getFirstDate());
		slices = new ArrayList<Date>();

		Date cursor = startDate;
		String periodType = calcPeriod(spread);
		
		// The loop below stops before endDate, so short ranges get one extra day. Daily data
		// spanning day 1 to day 10 ends at day 11 and yields ten slices, the last day included.
		if (spread < 31 * 86400000L) {
			endDate = DateUtil.addDays(endDate, 1); // extend past the last date
		}

		switch (periodType) {
		case periodWeekly:
			// Weekly slices start from the first day of the week that contains the start date.
			Calendar cal = Calendar.getInstance();
			cal.setTime(cursor);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.getInstance()
					.getFirstDayOfWeek());
			assert !cal.before(cursor);
			cursor = cal.getTime();
			sliceFormat = DateUtil.weekInYearFormat;
			break;
		case periodYearly:
			sliceFormat = DateUtil.yearOnlyFormat;
			break;
		case periodQuarterly:
			sliceFormat = DateUtil.monthFormat;
			break;
		case periodMonthly:
			sliceFormat = DateUtil.monthFormat;
			break;
		case periodDaily:
			sliceFormat = DateUtil.displayFormat;
			break;
		default:
			// subclasses may create the slices for other period types themselves
			if (doCreateTimeSlices(periodType)) {
				return;
			}
		}

		// The first slice is always the raw start date. Yearly, quarterly and monthly steps then
		// snap to the 1st, and yearly also to January, so a start on the 15th gives the 15th
		// followed by the 1st of later months. A type not handled here fails at its first step.
		while (cursor.before(endDate)) {
			slices.add(cursor);
			switch (periodType) {
			case periodYearly:
				cursor = DateUtil.addYears(cursor, 1);
				cursor.setDate(1);
				cursor.setMonth(0);
				break;
			case periodQuarterly:
				cursor = DateUtil.addMonths(cursor, 3);
				cursor.setDate(1);
				break;
			case periodMonthly:
				cursor = DateUtil.addMonths(cursor, 1);
				cursor.setDate(1);
				break;
			case periodWeekly:
				cursor = DateUtil.addDays(cursor, 7);
				break;
			case periodDaily:
				cursor = DateUtil.addDays(cursor, 1);
				break;
			default:
				throw ExceptionUtil.throwUnsupported(periodType);
			}
		}
	}

	@Override
	protected void update() {
		// Rebuilds everything in order: the chart panel, a fresh header with new combos, then the
		// slices.
		removeAll();
		chartPanel = new EyeBorderPanel();
		add(chartPanel, BorderLayout.CENTER);
		createHeader();
		setupTime();
	}

	private void createSlaveTime() {
		slaveTime = new TimeTableModel();
		// Shares the source table data with the view and applies the filter for the current slice;
		// all days gives a null filter.
		slaveTime.setTableData(this.view.vodel.getSource().getTable());
		slaveTime.setFilter(getFilter(slice));
	}

	private String tool(String s) {
		// Formats the bold heading for each option in the combo tooltips.
		return "<br><br><b>" + s + "</b><br>";
	}

}
