/*
 * Option button bound to a TextBoxVodel over a TickerMapView. Its label is refreshed whenever the
 * vodel changes. Each click rebuilds the option list, starting with buttonOptions. For a
 * PickMapView it then adds the single fields, followed by numeric filtered-on and scored-on fields
 * under HTML separator headings. For any other view it adds every numeric data field. The page is
 * then passed to the subclass's onAction. getOptionLabel turns option ids into display text, using
 * explicit labels first and suffix-coloured term labels otherwise.
 */
package eye.swing.pick;

import com.macrofocus.treemap.TreeMapField;

import eye.page.stock.FilterPage;
import eye.swing.Colors;
import eye.swing.Styles;
import eye.swing.common.OptionButton;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public abstract class PickButton extends OptionButton {

	protected final TickerMapView view;

	protected String instructions = "</b> <br> Click to change";

	private final String MARKET_CAP = "market cap";

	public EyePanel wrapper;
	
	/**
	 * Fixed options that lead every popup; setDefaultLabel inserts new ones at the front.
	 */
	protected List<String> buttonOptions = new ArrayList<String>();
	
	/**
	 * Maps option ids to display labels; getOptionLabel checks it before the suffix rules.
	 */
	protected final Map<String, String> labels = new HashMap();

	/**
	 * The icon variant uses the private constructor's setup, then sets the icon and refreshes the
	 * label; it applies no border, style or default option labels.
	 */
	public PickButton(TextBoxVodel vodel, TickerMapView view, ImageIcon icon) {
		this(vodel, view);
		setIcon(icon);
		vodel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent ev) {
				updateLabel();
			}
		});
		updateLabel();
	}

	public PickButton(TextBoxVodel vodel, TickerMapView view,
			String actionText) {
		// The border colour is decoded from the Colors.mapToolbarLabel string.
		this(vodel, view, actionText, Color.decode(Colors.mapToolbarLabel));
	}
	
	/**
	 * Stores the vodel and view, listens for value changes, and styles the button with a partial
	 * border titled topLabel in colour c before the first label update.
	 */
	public PickButton(TextBoxVodel vodel, TickerMapView view,
			String topLabel, Color c) {
		this.vodel = vodel;
		this.view = view;

		assert this.view!= null;
		vodel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent ev) {
				updateLabel();
			}
		});
	
		
		setButtonStyle(3);
		setForeground(Color.black);
		TickerMapView.createPartualBorder(c, this, topLabel);
		createOptionLabels();
		updateLabel();
	}
	
	/** Shared setup for the icon-only button */
	private PickButton(TextBoxVodel vodel, TickerMapView view) {
		this.vodel = vodel;
		this.view = view;

		assert this.view!= null;
		vodel.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

			@Override
			public void onVodelChange(ValueChangeEvent ev) {
				updateLabel();
			}
		});
		updateLabel();
	}

	@Override
	public final void actionPerformed(ActionEvent ev) {
		FilterPage filter = (FilterPage) Env.getPage();
		// Options are copied from buttonOptions on every click, so per-click fields never build up
		// in buttonOptions.
		options = new ArrayList (buttonOptions);
		
		if (view instanceof PickMapView) {
			PickMapView view0 = (PickMapView) view;
			String scored = SEPERATOR + "<HTML>" + 
				Styles.Fonts.s4("Returned on " + view0.formatScoredBy(), Colors.scoredOnColor);
			String filtered = SEPERATOR + "<HTML>"
				+ Styles.Fonts.s4("Bought on " + view0.formatFilteredBy(), Colors.filteredOnColor);

			for (TreeMapField t: view0.singles) {
				options.add(t.getName());
			}	
			// The Bought on and Returned on sections appear only when the map has at least one
			// scored-by field.
			if (view0.scoredBy.size() > 0) {
				boolean hasFields = false;
				
				options.add(filtered);
	
				for (TreeMapField t: view0.filteredBy) {
					if (Number.class.isAssignableFrom(t.getType())) {
						options.add(t.getName());
						hasFields = true;
					}
				}	
				// If no filtered-by field is numeric, the heading is dropped and the method
				// returns before onAction, so the scored-on fields are not offered either.
				if (!hasFields) {
					options.remove(filtered);
					return;
				}
				
				options.add(scored);
				for (TreeMapField t: view0.scoredBy) {
					if (Number.class.isAssignableFrom(t.getType())) {
						options.add(t.getName());
					}
				}	
			}
			

		} else {
			// Views other than PickMapView offer every numeric data field.
			for (Iterator iterator = view.allDataFields.iterator(); iterator.hasNext();) {
				TreeMapField t0 = (TreeMapField) iterator.next();
				if (Number.class.isAssignableFrom(t0.getType())) {
					options.add(t0.getName());
				}
			}
		}

		onAction(filter);

	}

	public void addOptionLabel(String o, String l) {
		labels.put(o, l);
	}
	/**
	 * Only the fixed options are checked, not fields added during a click.
	 */
	public boolean containsColumn(String filterName) {
		return buttonOptions.contains(filterName);
	}
	
	public void createOptionLabels() {
		addOptionLabel("MarketCap", "market cap");
		addOptionLabel("score", "return");
	}

	@Override
	public String getOptionLabel(String object) {
		
		String label = labels.get(object);
		if (label != null) {
			return label;
		}
		// For example, "x-score" becomes the term label in scoredOnColor at font size 3, and
		// "x-filter" uses filteredOnColor; other ids get the plain term label.
		if (object.endsWith("-score")) {
			label =  "<font color=" + Colors.scoredOnColor + " size=3>"
			+ TermVodel.getLabel(object) + "</font>";
		} else if (object.endsWith("-filter")) {
			label = "<font color=" + Colors.filteredOnColor + " size=3>"
					+ TermVodel.getLabel(object) + "</font>";
		} else {
			
			label = TermVodel.getLabel(object);
		}

		return label;
	}

	public void setDefaultLabel(String id, String value) {
		// A duplicate id is ignored; a new one goes first with its label, and the vodel is set to
		// it without firing an event.
		if (!buttonOptions.contains(id)) {
			buttonOptions.add(0, id);
			addOptionLabel(id, value);

			vodel.setValue(id, false);
		}
	}
	
	protected abstract void onAction(FilterPage page);
}
