package eye.client.batch;

import eye.util.DateUtil;
import eye.util.DataEntryException;

import java.util.Date;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * Reads a Date option given as epoch millis (-started 1568755427915) or as a date the user types
 * (-start 01/01/2004, or 2004-01-01 as ClientJob.debug passes it).
 */
public class DateOptionHandler extends OneArgumentOptionHandler<Date> {

	public DateOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Date> setter) {
		super(parser, option, setter);
	}

	@Override
	public String getDefaultMetaVariable() {
		// Shown in the usage text, as in -start DATE.
		return "DATE";
	}

	@Override
	protected Date parse(String argument) throws CmdLineException {
		// a year alone, e.g. 2004, is a date; longer numbers are millis
		if (argument.matches("\\d{5,}"))
			return new Date(Long.parseLong(argument));
		try {
			return DateUtil.parseUserDate(argument);
		} catch (DataEntryException e) {
			// A date that doesn't parse becomes an args4j error that names the option, followed by
			// DateUtil's message.
			throw new CmdLineException(owner, option.toString() + ": " + e.getMessage(), e);
		}
	}
}
