/*
 * Defines an operator whose text form comes from a space separated template of literal words,
 * typed argument slots and the operator's own word. setTemplate splits the template into the
 * template list and the parallel childArgs and childDefaults lists, and counts how many slots come
 * before and after the operator word. Slot i always corresponds to child i of a term. onBecome
 * fits an existing term's children to those slots, typeCheck checks them, and toPrettyString walks
 * the template to render words, children and the operator label in order.
 */
package eye.vodel.term;

import eye.EyeOptions;
import eye.prop.OpType;
import eye.swing.Styles;
import eye.util.StringUtil;
import eye.vodel.term.userparser.ValueParserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * An operator defined by a template of words, typed arguments and the
 * operator itself.
 */
public class TemplateOp extends SubRoutineOp {

	public TemplateOp() {
	}

	public TemplateOp(String id, OpType opType, String template,
			String signature, String altLabel) {
		// Builds the operator fully through the four-argument constructor, then sets the alias.
		this(id, opType, template, signature);
		setAlias(altLabel);
	}
	public TemplateOp(String id, OpType opType, String template,
			String signature) {
		super(id, opType, null);
		// setTemplate finds the operator word through getOpHandle, which reads getName, so it runs
		// only after the super constructor.
		setTemplate(template);
		OpService.register(this);
		setSignature(signature);
	}

	/**
	 * A typed argument slot of the template.
	 */
	public class Arg {
		public String argName;

		public OpType argType;

		/**
		 * Parsed from the "type-default" form of a template argument and copied into each new term
		 * by createTerm.
		 */
		public Object defaultValue;

		/**
		 * Value operator for argType, looked up once in the constructor and given to new terms.
		 */
		public ValueOp defaultOp;

		/**
		 * Set by setTemplate to a DayFormatter for a numeric slot followed by a word starting with
		 * "day". It is passed on to accepted and newly created value terms.
		 */
		public ValueFormatter formatter;

		public Arg(String name, OpType type) {
			this.argName = name;
			this.argType = type;
			defaultOp = Ops.getValueFor(type);
		}

		/**
		 * Besides testing the type, an accepted value term gets this slot's formatter, so the
		 * check also changes how the term is shown.
		 */
		public boolean accepts(TermVodel term) {
			assert term.op.opType != null : "All term vodels should have a return type"
					+ term + " does not";
			OpType termType = term.getCurrentType();
			boolean ret = argType.accepts(termType);
			if (ret && term instanceof ValueTermVodel && formatter != null) {
				// use better formatter
				((ValueTermVodel) term).setCodedFormatter(formatter);
			}
			return ret;
		}

		/**
		 * Creates a value term with the slot's value operator, formatter and, when present, the
		 * parsed default value.
		 */
		public TermVodel createTerm() {
			ValueTermVodel vodel = new ValueTermVodel();
			vodel.op = defaultOp;
			vodel.codedFormatter = formatter;
			if (defaultValue != null) {
				vodel.setValue(defaultValue, false);
			}
			return vodel;
		}

		public int getIndex() {
			// The slot's position in childArgs, which is also the index of its child in a term. It
			// is -1 for a slot not in the list.
			return childArgs.indexOf(this);
		}

		@Override
		public String toString() {
			return argName + ":" + argType;
		}
	}

	/**
	 * parts of the template: literal words, arguments and this operator
	 */
	public List<Object> template;

	/**
	 * Slots in template order. childDefaults holds the matching third-part default text at the
	 * same index, or null.
	 */
	public List<Arg> childArgs;

	/**
	 * default value (or null)
	 */
	private List<String> childDefaults;

	/**
	 * Number of slots before the operator word; trailingArgs counts those after it.
	 */
	public int leadingArgs;

	public int trailingArgs;

	public final TermVodel createChildForArg(TermVodel term, int i) {
		// Inserts at the slot's own index, using that slot's textual default when one was given.
		return createChildForArg(term, childArgs.get(i), childDefaults.get(i));
	}

	@Override
	public OpType getCurrentType(TermVodel term) {
		// The AS_OF operator takes its type from its first child. With no children it falls back
		// to the declared opType.
		if (equals(Ops.AS_OF)) {
			if (term.getChildCount() > 0) {
				return term.getChild(0).getCurrentType();
			}
		}
		return opType;
	}

