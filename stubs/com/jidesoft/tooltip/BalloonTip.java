// Stand-in for com.jidesoft.tooltip, written from the project's call sites only.
package com.jidesoft.tooltip;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A balloon holding one content component: it paints its balloon shape filled with the background
 * and outlined with the foreground, and shows in a JidePopup with the arrow's vertex at the point
 * it is shown at. Hiding it, or setting it invisible, closes the popup.
 */
public class BalloonTip extends JComponent {
	private JComponent content;
	private BalloonShape balloonShape = new RoundedRectangularBalloonShape();
	private ShadowStyle shadowStyle;
	private JidePopup popup;

	public BalloonTip() {
		setLayout(null);
		setOpaque(false);
	}

	public void setContent(JComponent content) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		add(content);
		revalidate();
		repaint();
	}

	/** The preferred size of the content, without the balloon around it. */
	public Dimension getContentSize() {
		return content == null ? new Dimension() : content.getPreferredSize();
	}

	public BalloonShape getBalloonShape() {
		return balloonShape;
	}

	public void setBalloonShape(BalloonShape balloonShape) {
		this.balloonShape = balloonShape;
		revalidate();
		repaint();
	}

	/** @param shadowStyle paints a shadow under the balloon; null for none */
	public void setShadowStyle(ShadowStyle shadowStyle) {
		this.shadowStyle = shadowStyle;
		repaint();
	}

	/** Shows the balloon with its arrow pointing at x, y in the owner's coordinates. */
	public void show(JComponent owner, int x, int y) {
		if (popup != null) {
			JidePopup old = popup;
			popup = null;
			old.hidePopupImmediately();
			old.getContentPane().remove(this);
		}
		setVisible(true);
		final JidePopup p = new JidePopup();
		p.setOwner(owner);
		p.setOpaque(false);
		p.setPopupBorder(BorderFactory.createEmptyBorder());
		p.putClientProperty(JidePopup.CLIENT_PROPERTY_WINDOW_OPAQUE, Boolean.FALSE);
		p.setPopupType(JidePopup.LIGHT_WEIGHT_POPUP);
		// the balloon stays on its anchor when the anchor's window or docks move it
		p.setDefaultMoveOperation(JidePopup.MOVE_ON_MOVED);
		p.getRootPane().setOpaque(false);
		JComponent pane = (JComponent) p.getContentPane();
		pane.setOpaque(false);
		pane.setLayout(new BorderLayout());
		pane.add(this, BorderLayout.CENTER);
		p.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (popup == p) {
					popup = null;
					hideBalloon();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		customizePopup(p);
		popup = p;
		Dimension size = getPreferredSize();
		Point vertex = balloonShape.getVertex(size);
		Point at = new Point(x, y);
		SwingUtilities.convertPointToScreen(at, owner);
		p.setPreferredPopupSize(size);
		p.showPopup(at.x - vertex.x, at.y - vertex.y, owner);
	}

	/** Closes the popup the balloon shows in. */
	@Override
	@Deprecated
	public void hide() {
		if (popup != null) {
			JidePopup p = popup;
			popup = null;
			p.hidePopup();
		}
		super.hide();
	}

	/** Lets a subclass set up the popup before the balloon shows in it. */
	protected void customizePopup(JidePopup popup) {
		popup.setTransient(true);
	}

	@Override
	public Dimension getPreferredSize() {
		return balloonShape.getPreferredSize(getContentSize());
	}

	@Override
	public void doLayout() {
		if (content != null) {
			Dimension size = getSize().width > 0 ? getSize() : getPreferredSize();
			Insets in = balloonShape.getInsets(size);
			content.setBounds(in.left, in.top, size.width - in.left - in.right, size.height - in.top - in.bottom);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape outline = balloonShape.createOutline(getSize());
		if (shadowStyle != null) {
			shadowStyle.paintShadow(g2, outline);
		}
		g2.setColor(getBackground());
		g2.fill(outline);
		g2.setColor(getForeground());
		g2.draw(outline);
		g2.dispose();
	}

	private void hideBalloon() {
		super.hide();
	}
}
