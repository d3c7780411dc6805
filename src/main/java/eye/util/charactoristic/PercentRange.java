package eye.util.charactoristic;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Documents that a value is a percent (5 means 5%) rather than a growth factor. */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PercentRange {
}