	public String getOpHandle() {
		// Drops the last dash suffix: "ticker-is" gives "ticker" and "plot-red-x" gives
		// "plot-red". When there is no dash, or it is the first character, the whole name is kept.
		int il = getName().lastIndexOf("-");
		if (il < 1) {
			return getName();
		}
		return getName().substring(0, il);
	}

	@Override
	public boolean isCompatibleSignature(Operator op, TermVodel term) {
		// The candidate's return type must accept this operator's type before anything else is
		// compared.
		if (!op.opType.accepts(opType)) {
			return false;
		}
		// A two-slot template also fits a numeric sequence operator, provided both of its slots
		// are numeric.
		if (childArgs.size() == 2 && op instanceof AbstractSeqOp
				&& ((AbstractSeqOp) op).argType == OpType.numOp) {
			for (int i = 0; i < childArgs.size(); i++) {
				Arg a = childArgs.get(i);
				if (a.argType != OpType.numOp) {
					return false;
				}
			}
			return true;
		}
		if (!(op instanceof TemplateOp)) {
			return false;
		}
		TemplateOp top = (TemplateOp) op;
		// Otherwise the candidate must be a template with the same number of slots, and each of
		// our slot types must accept its slot type at the same position.
		if (top.childArgs.size() != childArgs.size()) {
			return false;
		}
		for (int i = 0; i < childArgs.size(); i++) {
			Arg a = childArgs.get(i);
			Arg ta = top.childArgs.get(i);
			if (!a.argType.accepts(ta.argType)) {
				return false;
			}
		}
		return true;
	}

	public boolean isFunction() {
		// True when the template starts with the operator word, as in "max a:num b:num" for handle
		// "max".
		return template.get(0) instanceof TemplateOp;
	}

