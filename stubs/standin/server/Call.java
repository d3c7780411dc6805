// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeRecord;
import eye.transfer.EyeYaml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * One controller request: its path parts, query parameters, body and the account that sent it.
 * A PUT body is read as a record, except for the raw text of a trade import.
 */
final class Call {

	final String controller;
	final String action;
	final Map<String, String> params;
	final String rawBody;
	final EyeRecord body;
	Accounts.Account account;

	Call(String controller, String action, Map<String, String> params, String rawBody) {
		this.controller = controller;
		this.action = action;
		this.params = params;
		this.rawBody = rawBody;
		if (rawBody == null || action.equalsIgnoreCase("importTradesForIB")) {
			body = null;
		} else {
			try {
				body = new EyeYaml().loadRecord(rawBody);
			} catch (RuntimeException e) {
				throw StandInException.user("The stand-in server cannot read the record sent to " + controller + "/"
						+ action + ": " + e.getMessage());
			}
		}
	}

	String param(String key) {
		String value = params.get(key);
		return value == null || value.isEmpty() ? null : value;
	}

	String requireParam(String key) {
		String value = param(key);
		if (value == null) {
			throw StandInException.user(controller + "/" + action + " needs the parameter " + key);
		}
		return value;
	}

	Long longParam(String key) {
		String value = param(key);
		if (value == null) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw StandInException.user(key + " must be a number, not " + value);
		}
	}

	long requireLong(String key) {
		requireParam(key);
		return longParam(key);
	}

	/** a date in the client's server format, yyyy-MM-dd */
	Date dateParam(String key) {
		String value = param(key);
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
		} catch (ParseException e) {
			throw StandInException.user(key + " must be a date like 2024-01-31, not " + value);
		}
	}

	boolean flag(String key) {
		return "true".equalsIgnoreCase(param(key));
	}

	/** the body, which a PUT must have */
	EyeRecord requireBody() {
		if (body == null) {
			throw StandInException.user(controller + "/" + action + " needs a record in its body");
		}
		return body;
	}

	/** an administrator who asked to act on every account's records */
	boolean superAdmin() {
		return account != null && account.admin && flag("superAdminMode");
	}
}
