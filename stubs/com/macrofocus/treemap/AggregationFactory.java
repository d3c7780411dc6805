// Stand-in for com.macrofocus.treemap, written from the project's call sites only.
package com.macrofocus.treemap;

import java.util.List;
import java.util.Objects;

/**
 * The aggregations a field can use: numbers are averaged, skipping nulls and NaN; other values
 * keep the value all leaves share.
 */
public final class AggregationFactory {

	public static final Aggregation AVERAGE_AGGREGATION = new Aggregation() {
		@Override
		public Object aggregate(List<Object> values) {
			double sum = 0;
			int count = 0;
			for (Object v : values) {
				if (isNumber(v)) {
					sum += ((Number) v).doubleValue();
					count++;
				}
			}
			return count == 0 ? null : sum / count;
		}

		@Override
		public String toString() {
			return "average";
		}
	};

	/** The value every leaf has, or null when they differ. */
	public static final Aggregation SAME_AGGREGATION = new Aggregation() {
		@Override
		public Object aggregate(List<Object> values) {
			if (values.isEmpty())
				return null;
			Object first = values.get(0);
			for (Object v : values) {
				if (!Objects.equals(first, v))
					return null;
			}
			return first;
		}

		@Override
		public String toString() {
			return "same";
		}
	};

	private AggregationFactory() {
	}

	private static boolean isNumber(Object v) {
		return v instanceof Number && !Double.isNaN(((Number) v).doubleValue());
	}
}