	@Override
	public boolean matchesAnyChild(OpType opType) {
		for (Arg a : childArgs) {
			if (a.argType.accepts(opType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a space separated template; arguments are written as
	 * name:type, name:type-default or name:type:childDefault.
	 */
	public void setTemplate(String newTemplate) {
		// Template words equal to this handle become this operator itself. For example, name
		// "max-2" with template "max a:num-0 b:num" gives [this, a with default 0, b], leadingArgs
		// 0 and trailingArgs 2.
		String signature = getOpHandle();
		template = new ArrayList<Object>();
		childArgs = new ArrayList<Arg>();
		childDefaults = new ArrayList<String>();
		// Splitting on a single space keeps empty strings between repeated spaces, and these are
		// stored as empty literal words.
		String[] split2 = newTemplate.split(" ");
		boolean foundSelf = false;
		leadingArgs = 0;
		trailingArgs = 0;

		for (String part : split2) {
			String[] parts = part.split(":");
			if (parts.length == 1) {
				if (parts[0].trim().equals(signature)) {
					foundSelf = true;
					// add generic operator
					template.add(this);
				} else {
					template.add(parts[0]);
				}
			} else {
				if (parts.length == 2 || parts.length == 3) {
					String typeName = parts[1];
					String defaultValue = null;
					// Only the text after the first dash is the default: "num-5" gives type num
					// and default "5".
					if (typeName.contains("-")) {
						String[] split = typeName.split("-");
						defaultValue = split[1];
						typeName = split[0];
					}
					// Type names get the suffix "Op", so "num" maps to OpType.numOp.
					OpType type = OpType.valueOf(typeName + "Op");
					assert type != null : typeName + " should be a real type";
					Arg op = new Arg(parts[0], type);
					if (defaultValue != null) {
						op.defaultValue = ValueParserService.parse(
								defaultValue, type);
					}
					if (foundSelf) {
						trailingArgs++;
					} else {
						leadingArgs++;
					}
					template.add(op);
					childArgs.add(op);
					// A third colon part is kept as text and later turned into a value by
					// createChildForArg through populateValue.
					if (parts.length == 3) {
						childDefaults.add(parts[2]);
					} else {
						childDefaults.add(null);
					}
				} else {
					// Four or more colon parts are rejected.
					throw new IllegalArgumentException(
							"Unrecognized type of template argument");
				}
			}
		}
		if (EyeOptions.USE_DAYS_FORMATTER) {
			// numeric args followed by a "day" word get a day formatter
			for (int i = 0; i < template.size() - 1; i++) {
				if (template.get(i) instanceof Arg
						&& template.get(i + 1) instanceof String) {
					Arg a = (Arg) template.get(i);
					String next = (String) template.get(i + 1);
					// Only a slot immediately followed by a literal word is considered, so "n:num
					// days" qualifies but "n:num op days" does not.
					if (a.argType == OpType.numOp && next.startsWith("day")) {
						a.formatter = new DaysCode.DayFormatter();
					}
				}
			}
		}
		// Every template must contain the operator word.
		assert foundSelf : newTemplate + " did not include '" + signature + "'";
	}

	@Override
	public void toPrettyString(TermVodel term, String indent, StringBuilder sb,
			Stack<TermVodel> varsSeen) {
		// Parts are joined by single spaces. A slot whose child is absent prints "<missing>"
		// rather than failing.
		boolean first = true;
		for (Object part : template) {
			if (first) {
				first = false;
			} else {
				sb.append(" ");
			}
			if (part instanceof String) {
				if (TermVodel.USE_HTML_PRETTY_PRINT) {
					sb.append(Styles.Fonts.emitFont(2));
				}
				sb.append(part);
				if (TermVodel.USE_HTML_PRETTY_PRINT) {
					sb.append("</font>");
				}
			} else if (part instanceof Arg) {
				Arg arg = (Arg) part;
				// Looks up the slot's index so the part prints the child at that position.
				int index = childArgs.indexOf(arg);
				if (term.getChildCount() <= index) {
					sb.append("<missing>");
				} else {
					term.getChild(index).toPrettyString(indent, sb, varsSeen);
				}
			} else {
				sb.append(((Operator) part).getLabel());
			}
		}
	}

	@Override
	public String toString() {
		// Pads the signature to 20 characters for aligned listings.
		return StringUtil.pad(getSignature(), 20);
	}

	@Override
	public void typeCheck(TermVodel term) {
		// Checks child i against slot i. This assumes there are no more children than slots, which
		// onBecome ensures.
		for (int i = 0; i < term.getChildCount(); i++) {
			TermVodel child = term.getChild(i);
			child.checkType(childArgs.get(i).argType);
		}
	}

	/**
	 * Fits the children of the target to this operator's arguments.
	 */
	@Override
	protected TermVodel onBecome(TermVodel target) {
		// Each child is matched against its slot; a rejected child is removed, so the next child
		// slides into that slot. Then missing slots are filled with defaults, or surplus children
		// are removed. For example, with slots (num, num) and children (string, num, num, num), if
		// the string is rejected the counts become 3 and 2, and one trailing child is then
		// trimmed.
		int i = 0;
		while (i != childArgs.size() && i != target.getChildCount()) {
			TermVodel child = target.getChild(i);
			// may discard child if wrong type and replace with default

			Arg arg = childArgs.get(i);
			if (arg.accepts(child)) {
				// may need to change base type
				if (child.op instanceof ValueOp) {
					// An accepted literal is moved to the value operator of the slot's type.
					child.op = Ops.getValueFor(arg.argType);
				}
				i++;
			} else {
				target.remove(i);
			}
		}
		if (childArgs.size() > target.getChildCount()) {
			// Runs only when fewer children than slots remain, so i is the first empty slot.
			for (; i < childArgs.size(); i++) {
				createChildForArg(target, childArgs.get(i), childDefaults
						.get(i));
			}
		} else {
			while (childArgs.size() != target.getChildCount()) {
				// Removes at i repeatedly, which drops every child past the last slot.
				target.remove(i);
			}
		}
		assert target.getChildCount() == childArgs.size();
		return target;
	}

	private TermVodel createChildForArg(TermVodel parent, Arg a,
			String defaultValue) {
		TermVodel child;
		// A textual default is parsed into a value term through the slot's formatter. Otherwise
		// the slot builds its own default term.
		if (defaultValue != null) {
			ValueTermVodel v = new ValueTermVodel();
			v.codedFormatter = a.formatter;
			v.populateValue(defaultValue, false);
			child = v;
		} else {
			child = a.createTerm();
		}
		parent.add(a.getIndex(), child);
		return child;
	}
}
