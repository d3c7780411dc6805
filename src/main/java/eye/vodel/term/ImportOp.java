package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;

/**
 * A saved formula (macro) used as an operator. Its template and signature come from the formula's
 * description, and its label is an alias, so the formula is also found by the name it was saved
 * under.
 */
public class ImportOp extends TemplateOp {

	/** the saved formula this operator runs */
	public EyeRef source;

	/**
	 * source is not set by the constructor and stays null until assigned.
	 */
	public ImportOp(String id, OpType opType, String template, String signature,
			String label) {
		super(id, opType, template, signature, label);
	}
}
