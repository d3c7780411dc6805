// Stand-in for com.jidesoft.tooltip.shapes, written from the project's call sites only.
package com.jidesoft.tooltip.shapes;

import com.jidesoft.tooltip.BalloonShape;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A rounded rectangle body over a triangular arrow pointing down. The body takes
 * balloonSizeRatio of the height and the arrow the rest (none at 1); the vertex sits at
 * vertexPosition of the width; arrowRightRatio is the part of the arrow's base right of the vertex.
 */
public class RoundedRectangularBalloonShape implements BalloonShape {
	private static final int PAD = 8;
	private static final int ARC = 14;

	private double arrowRightRatio = .5;
	private double balloonSizeRatio = .8;
	private double vertexPosition = .5;

	public void setArrowRightRatio(double arrowRightRatio) {
		this.arrowRightRatio = arrowRightRatio;
	}

	public void setBalloonSizeRatio(double balloonSizeRatio) {
		this.balloonSizeRatio = balloonSizeRatio;
	}

	public void setVertexPosition(double vertexPosition) {
		this.vertexPosition = vertexPosition;
	}

	@Override
	public Dimension getPreferredSize(Dimension contentSize) {
		int body = contentSize.height + 2 * PAD;
		return new Dimension(contentSize.width + 2 * PAD, (int) Math.ceil(body / balloonSizeRatio));
	}

	@Override
	public Insets getInsets(Dimension size) {
		return new Insets(PAD, PAD, size.height - bodyHeight(size) + PAD, PAD);
	}

	@Override
	public Shape createOutline(Dimension size) {
		int body = bodyHeight(size);
		Area outline = new Area(new RoundRectangle2D.Double(0, 0, size.width - 1, body - 1, ARC, ARC));
		int arrow = size.height - body;
		if (arrow > 0) {
			Point vertex = getVertex(size);
			// The base is as wide as the arrow is high, kept clear of the body's rounded corners.
			double left = vertex.x - arrow * (1 - arrowRightRatio);
			double right = vertex.x + arrow * arrowRightRatio;
			double shift = Math.max(0, ARC / 2.0 - left) - Math.max(0, right - (size.width - 1 - ARC / 2.0));
			Path2D.Double triangle = new Path2D.Double();
			triangle.moveTo(left + shift, body - 2);
			triangle.lineTo(vertex.x, size.height - 1);
			triangle.lineTo(right + shift, body - 2);
			triangle.closePath();
			outline.add(new Area(triangle));
		}
		return outline;
	}

	@Override
	public Point getVertex(Dimension size) {
		return new Point((int) Math.round((size.width - 1) * vertexPosition), size.height - 1);
	}

	private int bodyHeight(Dimension size) {
		return (int) Math.round(size.height * balloonSizeRatio);
	}
}
