/*
 * Turns a user-typed formula string into a TermVodel tree. The Tokenizer rewrites multi-word
 * operator names and a "top N%" phrase, then splits the text on whitespace, commas and the infix
 * characters, which it keeps as tokens. It then drops filler words, rejoins split operator
 * suffixes and applies single-word replacements. addOps builds a ParserNode tree, nesting on
 * parentheses, and records each operator it meets in the shared rank-sorted ops list. collapse
 * binds those operators to their neighbours level by level, and Cleanup flattens chained infix
 * terms. Parse state lives in fields that each doParse call resets, so calls sharing one instance
 * must not overlap.
 */
package eye.vodel.term.userparser;

import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.EditorPropService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.ClassifyOp;
import eye.vodel.term.CompoundOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.InfixOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.SubRoutineOp;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TermParserService extends EyeService {

	/**
	 * Every entry is one character. isExpr checks for them, and the Tokenizer wraps each in
	 * brackets so characters such as "*", "+" and "(" match literally.
	 */
	public static String[] infixOps = "< > = / * + ( )".split(" ");

	public static TermParserService get() {
		return ServiceUtil.requireService(TermParserService.class);
	}

	public static Operator getOp(String name) {
		Operator op = (Operator) OpService.get().subroutines.getMap(OpType.wildcardOp).get(name);
		return op;
	}

	/**
	 * A cheap test for whether text looks like a formula rather than a plain name: "ab" is too
	 * short, "x//y" is rejected, "p > 5" passes because of the space, and "a+b" passes through the
	 * infix scan.
	 */
	public static boolean isExpr(String name) {
		if (name.length() < 3 || name.contains("//")) {
			return false;
		}
		if (name.contains(" ")) {
			return true;
		}
		for (String op : infixOps) {
			if (name.contains(op)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any Throwable, including a failed assertion during parsing, is rethrown as a
	 * UserParseException that carries the input text.
	 */
	public static TermVodel parse(String text) {
		try {
			return get().doParse(text);
		} catch (Throwable e) {
			throw new UserParseException("Could not parse " + text, e);
		}
	}

	/**
	 * Resolves multi-word property phrases in checkForExactPropertyLabelMatch.
	 */
	public EditorPropService propService;

	Tokenizer tokenizer;
	/**
	 * One list shared by every nesting level of the tree; collapseCompound walks it in rank order
	 * at each level.
	 */
	private List<Operator> ops;
	/**
	 * Kept only so the collapse assertion can report the original text.
	 */
	private String current;
	public TermVodel doParse(String text) {
		current = text;
		LinkedList<String> tokens = tokenizer.tokenize(text);
		config("tokens:" + tokens);
		ParserNode root = new ParserNode();
		// Must be reset before addOps, which only appends to it.
		ops = new ArrayList();
		addOps(tokens, root);
		config("ops:" + ops);
		assert ops != null;
		config("nodes:" + root.toPrettyString() + "\n");
		TermVodel returnValue = root.collapse();
		// Does all its work in its constructor, visiting the root's children.
		new Cleanup(returnValue);
		
		return returnValue;
	}

	@Override
	protected void init() {
		// Built here and not at field declaration because the Tokenizer constructor reads the
		// operator set from OpService.
		tokenizer = new Tokenizer();
		propService = PropLookupService.get();
	}

	/**
	 * Consumes tokens from the front of the list. "(" recurses into a child node, and the matching
	 * ")" returns from that call, so the outer loop resumes after the group. Each call, nested
	 * ones included, re-sorts ops by ascending rank.
	 */
	private void addOps(LinkedList<String> tokens, ParserNode current) {
		boolean lastWasClass = false;
		while (!tokens.isEmpty()) {
			String token = tokens.pop();
			ParserNode node = new ParserNode();
			Operator currentOp = null;
			// Capitalised tokens skip the operator lookup and fall through to the property and
			// value handling.
			if (!StringUtil.isFirstLetterUpperCase(token)) {
				currentOp = OpService.get().allOperators.get(token);
			}
			if (currentOp instanceof CompoundOp) {
				node.op = currentOp;
				ops.add(currentOp);
			} else if (token.equals("(")) {
				node.parsingText = "(";
				addOps(tokens, node);
			} else if (token.equals(")")) {
				return;
			} else if (token.equals("?")) {
					node.result = new ValueTermVodel();
			} else if (token.equalsIgnoreCase("import") || token.equalsIgnoreCase("$")) {
				
				node.result = createImport(tokens);
			} else if (lastWasClass) {
				node.parsingText = token;
			} else {
				
				// Tries the longest multi-token property label first. It consumes the extra tokens
				// only when a label matches.
				Prop prop = checkForExactPropertyLabelMatch(token, tokens);
				if (prop != null) {
					node.result = new ValueTermVodel(prop);
				}
				
				if (node.result == null) {
					// Fallback parse of the literal. If the resulting value carries a
					// SubRoutineOp, the node is registered like a compound operator so that it
					// gets bound later.
					node.result = new ValueTermVodel().populateUserValue(token);
					currentOp = node.result.op;
					if (currentOp instanceof SubRoutineOp) {
						node.op = currentOp;
						ops.add(currentOp);
					}
				}

			}

			assert node.result != null || node.op != null || node.size() > 0 || lastWasClass;

			current.add(node);
			// currentOp is null for "(", "?", imports and properties, so only a ClassifyOp token
			// turns raw-text mode on for the next token.
			lastWasClass = currentOp instanceof ClassifyOp;
		}
		ops.sort(new Comparator<Operator>() {

			@Override
			public int compare(Operator o1, Operator o2) {
				return Integer.compare(o1.rank, o2.rank);
			}
		});

	}

	/**
	 * Extends the token with following alphanumeric tokens while getByPhrase keeps finding a prop.
	 * Example: "net", then ["income", "growth"]: "net income" matches and "net income growth" does
	 * not, so i ends at 1 and one token is popped. The single token alone is never looked up here.
	 */
	private Prop checkForExactPropertyLabelMatch(String token, LinkedList<String> tokens) {
		String buffer = token;
		Prop lastGoodProp = null;
		int i = 0;
		for (; i < tokens.size(); i++) {
			String next = tokens.get(i);
			if (!StringUtils.isAlphanumeric(next)) {
				break;
			}
			buffer += " " + next;
			Prop prop = propService.getByPhrase(buffer);
			if (prop == null) {
				break;
			}
			lastGoodProp = prop;
		}
		if (lastGoodProp == null) {
			return null;
		}
		for (int a = 0; a < i; a++) {
			tokens.pop();
		}
		return lastGoodProp;
	}

	private TermVodel createImport(LinkedList<String> tokens) {
		// The first name token is taken unconditionally. On an empty list LinkedList.pop throws
		// NoSuchElementException, which parse wraps.
		String temp = tokens.pop();
		while (tokens.size() > 0 && getPossibleName(tokens.getFirst()) != null) {
			temp += " " + tokens.pop();
		}
		EyeRef ref;
		// A macro load node is preferred, and the formula map's any-match lookup is the fallback.
		LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(temp, EyeType.macro);
		if (node == null) {
			ref =  (EyeRef) NavService.get().ensureFormulaMap().getAnyMatch(temp);
			if (ref == null) {
				throw new UserException("Cannot find " + temp + " formula", true);
			}
		} else {
			ref = NavService.get().ensureRef(node);
		}
		Prop prop = ImportProp.importRef(ref);
		return new ValueTermVodel(prop);
	}

	/**
	 * Returns null for anything that ends an import name: ")", a number, an operator or a known
	 * property.
	 */
	private String getPossibleName(String string) {
		if (string.equals(")")) {
			return null;
		}
		if (StringUtil.isNumeric(string)) {
			return null;
		}
		Operator op = OpService.get().allOperators.get(string);
		if (op != null) {
			return null;
		}
		if (PropLookupService.get().getProp(string) != null) {
			return null;
		}
		return string;
	}

	/**
	 * Post-order pass, so children are flattened before their parent. cleanupInfix looks only at
	 * the last child. For example, +(a, +(b, c)) becomes +(a, b, c), and becomeOp is then
	 * reapplied with the node's own op.
	 */
	private static class Cleanup extends VodelVisitor<TermVodel> {

		public Cleanup(TermVodel vodel) {
			super(TermVodel.class);
			vodel.getChildren().visit(this);
		}
		@Override
		public boolean beginVisit(TermVodel vodel) {
			return true;
		}
		@Override
		public void endVisit(TermVodel vodel) {
			cleanupInfix(vodel);
			vodel.becomeOp(vodel.op);
		}
		private void cleanupInfix(TermVodel vodel) {
			if (vodel.op instanceof InfixOp) {
				TermVodel child = (TermVodel) vodel.getLastChild();
				if (child.op == vodel.op) {
					child.removeFromParent();
					vodel.getChildren().addAll(child);
				}
			}
		}
		
	}
	/**
	 * A tree node that holds child nodes plus one of: an op waiting to be bound, a finished result
	 * term, or raw parsingText.
	 */
	private class ParserNode extends LinkedList<ParserNode> implements
			PrettyPrintable {

		public String parsingText;

		@Override
		public boolean equals(Object obj) {
			
			// Identity equality is required because LinkedList.equals compares contents. Without
			// it, indexOf and remove(Object) could match a different empty node and bind the wrong
			// neighbour.
			return this == obj;
		}
		/**
		 * Moves the op into a fresh TermVodel result and clears op. A result that already exists,
		 * as for subroutine values, must already carry the same op.
		 */
		public TermVodel ensureTerm() {
			assert op != null;
			if (result != null) {
				assert(result.op == op);
			} else {
				assert result == null : result + " should not exist ";
				result = new TermVodel();
				result.op = op;
				op = null;
			}
			return result;
		}
		public String getHandle() {
			if (op != null) {
				return op.getName();
			} else if (result != null) {
				return result.getHandle();
			} else if (parsingText != null) {
				return parsingText;
			} else if (size() > 0) {
				return super.toString();
			} else if (size() == 0 && result == null && op == null) {
				return "empty node";
			} else {
				return "bad node";
			}
		}

		@Override
		public void toPrettyString(String indent, StringBuilder builder) {
			builder.append(indent);
			String i2 = indent + "    ";
			if (result != null) {
				result.toPrettyString(i2, builder);
			} else if (size() > 0 && result == null && op == null) {
				builder.append("()");
			} else {
				builder.append(getHandle());
			}

			for (ParserNode node : this) {
				node.toPrettyString(i2, builder);
			}
		}

		@Override
		public String toString() {
			if (size() > 0) {
				return super.toString();
			}
			return getHandle();
		}

		/**
		 * Memoised through parsed. A node with children is collapsed once, and a leaf must already
		 * hold a result.
		 */
		public TermVodel toTerm() {
			if (parsed) {
				return result;
			} else if (size() > 0) {
				result = collapse();
			} else {
				assert result != null : "Cannot parse " + toPrettyString();
			}
			parsed = true;
			return result;
		}

		/**
		 * Absorbs following siblings while each accepts the sequence's argType. i never advances
		 * because each removal shifts the next sibling into place, and the first non-accepting
		 * sibling stops the loop.
		 */
		private ParserNode bindAbstractSeq(ParserNode node) {
			AbstractSeqOp seqOp = (AbstractSeqOp) node.op;
			TermVodel vod = node.ensureTerm();

			int i = indexOf(node) + 1;
			while (i < size()) {
				ParserNode curr = bindChild(get(i));
				TermVodel ret = curr.result;
				if (ret.accepts(seqOp.argType)) {
					vod.add(curr.result);
					remove(curr);
					assert size() > 0;
				} else if (seqOp.argType == OpType.boolOp
						&& ret.getOpType() == OpType.numOp) {
					// a bare number in a boolean sequence means "greater than" that number
					TermVodel condV = new TermVodel();
					condV.op = Ops.GREATER_THAN;
					condV.add(ret);
					vod.add(condV);
					remove(curr);
					assert size() > 0;
				} else {
					break;
				}
			}
			return node;
		}

		private ParserNode bindChild(ParserNode child) {
			ParserNode working = child;
			if (working.parsed) {
				assert working.result != null;
				return working;
			}
			if (working.op != null) {
				working = bindOp(working);
			} else {
				working.toTerm();
			}
			return working;
		}

		/**
		 * Decodes each following sibling that has no op as a coded value using the ClassifyOp as
		 * formatter. The first decode failure is logged and ends the run, leaving that sibling in
		 * place.
		 */
		private ParserNode bindClassify(ParserNode node) {
			TermVodel vod = node.ensureTerm();
			ClassifyOp op = (ClassifyOp) vod.op;
			int i = indexOf(node) + 1;
			while (i < size()) {
				ParserNode child = this.get(i);
				if (child.op != null) {
					break;
				}
				ValueTermVodel codeVod = new ValueTermVodel();
				codeVod.codedFormatter = op;
				try {
					codeVod.callSetValue(child.parsingText);
					vod.add(codeVod);
					remove(i);
				} catch (Throwable e) {
					Log.info(e, "term.parser");
					break;
				}
			}
			return node;
		}

		/**
		 * The left operand is normally the preceding node, or an empty value when none exists. The
		 * right operand is collapsed with seq true, so an unbound operator there is bound with its
		 * own arguments first. An unbound operator on the left becomes a bare term with no
		 * arguments.
		 */
		private ParserNode bindInfix(ParserNode node) {
			TermVodel vod = node.ensureTerm();
			InfixOp op = (InfixOp) vod.op;
			ParserNode lv = null;
			if (indexOf(node) < 2 
					|| op.argType != OpType.boolOp) {
				lv = previous(node);
		
			} else {
				// boolean infix takes everything before it as the left side
				lv = new ParserNode();
				// Moves every earlier node into lv, so the left side is collapsed as one group.
				while (indexOf(node) != 0) {
					lv.add(remove(0));
				}
				
			}
			TermVodel lvt = collapseChild(lv, false);
			vod.add(lvt);

			ParserNode rv = next(node);
			TermVodel rvt = collapseChild(rv, true);
			vod.add(rvt);

			node.result = vod;
			return node;
		}

		/**
		 * Dispatches on the operator's kind and marks the node parsed, so later passes return its
		 * result without binding again.
		 */
		private ParserNode bindOp(ParserNode node) {
			assert !node.parsed;
			CompoundOp cop = (CompoundOp) node.op;
			assert cop != null : node + " does not have an op";
			if (cop instanceof InfixOp) {
				bindInfix(node);
			} else if (cop instanceof TemplateOp) {
				bindTemplate(node);
			} else if (cop instanceof ClassifyOp) {
				bindClassify(node);
			} else if (cop instanceof AbstractSeqOp) {
				bindAbstractSeq(node);
			} else {
				throw new UserParseException("Could not parse " + this);
			}
			node.parsed = true;
			assert node.result != null;
			return node;
		}

		private void bindTemplate(ParserNode node) {
			TemplateOp op = (TemplateOp) node.op;

			TermVodel vod = node.ensureTerm();
			assert this.contains(node);
			// Each pass takes the node now immediately before the template, so leading arguments
			// are added nearest-first: over [a, b, T] with two leading args, b is added before a.
			for (int i = op.leadingArgs; i > 0; i--) {
				ParserNode lv = this.previous(node);
				TermVodel lvt = collapseChild(lv, false);
				vod.add(lvt);
				assert this.contains(node);
			}
			assert this.contains(node);

			int trails = 0;
			// The index is recomputed as 1 + indexOf(node) because collapseChild removes each
			// consumed node.
			for (int i = indexOf(node)+1; i < size() && trails < op.trailingArgs; i = 1+indexOf(node)) {
				ParserNode curr = this.get(i);
				TermVodel curr2 = collapseChild(curr, true);
				vod.add(curr2);
				trails++;
				
				assert this.contains(node) : curr2 + " should not have somehow removed " + op;

			}

			node.result = vod;
			assert this.contains(node);
		}

		/**
		 * Children are collapsed and operators bound until exactly one node remains, and that
		 * node's term becomes this node's result.
		 */
		private TermVodel collapse() {
			if (size() == 0) {
				return toTerm();
			}
			collapseCompound();

			assert this.size() == 1 : this
					+ " should have exactly one node left. Original text:\n"
					+ current + "\n current " + toPrettyString();

			result = pop().toTerm();

			return result;
		}
		/**
		 * A null child, such as a missing neighbour, yields an empty ValueTermVodel. The child is
		 * always removed from this list once consumed.
		 */
		private TermVodel collapseChild(ParserNode child, boolean seq) {
			ParserNode working = child;
			if (working == null) {
				return new ValueTermVodel();
			}
			
			if (!working.parsed && working.op != null) {
				if (seq) {
					working = bindOp(working);
					assert working.parsed;
				} else {
					TermVodel child2 = new TermVodel();
					child2.op = working.op;
					working.result = child2;
					working.parsed = true;
				}
			}
			
			remove(working);
			TermVodel result = working.toTerm();
			return result;
		}

		/**
		 * Parenthesised groups are collapsed first, bottom-up. Then each ops entry binds the
		 * rightmost matching node at this level. Example for a non-boolean infix op: [a, +, b, +,
		 * c] lists + twice, the first pass binds b + c, the second binds a + (b + c), and Cleanup
		 * flattens the result.
		 */
		private void collapseCompound() {
			for (ParserNode node : this) {
				if (node.size() > 0) {
					node.collapse();
				}
			}
			for (Operator op : ops) {
				int i = findLastOp(op);
				if (i == -1) {
					continue;
				}
				bindOp( get(i));
			}
			parsed = true;
		}


		/**
		 * Identity comparison against the shared Operator instance; returns -1 when the op is
		 * absent at this level.
		 */
		private int findLastOp(Operator op) {
			for (int i = size() - 1; i >= 0; i--) {
				if (get(i).op == op) {
					return i;
				}
			}
			return -1;
		}

		private ParserNode next(ParserNode node) {
			int i = indexOf(node);
			i++;
			if (i >= size()) {
				return null;
			}
			return this.get(i);
		}

		private ParserNode previous(ParserNode node) {
			int i = indexOf(node) - 1;
			if (i < 0) {
				return null;
			} else {
				return this.get(i);
			}
		}

		public TermVodel result;
		public Operator op;
		boolean parsed;
	}

	private static class Tokenizer {
		private static String CAT = ServiceUtil.getCat(TermParserService.class);
		/**
		 * Parallel to opNames: entry k is a spaced phrase replaced by the operator name at entry
		 * k.
		 */
		List<String> opNamesWithSpaces;
		List<String> opNames;
		/**
		 * The text after the last "-" in hyphenated operator names, used to rejoin a suffix that
		 * was split off.
		 */
		private final HashSet<String> suffixes;
		private HashSet<String> filler;
		private HashMap<String, String> replacements;
		Pattern preservedSep;
		Pattern wsSep;

		/**
		 * One- or two-digit percentages only: "pe is in the top 10%" becomes "rank-top pe 10".
		 */
		private final Pattern topX = Pattern
				.compile("(\\S+) is in the top ([0-9][0-9]?)[%]");

		private Tokenizer() {
			StringBuilder sep = new StringBuilder();

			for (String s : infixOps) {
				if (sep.length() > 0) {
					sep.append("|");
				}
				sep.append("[" + s + "]");
			}
			preservedSep = Pattern.compile(sep.toString());
			wsSep = Pattern.compile("\\s+|[,] *");
			opNamesWithSpaces = new ArrayList<String>();
			opNames = new ArrayList<String>();
			replacements = new HashMap();
			suffixes = new HashSet();
			filler = new HashSet();
			// Each user CompoundOp registers its synonym. Names longer than four characters that
			// contain - or _ also register a spaced form and a joined form. For a name "a-bcde"
			// that means "a bcde" as a phrase, "abcde" as a replacement, and "bcde" as a suffix.
			for (Operator cat : OpService.get().allOperators) {
				if (cat instanceof CompoundOp && cat.isUserOp()) {
					if (cat.syn != null) {

						addMatch(cat, cat.syn);
					}
					if (cat.getName().length() > 4) {
						String key2 = cat.getName().replaceAll("[-_]", " ");
						if (!cat.getName().equals(key2)) {
							addMatch(cat, key2);
							addMatch(cat, key2.replace(" ", ""));

							
							String suffix = StringUtils.substringAfterLast(cat
									.getName(), "-");
							
							suffixes.add(suffix);
						}
						if (cat instanceof TemplateOp) {
							for (Object segment : ((TemplateOp) cat).template) {
								if (segment instanceof String) {
									filler.add((String) segment);
								}
							}
						}
					}
				}
			}
			// Registers "1q" through "8q" and "1y" through "8y".
			for (int i = 1; i < 9; i++) {
				addTradingDays(i + "q");
				addTradingDays(i + "y");
			}
			this.filler = new HashSet(ArrayUtil.toList(FILLER.split(", *")));
		}

		String preFormat(String text) {
			Matcher m = topX.matcher(text);
			if (m.find()) {
				String name = m.group(1);
				String pct = m.group(2);
				text = text.replace(m.group(0), "rank-top " + name + " " + pct);
			}

			for (int i = 0; i < opNamesWithSpaces.size(); i++) {
				// Plain substring replacement, applied in registration order.
				text = text.replace(opNamesWithSpaces.get(i), opNames.get(i));
			}
			return text;
		}

		LinkedList<String> tokenize(String text) {
			text = preFormat(text);
			Log.config("preformat: " + text, CAT);
			LinkedList<String> parts = new LinkedList();
			StringBuilder buffer = new StringBuilder();
			int i = 0;
			// Whitespace or a comma ends the current token, and an infix character ends it and is
			// also kept as its own token: "pe<20,roe" gives [pe, <, 20, roe].
			while (i < text.length()) {
				String str = Character.toString(text.charAt(i));
				boolean isWs = wsSep.matcher(str).matches();
				boolean isTok = preservedSep.matcher(str).matches();
				if (isWs || isTok) {
					if (buffer.length() > 0) {
						parts.add(buffer.toString());
						buffer = new StringBuilder();
					}
				} else {
					buffer.append(str);
				}
				if (isTok) {
					assert str.length() > 0;
					parts.add(str);
				}
				i++;
			}
			if (buffer.length() > 0) {
				parts.add(buffer.toString());
			}

			// drop filler words and join split operator suffixes back onto their prefix
			for (i = 1; i < parts.size(); i++) {
				String part = parts.get(i);
				if (filler.contains(part)) {
					parts.remove(part);
					i--;
				} else if (suffixes.contains(part)) {
					for (int a = i - 1; a >= 0; a--) {
						String pref = parts.get(a);
						String key2 = pref + "-" + part;
						Operator cat = OpService.get().allOperators.get(key2);
						if (cat != null) {
							parts.set(a, key2);
							parts.remove(i);
							i--;
							break;
						}
					}
				}
			}

			// Single-word synonyms and trading-day codes are swapped last, after filler removal
			// and suffix joining.
			for (i = 0; i < parts.size(); i++) {
				String part = parts.get(i);
				String repl = replacements.get(part);
				if (repl != null) {
					Log.config(part + "->" + repl, CAT);
					parts.set(i, repl);
				}
			}
			return parts;
		}

		private void addMatch(Operator cat, String key2) {
			if (key2.contains(" ")) {
				opNamesWithSpaces.add(key2);
				opNames.add(cat.getName());
			} else {
				replacements.put(key2, cat.getName());
			}
		}

		/**
		 * Stores the number from NumberUtil.parseWithTradingDays as a string, so the code becomes
		 * a numeric token.
		 */
		private void addTradingDays(String string) {
			double days = NumberUtil.parseWithTradingDays(string);
			replacements.put(string, days + "");
		}

		
	}


	/**
	 * Split on commas with optional spaces, and used as the tokenizer's filler set.
	 */
	public static String FILLER = "ago, years, of, by, days, day, to, of, where";
}
