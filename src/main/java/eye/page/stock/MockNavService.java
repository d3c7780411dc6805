/*
 * Navigation service whose lookups never consult a tree: populate does nothing, import operators
 * are a placeholder, and load nodes are either built on demand as "dummy" nodes or not found.
 */
package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;

public final class MockNavService extends NavService {
  @Override
  public Operator ensureImportOp(EyeRef stratRef) {
    return Ops.PLACEHOLDER;
  }
  @Override
  public EyeRef ensureRef(LoadTreeVodel.LoadNode node) {
    return node.createRef();
  }
  @Override
  public LoadTreeVodel.LoadNode getLoadNode(long stratId) {
    // A lookup by primitive id never finds a node, unlike the typed lookups below.
    return null;
  }
  @Override
  public LoadTreeVodel.LoadNode getLoadNode(Long stratId, EyeType type) {
    return new LoadTreeVodel.LoadNode(null, "dummy", null, stratId);
  }
  @Override
  public LoadTreeVodel.LoadNode getLoadNode(String name, EyeType type) {
    return new LoadTreeVodel.LoadNode(name, "dummy", 1L);
  }

  @Override
  public void populate() {

  }

}
