package eye.swing.term.widget;

import eye.swing.Colors;
import eye.swing.EditableWrapper;
import eye.swing.Sizes;
import eye.swing.Styles;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Wraps one term component and paints a rounded background whose shape depends on the item's
 * position within its container.
 */
public class ItemWrapper<GContent extends JComponent> extends 
  EditableWrapper {

  public TermView owner;
  private TermContainer.Pos pos;
  final GContent content;
  
  public int gridX;
  public int gridY;
  public int globalX;public int globalY;

    public ItemWrapper(GContent content) {
      this.content = content;
      setDisplay(content);
      // Every wrapper starts at middle, so pos is never null unless setPos(null) is called later.
      setPos(TermContainer.Pos.middle);// default
    }
    
    public TermContainer.Pos getPos() {
      return pos;
    }
    
    @Override
    public final Dimension getPreferredSize() {

      final Dimension cd = super.getPreferredSize();
      if (IGNORE_PAINT) {
        return cd;
      }

      cd.height = Sizes.TERM_HEIGHT;
      // The only item in a view with a variable button is made at least as wide as that button
      // plus both corner arcs.
      if (owner.var != null && pos == TermContainer.Pos.only) {
        final int used = owner.var.getWidth();

        cd.width = Math.max(cd.width, used + Sizes.TERM_CORNERS*2);
      }

      return cd;
    }

    @Override
    public void paint(Graphics g) {
      // While a drag image is being painted, only dark views are drawn, plus a var wrapper whose
      // child view is dark; everything else is skipped.
      if (AbstractTermTransferHandler.paintingForDrag) {
        if (!owner.isDark()) {
          if (!(this instanceof VarWrapper)) {
          return;// don't paint anything; hack it for smooth span transition
          }
          else if (!((VarButton)display).child.owner.isDark()) {
            return;
          }
          
        }
        else if (owner.getContainer() == TermTransferHandler.dragContainer) {
          // Tracks the leftmost x painted within the container being dragged.
          TermTransferHandler.dragX = Math.min(TermTransferHandler.dragX, getX());
        }
      }
      super.paint(g);
    }
    
    public void setOwner(TermView view) {
      owner = view;
      configureBorder();
    }

    public void setPos(TermContainer.Pos pos) {
      this.pos = pos;
    }

    public String toString() {
      return "wrapper for " + content;
    }

    protected void configureBorder() {
      if (owner.vodel.isLocal()) {
        setBorder(Styles.normalBorder);
      }
      else {
        setBorder(Styles.compact);
      }
    }

    // had to override paints here to customize backgrounds properly for
    // terms
    @Override
    protected void paintComponent(Graphics g) {

      // NOTE: we never want top colors for a rowLayout, semantically
      if (owner.topColor == null || owner.vodel.verticalLayout) {
        return;
      }

      if (IGNORE_PAINT) {
        super.paintComponent(g);
        return;
      }

      final Graphics2D g2 = (Graphics2D) g;
      g2.setPaint(Colors.getTermPaint(owner.topColor));

      final int wide = getWidth();
      final int arc = Sizes.TERM_CORNERS;
      // a  line at 0 or an exact solid might get clipped...
      // so have a slightly wider right/left boundary
      final int half = (wide / 2) + 1;

      // pos shold always be initialized
      if (pos != null) {

        switch (pos) {

          case last:
            // The left half is filled square, then the rounded fill adds the right corners, so
            // only the right end looks rounded.
            g2.fillRect(0, 0, half, getHeight());
            // square corners on the left, since it is attached to some
            // parent value
            g2.fillRoundRect(0, 0, wide, getHeight(), arc, arc);
            break;

          case first:
            g2.fillRect(half, 0, half, getHeight());
            g2.fillRoundRect(0, 0, wide, getHeight(), arc, arc);
            break;

          case only:
            g2.fillRoundRect(0, 0, wide, getHeight(), arc, arc);
            break;

          default:
            g2.fillRect(0, 0, wide, getHeight());
            break;
        }
      }
    }

  }
