/*
 * Renders tool tree nodes as styled labels, with an icon chosen by node style and a gradient
 * background that marks how often the property under a node is used. customizeStyledLabel picks
 * the icon and the paint for each cell, getColor supplies the final non-selection text colour, and
 * paint fills the label with the chosen gradient before the normal drawing. The paint field is
 * state shared between these calls, reset to the default on every cell.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.swing.StyledLabel;

import eye.page.stock.ToolTreeVodel;
import eye.swing.Colors;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;

public class ToolTreeCellRenderer extends ControlTreeCellRenderer {
	private final ImageIcon propertyIcon; 
	private final ImageIcon opIcon; 
	private final ImageIcon formulaIcon;
	private final GradientPaint defaultPaint = Colors.getTermPaint(Color.decode("#fcfcfc"));
	private final GradientPaint frequent = Colors.getTermPaint(Color.decode("#eeeeee"));
	private final GradientPaint irregularPaint = Colors.getTermPaint(Color.decode("#e5dada"));
	private final GradientPaint rarePaint = Colors.getTermPaint(Color.decode("#efd7d7"));

	public ToolTreeCellRenderer() {
		opIcon = ImageUtil.getScaledIcon("lib/images/op.png", 16, 16);
		propertyIcon = ImageUtil.getScaledIcon("lib/images/prop.png", 16, 16);
		formulaIcon = ImageUtil.getScaledIcon("macro", 16, 16);
        // Null background colours leave the cell background to the gradient drawn in paint.
        setBackgroundSelectionColor(null);
        setBackgroundNonSelectionColor(null);
	}

	/**
	 * Gradient for the cell being rendered; set in customizeStyledLabel and checkFrequency, read
	 * by paint.
	 */
	private GradientPaint paint;
	
	@Override
	public void customizeStyledLabel(StyledLabel styledlabel, ControlNode cn, boolean isSelected) { 

        styledlabel.setText(cn.getName());
        styledlabel.setOpaque(false);
        paint = defaultPaint;
        switch (cn.style) {
        case institutionalProperty:
        	setIcon(propertyIcon);
			setTextNonSelectionColor(Colors.institutionalPropRef);
			setTextSelectionColor(Colors.institutionalPropRef);
			checkFrequency(cn, styledlabel);
			break;
        // property falls through to propertyRoot, so both check frequency but only property gets
        // the icon; op and institutionalOp likewise fall into opRoot.
        case property:
        	setIcon(propertyIcon);
        case propertyRoot:
        	checkFrequency(cn, styledlabel);
			setTextNonSelectionColor(Colors.editorPropRef);
			setTextSelectionColor(Colors.editorPropRef);
			break;
        case institutionalOp:
		case op:
        	setIcon(opIcon);
        case opRoot:
			setTextNonSelectionColor(Colors.op);
			break;
		case macro:
			setIcon(formulaIcon);
			break;
		default:
		}
		// Whatever colour the switch set, the non-selection colour ends as getColor's value and
		// the selection colour as the hyperlink colour.
		setTextNonSelectionColor(getColor(cn));
		setTextSelectionColor(Colors.hyperlink);
		
	} 

	@Override
	public Color getColor(ControlNode cn) {
		switch (cn.style) {
        case institutionalProperty:
			return Colors.institutionalPropRef;
        case property:
			return Colors.editorPropRef;
        case propertyRoot:
			return Colors.treePropCat;
        case institutionalOp:
        	return Colors.institutionalOp;
        case op:
		case opRoot:
			return Colors.op;
		case var:
			return Colors.varHighlight;
		case actionRoot:
			// Action roots use the table header colour when isFirstLevel is set.
			return isFirstLevel ? Colors.tableHeader : Colors.treePropCat;
		default:
			return  Colors.treePropCat;
		}
		
	}


	@Override
	public void paint(Graphics g) {
		if (paint != null) {
			 int   w   =   getWidth();    
			 int   h   =   getHeight();    
			 Graphics2D	 g2   =   (Graphics2D)   g;    
			  g2.setPaint(paint);
			  g2.fillRect(0,   0,   w,   h);
		}
		super.paint(g);
	}
	
	private void checkFrequency(ControlNode cn, StyledLabel sl) {
 	   ControlNode c = cn;
       // the frequency is taken from the first leaf below the node
       while (c.getChildCount()>0) {
       		c = (ControlNode) c.getFirstChild();
       }
       // The cast requires the leaf reached to be a PropNode; a standard or missing frequency
       // keeps the default paint.
       ToolTreeVodel.PropNode pn = (ToolTreeVodel.PropNode) c;
       if (pn.prop.frequency != null) {
			switch (pn.prop.frequency) {
			case standard:
				return;
			case frequent:
				paint = frequent;
				break;
			case irregular:
				paint = irregularPaint;
				break;
			case rare:
				paint = rarePaint;
				break;
			default: 
				throw new IllegalStateException("Missing "+pn.prop.frequency);
			}
		}
	}
}
