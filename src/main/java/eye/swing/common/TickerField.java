/*
 * A text field for typing ticker names. Each name is looked up in TickerService and handed to the
 * subclass through addTicker. Names are committed when the field loses focus, on Tab or Enter, on
 * a click outside the field, and on finish. Errors go to the owning dialog when there is one,
 * otherwise to the rendering service. Any plain key press clears the error again.
 */
package eye.swing.common;

import com.jidesoft.swing.LabeledTextField;

import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.util.StringUtil;
import eye.util.swing.KeyStrokeUtil;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public abstract class TickerField extends LabeledTextField implements S.EyeInput {

	public EyeDialog owner;

	public TickerField(EyeDialog owner) {
		this.owner = owner;
		getTextField().addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				update();				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				S.setFocus(TickerField.this);
			}
		});
		setBackground(Color.white);
		getTextField().setFont(Styles.Fonts.input);
		getLabel().setFont(Styles.Fonts.input);
		setFont(Styles.Fonts.input);
		setHintText("<HTML><table><tr><td>GE</td></table>");
		setBorder(new LineBorder( Colors.alertBorder));
		getTextField().addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {}
			
			@Override
			public void keyReleased(KeyEvent e) {			}

			@Override
			public void keyPressed(KeyEvent e) {
				S.docker.hideAlert();
				// Any key without a modifier clears the last report. Tab and Enter also commit the
				// typed names, and the key event is consumed.
				if(!KeyStrokeUtil.hasModifier(e)) {
					report(null);		
					switch(e.getKeyCode()) {
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:
						update();			
						e.consume();
					}
				}
			}
		});

		setColumns(20);

	}

	public abstract void addTicker(TickerService.Ticker ticker);


	@Override
	public boolean finish(boolean ifPossible) {
		// With ifPossible true this reports success even when a name was unknown; otherwise it
		// succeeds only when every name resolved.
		return update() || ifPossible;

	}

	@Override
	public void requestFocus() {
		getTextField().requestFocus();
	}
	
	@Override
	public void cancel() {
		
	}

	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public boolean isFinishing() {
		return false;
	}
	
	@Override
	public void checkLeftClick(MouseEvent e) {
		// Clicks inside the field are ignored. A click outside commits the names, and only a
		// successful commit moves focus to the frame and clears the current editor.
		if(SwingUtilities.isDescendingFrom(e.getComponent(), this)) {
			return;
		}
		if(update()) {
			S.frame.requestFocus();
			S.setEditor(null);
		}
	}
	/**
	 * Splits on commas, spaces and newlines, ignores empty pieces, and stops at the first unknown
	 * name. Tickers found before it have already been added, and the text is kept so it can be
	 * corrected.
	 */
	public boolean  update() {
		String text = getText();
		if(StringUtil.isEmpty(text)) return true;

 		String[] parsed = text.trim().toLowerCase().split("[,\\s]+");
		for (String string : parsed) {
			if(!StringUtil.isEmpty(string)) {
				TickerService.Ticker ticker = TickerService.get().getTickerByName(string);	
				if(ticker==null) {
					report(string +" is not a known ticker");
					return false;
				}
				addTicker(ticker);
			}
		}
		
		setText("");

		return true;
	}
	protected void report(String message) {
		// Without an owner, a null message (the clearing call made on key presses) is dropped;
		// with an owner, null is passed on to the dialog as well.
		if(owner==null) {
			if(message!=null)
				SwingRenderingService.get().report(message);	
		} else {
			owner.report(message);
		}
	}

}
