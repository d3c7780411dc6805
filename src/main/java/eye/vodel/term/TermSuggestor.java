/*
 * Gathers completion candidates for text typed into a term, filling itself in the constructor.
 * Sources are tried in this order: operator suggestions for empty text; formula suggestions for
 * "import" or "$"; the value term's formatter; then operators, variables, booleans and properties
 * fitting the target's type; classifications; and a last-chance parse. Each later step depends on
 * how many entries earlier steps added. Every addition passes through the overridden add, which
 * enforces the max cap.
 */
package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.Colors;
import eye.util.LabeledObject;
import eye.util.charactoristic.Filter;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.userparser.ValueParserService;

import java.awt.Color;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects suggestions for text typed into a term.
 */
public class TermSuggestor extends ArrayList {

	/**
	 * Set only on the non-string path before addSuggestions, where addVarSuggestions uses it to
	 * exclude ancestors of the term being edited.
	 */
	private TermVodel target;

	private int max;

	public TermSuggestor() {
	}

	public TermSuggestor(String text, TermVodel target) {
		this(text, target, TermInfo.MAX_AUTO_SUGGEST);
	}

	@SuppressWarnings("unchecked")
	public TermSuggestor(String text, TermVodel targ, int max) {
		try {
			this.max = max;
			text = text.trim();
			if (text.length() == 0) {
				// Empty text gives value terms nothing. Other terms get every operator fitting
				// their type.
				if (targ instanceof ValueTermVodel) {
					return;
				}
				addOpSuggestions("", targ.op.opType, false);
				return;
			}

			/**
			 * allow title filter: e.g import X y z$
			 */
			if (text.startsWith("import ") || text.equals("import")
					|| text.startsWith("$")) {
				NavService.get().addFormulaSuggestions(this, text);
				return;
			}

			/**
			 * first preference is to check formatter for re-entrant
			 * (codedparser)
			 */
			if (targ instanceof ValueTermVodel) {
				ValueFormatter te = ((ValueTermVodel) targ).codedFormatter;
				if (te != null) {
					te.addSuggestions(this, text);
					// When the formatter yields anything, no other source is consulted.
					if (size() > 0) {
						return;
					}
				}
			}
			// Targets returning strings skip operator, variable and property suggestions, but
			// still reach the classification and parse steps.
			if (targ.op.getReturnType() != OpType.stringOp) {
				OpType type = targ.getOpType();
				target = targ;
				// numeric values started by a number cannot suggest anything
				// more
				if (Character.isDigit(text.charAt(0))) {
					// Text starting with a digit ends here, skipping the classification and parse
					// steps as well.
					return;
				}

				addSuggestions(text, type);
			}

			/**
			 * e.g. pe or smid vodel sugestions
			 */
			if (size() < 5 && StringUtils.isAlpha(text)) {
				addClassify(text);
			}

			if (size() == 0) {
				// The last-chance parse runs only when no other source produced anything.
				Object hm = ValueParserService.get().hailMaryParse(targ, text,
						false);
				if (hm != null) {
					add(hm);
				}
			}
		} catch (Throwable t) {
			// Any failure is logged, and the entries gathered so far remain in the list.
			Log.warning(t);
		}
	}

	public static String getToolTip(Object r) {
		// Props and references get an HTML description, tickers their company name, and "true" or
		// "false" a boolean label. Anything else yields null.
		if (r instanceof Prop) {
			Prop prop = (Prop) r;
			return "<HTML><body width=300px>" + prop.getDescription();
		}
		if (r instanceof EyeRef) {
			return "<HTML><body width=300px>"
					+ ((EyeRef) r).getPrettyDescription();
		}
		if (r instanceof TickerService.Ticker) {
			return ((TickerService.Ticker) r).getCompany();
		}
		if (r.equals("true") || r.equals("false")) {
			return "Boolean: " + r;
		}
		if (r instanceof Operator) {
			Operator.createOpSignature((Operator) r);
		}
		return null;
	}

	static String color(String s, String sub, Color c) {
		// Wraps every occurrence of sub in a FONT tag with the color's HTML value.
		if (s.contains(sub)) {
			return s.replace(sub, "<FONT COLOR=" + Colors.getHTML(c) + ">"
					+ sub + "</FONT>");
		}
		return s;
	}

	@Override
	public boolean add(Object e) {
		// Returns false instead of adding once the size exceeds max, so callers such as
		// addVarSuggestions can stop their loop.
		if (size() > max) {
			return false;
		}
		return super.add(e);
	}

