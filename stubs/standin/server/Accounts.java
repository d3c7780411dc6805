// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The accounts. The settings file names them, one a line: "name = password | label | roles", the
 * roles being admin, student, professor and moneyManager. What changes while the stand-in runs
 * (accepted terms, the account page's fields, accounts added by an administrator or through a
 * brokerage login) is kept in a file in the data folder.
 * <p>
 * Every account starts without a subscription: its status is 2, so the client shows its
 * "new subscription" message and stays on the login page. Only setPaid, a Java call for tests
 * that run the stand-in in their own JVM, gives an account status 1; the flag is held in memory
 * only and nothing read from a request or a file touches it.
 */
final class Accounts {

	static final String GLOBAL = "Global";
	static final int STATUS_PAID = 1;
	static final int STATUS_UNPAID = 2;

	static final String SUBSCRIPTION_MESSAGE = "You need a new subscription to use this account. "
			+ "The stand-in server has no way to buy one.";

	/** One account. */
	static final class Account {
		final String name;
		String password;
		long id;
		String label;
		String description;
		boolean admin, student, professor, moneyManager;
		boolean acceptedTerms;
		boolean created;
		String brokerage = "Simulator";
		String brokerageAccount;
		Boolean sendEmail;
		EyeData tearSheet;
		String studentId;
		Date lastLogin;

		Account(String name) {
			this.name = name;
		}

		String roles() {
			List<String> roles = new ArrayList<>();
			if (admin) {
				roles.add("admin");
			}
			if (student) {
				roles.add("student");
			}
			if (professor) {
				roles.add("professor");
			}
			if (moneyManager) {
				roles.add("moneyManager");
			}
			return String.join(",", roles);
		}
	}

	private final Map<String, Account> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> paid = new HashSet<>();
	private final File stateFile;
	private final RecordStore store;

	Accounts(File settings, File stateFile, RecordStore store) {
		this.stateFile = stateFile;
		this.store = store;
		readSettings(settings);
		readState();
		for (Account account : byName.values()) {
			if (account.id == 0) {
				account.id = store.allocateId();
			}
		}
		save();
	}

	synchronized void setPaid(String name, boolean isPaid) {
		Account account = byName.get(name);
		if (account == null) {
			throw new IllegalArgumentException("No account " + name);
		}
		if (isPaid) {
			paid.add(account.name);
		} else {
			paid.remove(account.name);
		}
	}

	synchronized int status(Account account) {
		return paid.contains(account.name) ? STATUS_PAID : STATUS_UNPAID;
	}

	synchronized Account get(String name) {
		return name == null ? null : byName.get(name);
	}

	synchronized Account byId(long id) {
		for (Account account : byName.values()) {
			if (account.id == id) {
				return account;
			}
		}
		return null;
	}

	synchronized Account byBrokerageAccount(String brokerageAccount) {
		for (Account account : byName.values()) {
			if (brokerageAccount.equals(account.brokerageAccount)) {
				return account;
			}
		}
		return null;
	}

	synchronized Collection<Account> all() {
		return new ArrayList<>(byName.values());
	}

	/**
	 * The account a request comes from. A missing, unknown or wrong login answers 410, and so does
	 * an account without a subscription, except for the calls of the login itself.
	 */
	Account authenticate(Call call) {
		String path = (call.controller + "/" + call.action).toLowerCase();
		boolean brokerageLogin = call.controller.equalsIgnoreCase("TradeKingControl");
		String name = call.param("userName");
		String encoded = call.param("password");
		if (name == null || encoded == null) {
			if (brokerageLogin) {
				return null;
			}
			throw StandInException.login("Please log in.");
		}
		Account account = get(name);
		if (account == null) {
			if (brokerageLogin) {
				return null;
			}
			throw StandInException.login("Unknown user or wrong password.");
		}
		String password;
		try {
			password = EncryptUtil.decrype(encoded);
		} catch (RuntimeException e) {
			throw StandInException.login("Unknown user or wrong password.");
		}
		if (!password.equals(account.password)) {
			throw StandInException.login("Unknown user or wrong password.");
		}
		boolean loginCall = brokerageLogin || path.equals("accountcontrol/loaduserprefs")
				|| path.equals("accountcontrol/saveacceptedterms");
		if (!loginCall && status(account) != STATUS_PAID) {
			throw StandInException.login(SUBSCRIPTION_MESSAGE);
		}
		return account;
	}

	/** what AccountControl/loadUserPrefs answers, which the client reads on every login */
	synchronized EyeRecord prefs(Account account) {
		EyeRecord prefs = new EyeRecord();
		prefs.setId(account.id);
		prefs.setName(account.name);
		prefs.setLabel(account.label);
		prefs.set("status", status(account));
		prefs.set("isStudent", account.student);
		prefs.set("isProfessor", account.professor);
		prefs.set("isMoneyManager", account.moneyManager);
		prefs.set("acceptedTerms", account.acceptedTerms);
		prefs.set("brokerage", account.brokerage);
		if (account.brokerageAccount != null) {
			prefs.set("brokerageAccount", account.brokerageAccount);
		}
		Long tearSheet = tearSheetId(account);
		if (tearSheet != null) {
			prefs.set("tearSheet.id", tearSheet);
		}
		return prefs;
	}

	/** the tear sheet the account chose, else the shared "Synopsis" formula */
	Long tearSheetId(Account account) {
		if (account.tearSheet != null && account.tearSheet.get("id") instanceof Number) {
			return ((Number) account.tearSheet.get("id")).longValue();
		}
		RecordStore.Entry synopsis = store.findGlobal(eye.transfer.EyeType.macro, "Synopsis");
		return synopsis == null ? null : synopsis.id;
	}

