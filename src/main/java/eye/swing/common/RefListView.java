/*
 * Shows a list of references as a grid of link buttons beside one main button that opens a
 * RefListDialog on the same vodel. display builds the main button and fills the grid. Each vodel
 * change rebuilds the whole grid through updateValues. Clicking an item button moves the root view
 * forward to that reference. Subclasses can change each item's label and tooltip, and the main
 * button's leading text, through the protected emit methods.
 */
package eye.swing.common;

import eye.page.stock.EyeRef;
import eye.page.stock.RefListVodel;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.stock.HasAccountView;
import eye.util.swing.ImageUtil;
import eye.vodel.event.ValueChangeEvent;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class RefListView extends AbstractView<RefListVodel> implements  ValueChangeEvent.ValueChangeHandler {

	public  EyeButton button;
	public boolean horizontal;
	protected int numColumns =3;


	@Override
	public void display() {
		setLayout(new MigLayout(new LC().gridGapX("10px:20px:30px")));
		 button = new EyeButton() {
			@Override
			 public void actionPerformed(ActionEvent e) {
				 new RefListDialog(RefListView.this.vodel, "Done").display();	
				 
			 }
		};

		button.setButtonStyle(3);
		button.setFont(Styles.Fonts.sectionInput);
		// Runs after button exists, because updateValues puts it first in the grid; the tooltip
		// and icon are set afterwards.
		updateValues();
		button.setToolTipText(vodel.getToolTip());
		
		button.setIcon(ImageUtil.getScaledIcon("Button-Add-icon", 20, 20));
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		updateValues();
	}
	
	public void updateValues() {
		// Clears everything and re-adds the main button spanning all rows, so display must have
		// run before any call here.
		removeAll();
		add(button, new CC().spanY());
		if(vodel.getValue().size()!=0) {
			button.setText(emitBeginText());
		} else {
			button.setText(((RefListVodel)vodel).emptyText);
			
		}
		// n counts items in the current row starting from -1. With numColumns 3, each row takes
		// the items at n 0, 1 and 2, and the item that reaches 3 starts a new row. Rows 0 to 12
		// hold 39 items, item 40 opens row 13, and item 41 is replaced by the trailing "...".
		int n=-1;
		int row=0;
		for(final EyeRef ref: vodel.getValue()) {
			if(row>12) {
				add(new JLabel("..."), new CC().newline());
				return;
			}

			EyeButton item = (EyeButton) add(new EyeButton(emitLabel(ref)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					((HasAccountView) S.root).goForward(ref);			
				}
			});
			item.setToolTipText(emitTooltip(ref));
			item.setButtonStyle(3);
			item.setBorder(new EmptyBorder(0, 1,1,1));
			item.setForeground(button.getForeground());
			n++;
			if(n==numColumns) {
				n=0;
				row++;
				add(item, new CC().newline());
			} else {
				add(item);
			}
		}
	}

	protected String emitTooltip(final EyeRef ref) {
		return "<HTML> <div width='"+Sizes.scale(300)+"px'>"+ref.recordDescription;
	}

	protected String emitLabel(final EyeRef ref) {
		return ref.recordLabel;
	}

	/** text before first name */
	protected String emitBeginText() {
		return "";
	}

}
