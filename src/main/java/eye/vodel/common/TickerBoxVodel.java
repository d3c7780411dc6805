/*
 * Text box whose value is a ticker symbol. setValue turns free text into a symbol through
 * TickerService, first by guessing and then by id lookup. formatValue renders that ticker's HTML
 * label, while editing shows the bare symbol.
 */
package eye.vodel.common;

import eye.service.stock.TickerService;
import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

public class TickerBoxVodel extends TextBoxVodel {
/**
 * Format the label as HTML from the ticker's label.
 * 
 */
	@Override
	public String formatValue () {
		// With no value, the fixed text "GE" is shown instead of looking up a ticker.
		if (value == null) return "GE";
		TickerService.Ticker tickerByName = TickerService.get().getTickerByName(getValue());
		return "<HTML>" + tickerByName.getHtmlLabel();
	}
	
	@Override
	public String formatValueForEdit () {
		return getValue();
	}
	
	public TickerService.Ticker getTicker () {
		if (getValue() == null) return null;
		return TickerService.get().getTickerByName(getValue());
		
	}
	
	@Override
	public void setValue(String name, boolean fire) {
		// Blank input clears the value to null. Input that neither lookup recognizes throws
		// UserParseException, and the value is left unchanged.
		if (StringUtil.hasContent(name)) {
			TickerService.Ticker ticker = TickerService.get().guessTicker(name);
			if (ticker == null) {
				ticker = TickerService.get().getTickerById(name);
			}
			if (ticker == null)
				throw new UserParseException("Did not recognize company/ticker '" + name + "'");
			
			name = ticker.getSymbol();
		} else {
			name = null;
		}
		super.setValue(name,fire);
	}
	
	

}
