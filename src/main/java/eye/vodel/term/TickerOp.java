/*
 * Implements the "ticker is" classification: a boolean test over a string symbol argument whose
 * suggestions, lookups and parsing all go through TickerService. get and parse both turn each
 * ticker into a ClassifyCode through tickerToNamedObject. The code is labelled with the symbol,
 * described by the company and named by the ticker id. Its edit text is the label, so the symbol
 * is what the user edits.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.service.stock.TickerService;
import eye.util.NamedList;
import eye.util.UserException;

import java.util.List;

public class TickerOp extends ClassifyOp {
	public TickerOp() {
		// Registers under id "ticker-is" with label "ticker is one of", then replaces the
		// signature with "ticker is".
		this("ticker-is", OpType.boolOp, OpType.stringOp, "symbol",
				"ticker is one of");
		setSignature("ticker is");
	}

	public TickerOp(String id, OpType boolOp, OpType stringOp,
			String argName, String label) {
		super(id, boolOp, stringOp, argName, label);
	}

	@Override
	public void addSuggestions(@SuppressWarnings("rawtypes") List list,
			String text) {
		// At most 20 prefix matches are added per call.
		TickerService.get().fillPrefixKeys(text, list, 20);
	}

	@Override
	public ClassifyCode get(Object code) {
		// An unknown symbol raises a UserException instead of returning null.
		TickerService.Ticker ticker = TickerService.get().getTickerByName((String) code);
		if (ticker == null) {
			throw new UserException(code + " is an unknown ticker.", true);
		}
		return tickerToNamedObject(ticker);
	}

	@Override
	public String getSep() {
		return "is";
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ClassifyCode> parse(String text) {
		List<TickerService.Ticker> tickerz = TickerService.get().parse(text);
		List<ClassifyCode> namedObjects = new NamedList<ClassifyCode>(
				new ClassifyCode[] {});
		for (TickerService.Ticker ticker : tickerz) {
			namedObjects.add(tickerToNamedObject(ticker));
		}
		return namedObjects;
	}

	protected ClassifyCode tickerToNamedObject(TickerService.Ticker ticker) {
		// The edit text is the label, which is the ticker symbol.
		ClassifyCode nco = new ClassifyCode() {
			@Override
			public String getTextToEdit() {
				return getLabel();
			}
		};
		nco.setLabel(ticker.getSymbol());
		String desc = ticker.getCompany();
		nco.setDescription(desc);
		nco.setName(ticker.getId());
		return nco;
	}
}