	synchronized void loggedIn(Account account) {
		account.lastLogin = new Date();
		save();
	}

	synchronized void acceptTerms(Account account) {
		account.acceptedTerms = true;
		save();
	}

	/** the fields of the account page */
	synchronized void update(Account account, EyeRecord page) {
		if (page.getLabel() != null) {
			account.label = page.getLabel();
		}
		account.description = page.getDescription();
		if (page.get("brokerage") instanceof String) {
			account.brokerage = page.getString("brokerage");
		}
		if (page.get("sendEmail") instanceof Boolean) {
			account.sendEmail = (Boolean) page.get("sendEmail");
		}
		account.tearSheet = page.get("tearSheet") instanceof EyeData ? (EyeData) page.get("tearSheet") : null;
		account.studentId = page.get("studentId") == null ? null : page.get("studentId").toString();
		save();
	}

	/** adds an account, which has no subscription */
	synchronized Account add(String name, String password, String label, String description) {
		if (name == null || name.trim().isEmpty()) {
			throw StandInException.user("An account needs a name");
		}
		if (byName.containsKey(name.trim())) {
			throw StandInException.user("There already is an account " + name);
		}
		Account account = new Account(name.trim());
		account.password = password == null || password.isEmpty() ? newPassword() : password;
		account.label = label == null ? name : label;
		account.description = description;
		account.created = true;
		account.id = store.allocateId();
		byName.put(account.name, account);
		save();
		return account;
	}

	/** removes an account added while the stand-in ran; the settings file's accounts stay */
	synchronized void remove(String name) {
		Account account = byName.get(name);
		if (account == null) {
			throw StandInException.user("There is no account " + name);
		}
		if (!account.created) {
			throw StandInException.user(name + " comes from the accounts file; remove it there");
		}
		byName.remove(account.name);
		paid.remove(account.name);
		save();
	}

	synchronized void linkBrokerage(Account account, String brokerageAccount, String brokerage) {
		account.brokerageAccount = brokerageAccount;
		account.brokerage = brokerage;
		save();
	}

	static String newPassword() {
		byte[] bytes = new byte[9];
		new SecureRandom().nextBytes(bytes);
		return EncryptUtil.encrypt(new String(bytes, StandardCharsets.ISO_8859_1)).replaceAll("[^A-Za-z0-9]", "x");
	}

	private void readSettings(File settings) {
		if (!settings.isFile()) {
			throw new IllegalStateException("The accounts file " + settings.getAbsolutePath() + " is missing");
		}
		Properties properties = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + settings, e);
		}
		for (String name : properties.stringPropertyNames()) {
			String[] parts = properties.getProperty(name).split("\\|", -1);
			Account account = new Account(name.trim());
			account.password = parts[0].trim();
			account.label = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim() : account.name;
			if (parts.length > 2) {
				setRoles(account, parts[2]);
			}
			byName.put(account.name, account);
		}
	}

	private static void setRoles(Account account, String roles) {
		for (String role : roles.split(",")) {
			switch (role.trim()) {
			case "":
				break;
			case "admin":
				account.admin = true;
				break;
			case "student":
				account.student = true;
				break;
			case "professor":
				account.professor = true;
				break;
			case "moneyManager":
				account.moneyManager = true;
				break;
			default:
				throw new IllegalStateException("Unknown role '" + role.trim() + "' for " + account.name
						+ "; the roles are admin, student, professor and moneyManager");
			}
		}
	}

	private void readState() {
		EyeRecord state = YamlFiles.load(stateFile);
		if (state == null || !(state.get("accounts") instanceof List)) {
			return;
		}
		for (Object item : (List<?>) state.get("accounts")) {
			EyeData data = (EyeData) item;
			String name = data.getName();
			Account account = byName.get(name);
			if (account == null) {
				if (!data.getBoolean("created")) {
					// an account the settings file no longer names
					continue;
				}
				account = new Account(name);
				account.created = true;
				account.password = EncryptUtil.decrype(data.getString("password"));
				setRoles(account, data.get("roles") == null ? "" : data.getString("roles"));
				byName.put(name, account);
			}
			account.id = data.getLong("id");
			account.acceptedTerms = data.getBoolean("acceptedTerms");
			if (data.get("label") != null) {
				account.label = data.getString("label");
			}
			account.description = data.getString("description");
			if (data.get("brokerage") != null) {
				account.brokerage = data.getString("brokerage");
			}
			account.brokerageAccount = data.getString("brokerageAccount");
			account.sendEmail = (Boolean) data.get("sendEmail");
			account.tearSheet = data.get("tearSheet") instanceof EyeData ? (EyeData) data.get("tearSheet") : null;
			account.studentId = data.getString("studentId");
			account.lastLogin = (Date) data.get("lastLogin");
		}
	}

	private void save() {
		List<EyeData> list = new ArrayList<>();
		for (Account account : byName.values()) {
			EyeData data = new EyeData();
			data.includeNull = false;
			data.setName(account.name);
			data.set("id", account.id);
			data.set("acceptedTerms", account.acceptedTerms);
			data.set("label", account.label);
			data.set("description", account.description);
			data.set("brokerage", account.brokerage);
			data.set("brokerageAccount", account.brokerageAccount);
			data.set("sendEmail", account.sendEmail);
			data.set("tearSheet", account.tearSheet);
			data.set("studentId", account.studentId);
			data.set("lastLogin", account.lastLogin);
			if (account.created) {
				data.set("created", true);
				data.set("password", EncryptUtil.encrypt(account.password));
				data.set("roles", account.roles());
			}
			list.add(data);
		}
		EyeRecord state = new EyeRecord();
		state.set("accounts", list);
		YamlFiles.save(stateFile, state);
	}
}
