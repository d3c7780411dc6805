package eye.page.stock;

import eye.vodel.common.screen.controltree.ControlNode;

/**
 * A load tree of records listed by the account that owns them; each row's owner is its section,
 * and a subclass decides which node holds the records of an owner.
 */
public abstract class HasAccountTreeVodel extends LoadTreeVodel {

	/**
	 * Redeclared abstract, so every subclass must decide which node holds an owner's records.
	 */
	@Override
	protected abstract ControlNode getParent(String owner);

}
