package eye.vodel.term;

import eye.prop.OpType;

/**
 * A choice written as a template, e.g. "choose from 1 to 20 step 1"; a run tries each value the
 * template describes.
 */
public class TemplateChoiceOp extends TemplateOp implements IsChoice {

	public TemplateChoiceOp(String id, OpType opType, String template,
			String signature) {
		// Adds nothing to TemplateOp. Only the IsChoice marker sets it apart.
		super(id, opType, template, signature);
	}
}
