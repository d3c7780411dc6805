package eye.util.charactoristic;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Documents that a value is a growth factor around 1 (1.05 means 5% growth) rather than a
 * percent.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.FIELD })
public @interface GeoRange {
}
