// Stand-in for com.jidesoft.chart.model, written from the project's call sites only.
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.Annotation;

/**
 * A chart model that also carries annotations.
 */
public interface AnnotatedChartModel extends ChartModel {

	int getAnnotationCount();

	Annotation getAnnotation(int index);

	boolean isAnnotationsVisible();

	void setAnnotationsVisible(boolean visible);
}
