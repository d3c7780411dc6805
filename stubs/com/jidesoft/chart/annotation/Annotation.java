// Stand-in for com.jidesoft.chart.annotation, written from the project's call sites only.
package com.jidesoft.chart.annotation;

/**
 * Something an annotated chart model carries along with its points.
 */
public interface Annotation {
}
