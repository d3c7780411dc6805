/*
 * Shows a reference as a button labelled with the record, above a scrollable description of the
 * referenced value. Clicking opens a load dialog for the record type when the view is editable,
 * and fires a change event when it is read-only. In the dialog, a new node runs createNew and any
 * other node updates the vodel from itself. Change and refresh events redraw the button text and
 * the description through onRefresh.
 */
package eye.swing.strack;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.RefVodel;
import eye.swing.AbstractView;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeSwingUtil;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Embeds a button that loads a record through a filtered load dialog,
 * with a description of the current value below it.
 * 
 */
public class RefView
	extends AbstractView<RefVodel>
	implements ValueChangeEvent.ValueChangeHandler, VodelRefreshEvent.VodelRefreshHandler {

	public EyeButton button;
	private JEditorPane description;
	/** this is how we create a new object */
	public Runnable createNew;
	private JScrollPane descriptionWrapper;

	public void activate() {
		if (!vodel.isReadOnly()) {
			
			PageLoadDialog dialog = new RefLoadDialog(vodel.recordType);
			// Without a filter on the vodel, the dialog keeps its own default filter.
			if (getFilter() != null) {
				dialog.filter = getFilter();
			}
			dialog.display();
		}
		else {
			vodel.fireChangeEvent();
		}
	}

	@Override
	public void display() {
		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		String val = vodel.getRecordLabel();

		// Adds the record type's label to the first button text unless labels are hidden;
		// onRefresh replaces this text at the end of display.
		if (vodel.labelPos != FieldVodel.LabelPos.None) {
			val += " " + vodel.recordType.label();
		}

		button = new EyeButton(val) {

			@Override
			public void actionPerformed(ActionEvent e) {
				activate();
			}
		};
		if (vodel.isReadOnly()) {
			button.setForeground(Colors.decorative);
		}
		else {
			button.setForeground(Colors.action);
		}
		button.setFont(Styles.Fonts.sectionInput);
		add(button, new CC().alignX("left").growY(0f));

		description = SwingRenderingService.createInstructionPane(null);
		getDescription().setForeground(Color.decode("#333333"));

		descriptionWrapper = EyeSwingUtil.wrapWithScrollPane(description); 
		add(descriptionWrapper, new CC()
		  .newline().growPrioY(100)
		  .alignX("left").growX().growY());

		// Fills the button text and the description from the current value, so it must run after
		// both components exist.
		onRefresh(null);
	}

	public JEditorPane getDescription() {
		return description;
	}

	public String getFilter() {
		return vodel.filter;
	}
	

	public void hideDescription() {
		remove(descriptionWrapper);
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {

		EyeRef ref = vodel.getValue();
		String desc;
		// A missing or empty reference shows the default content on the button and the
		// instructions below it.
		if (ref == null || ref.isEmpty()) {
			button.setText(vodel.getDefaultContent());
			desc = vodel.getInstructions();
		}
		else {
			desc = ref.getPrettyDescription();
			button.setText(vodel.getRecordLabel());
		}

		// Text that does not already start with the HTML tag gets it prepended; a null description
		// stays null.
		if (desc != null && !desc.startsWith("<HTML>")) {
			desc = "<HTML>" + desc;
		}

		refreshDescription(desc);

		getDescription().setFont(Styles.Fonts.instructions);
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		onRefresh(null);
	}

	public void setFilter(String f) {
		vodel.filter = f;
	}

	
	protected void customizeButtonPanel(ButtonPanel bp, final RefLoadDialog sd) {
		// derived class can down cast to sd, and call setFilters (etc)
		if (!vodel.supressClear) {
			EyeButton b = new EyeButton("Clear") {

				@Override
				public void actionPerformed(ActionEvent e) {
					vodel.clear(true);
					sd.cleanup();

				}
			};
			b.asRaised();
			bp.add(b, 0); // at left
		}

	}
	

	protected void refreshDescription(String desc) {
		getDescription().setText(desc);
	}
	
	
	/** a new node means CreateNew */
	public final class RefLoadDialog
		extends PageLoadDialog {

		public RefLoadDialog(EyeType forType) {
			super(forType);
		}

		@Override
		public ButtonPanel createButtonPanel() {
			ButtonPanel bp = super.createButtonPanel();
			customizeButtonPanel(bp, this);
			return bp;
		}

		@Override
		protected boolean onLoad(LoadTreeVodel.LoadNode note) {
			// A new node needs createNew to be set beforehand; any other node writes itself into
			// the vodel.
			if (note.isNew()) {
				createNew.run();
			}
			else {
				note.update(vodel);
			}
			
			return true;
		}
	}
}