	public final void addOpSuggestions(final String text, OpType opType,
			final boolean isInsitutionalOp) {
		// Takes prefix matches from the subroutine map for the type, up to max, keeping only
		// operators whose institutional flag equals the argument.
		OpService.get().subroutines.getMap(opType).fillPrefixKeys(text, this, max, new Filter<Operator>() {

			@Override
			public boolean include(Operator o) {
				return o.isInstitutional == isInsitutionalOp;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void addSuggestions(String text, OpType type) {
		String trimmed = text.trim();
		// Text starting with an uppercase letter skips operator and variable suggestions and goes
		// only to booleans and properties.
		boolean upperCase = Character.isUpperCase(trimmed.charAt(0));
		String lower = trimmed.toLowerCase();
		if (!upperCase) {
			if (type == OpType.boolOp) {
				// A boolean slot widens the operator search to the wildcard type.
				type = OpType.wildcardOp;
			}
			addOpSuggestions(lower, type, false);
			addVarSuggestions(lower, type);
		}
		addBoolSuggestions(lower);
		addPropSuggestions(lower, type);
		if (AuthService.get().isInstitutional()) {
			// Institutional operators are matched with the original case rather than the
			// lowercased text.
			addOpSuggestions(trimmed, type, true);
		}
		// move exact matches to the front
		for (int i = 0; i < size(); i++) {
			// An exact match is moved to the front with add(int, Object), which bypasses the
			// capped add. Items before i each shift right by one, so no unchecked item is skipped.
			Object o = get(i);
			if (o instanceof Prop) {
				if (trimmed.equalsIgnoreCase(((LabeledObject) o).getLabel())
						|| trimmed.equalsIgnoreCase(((Prop) o).getName())) {
					remove(i);
					add(0, o);
				}
			} else if (o instanceof ValueFormatter.CodedValue) {
				if (trimmed.equalsIgnoreCase(((ValueFormatter.CodedValue) o).getLabel())) {
					remove(i);
					add(0, o);
				}
			} else if (o instanceof TermVodel
					&& trimmed.equalsIgnoreCase(((TermVodel) o).getHandle())) {
				remove(i);
				add(0, o);
			}
		}
	}

	protected void addBoolSuggestions(String text) {
		// Adds at most one of the two, for example "f" gives "false".
		if ("true".startsWith(text)) {
			add("true");
		} else if ("false".startsWith(text)) {
			add("false");
		}
	}

	protected void addClassify(String text) {
		ClassifyService.get().addSuggestions(this, text);
	}

	/**
	 * look for props with this prop as prefix
	 * 
	 * @param propPrefix
	 */
	protected void addPropSuggestions(String propPrefix, OpType optype) {
		PropLookupService ps = PropLookupService.get();
		ps.addSuggestions(this, propPrefix, optype);
		// Boolean slots also receive numeric properties.
		if (optype == OpType.boolOp) {
			ps.addSuggestions(this, propPrefix, OpType.numOp);
		}
	}

	/**
	 * look for registered vars whose name matches the prefix and whose type
	 * fits
	 */
	protected void addVarSuggestions(String prefix, OpType optype) {
		Env.get();
		for (Vodel vodel : Env.getVodels()) {
			try {
				if (vodel instanceof TermVodel) {
					assert vodel.isLive();
					if (!vodel.isLive()) {
						Env.get().deregister(vodel);
						break;
					}
					TermVodel tv = (TermVodel) vodel;
					// A variable must be global, not a system variable, named, and not an ancestor
					// of the target, so a term is never offered inside its own subtree.
					boolean include = (!tv.isLocal() && !tv.isSystemVar()
							&& !target.isDescendantOf(tv) && tv.getName() != null);
					if (include) {
						String s = tv.getName();
						// Prefixes longer than two characters may match anywhere in the full name.
						// Shorter ones must start the simple name, so "ab" matches "abc" but not
						// "xabc".
						if (prefix.length() > 2) {
							include = s.contains(prefix);
						} else {
							include = tv.getSimpleName().startsWith(prefix);
						}
					}
					if (!include) {
						continue;
					}
					OpType termType = tv.getCurrentType();
					boolean typeOk = optype.accepts(termType);
					if (!typeOk) {
						// A boolean slot also accepts numeric variables.
						typeOk = optype == OpType.boolOp
								&& termType == OpType.numOp;
					}
					if (typeOk) {
						// A refused add means the cap is reached, so the scan stops.
						if (!add(tv)) {
							break;
						}
					}
				}
			} catch (Throwable t) {
				// Failures are reported per variable, and the scan continues with the next one.
				ServiceEnv.adminReport(t);
			}
		}
	}

}
