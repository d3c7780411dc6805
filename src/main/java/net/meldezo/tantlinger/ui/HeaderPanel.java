/*
 * Builds a Swing header strip with a bold title over a smaller description on the left, an icon on
 * the right, a one-pixel black border and a white-to-light-blue gradient behind them. Both
 * constructors run initialize before anything else because every setter writes to a label created
 * there.
 */
package net.meldezo.tantlinger.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a gradient background showing a title, a description and an icon.
 */
public class HeaderPanel extends JPanel
{   
	private static final long serialVersionUID = 1L;
	private JLabel titleLabel = null;
    private JLabel msgLabel = null;
    private JLabel iconLabel = null;
    
	public HeaderPanel()
	{
	    super();
	    initialize();
	}
	
	public HeaderPanel(String title, String description, Icon icon)
	{
	    super();
	    // The setters below dereference the labels, so calling them before initialize would throw
	    // a NullPointerException.
	    initialize();
	    setTitle(title);
	    setDescription(description);
	    setIcon(icon);
	}
    
    public void setDescription(String s)
    {
        msgLabel.setText(s);
    }
    
    public void setIcon(Icon icon)
    {
        iconLabel.setIcon(icon);
    }
    
    public void setTitle(String s)
    {
        titleLabel.setText(s);
    }
    
    protected void paintComponent(Graphics g)
    {
    	// The gradient fill then covers the whole panel, and the child labels are painted after
    	// paintComponent returns, so they appear on top of it.
    	super.paintComponent(g);
    	Graphics2D g2 = (Graphics2D) g;
    	
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle r = getBounds();
		
		Color endColor = new Color(153, 204, 255);
		// The gradient runs from white at half the width to the end colour at the right edge, and
		// GradientPaint keeps the end colours beyond those points; at 360 pixels wide, everything
		// left of x=180 is white and the blue is full at x=360.
		g2.setPaint(new GradientPaint(r.width * .5F, r.y, Color.white, r.width, 0, endColor));
		
		g2.fillRect(0, 0, r.width, r.height);
		
    }   
    
    /**
     * Builds the labels and lays them out.
     */
    private void initialize()
    {
        // The icon sits in column 1 and spans both rows through gridheight 2, so it stays beside
        // both the title and the description.
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridheight = 2;
        gridBagConstraints3.insets = new Insets(0, 5, 0, 10);
        gridBagConstraints3.gridy = 0;
        iconLabel = new JLabel();
        iconLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.insets = new Insets(2, 25, 0, 0);
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        // All spare space goes to the description through weightx and weighty of 1.0, so it
        // stretches while the title keeps its natural height.
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.gridy = 1;
        msgLabel = new JLabel();
        msgLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        msgLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        // The title sits in column 0 on row 0, above the description and beside the icon.
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 0.0;
        gridBagConstraints1.insets = new Insets(6, 10, 0, 0);
        gridBagConstraints1.weighty = 0.0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.gridy = 0;
        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        titleLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        this.setLayout(new GridBagLayout());
        // The panel is sized at 360 by 56 pixels, and the preferred size is set to match for
        // layouts that ask for it.
        this.setSize(360, 56);
        this.setPreferredSize(new Dimension(360, 56));
        this.add(titleLabel, gridBagConstraints1);
        this.add(msgLabel, gridBagConstraints2);
        this.add(iconLabel, gridBagConstraints3);
        
        this.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    }

}
