// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AccountControl (the login, the account page, the explorer and its group actions, and the
 * administrators' account tools) and TradeKingControl (logging in through a brokerage account).
 */
final class AccountControl {

	private final StandInServer server;

	AccountControl(StandInServer server) {
		this.server = server;
	}

	void register() {
		server.route("AccountControl/loadUserPrefs", this::loadUserPrefs);
		server.route("AccountControl/saveAcceptedTerms", this::saveAcceptedTerms);
		server.route("AccountControl/getHome", this::getHome);
		server.route("AccountControl/load", this::load);
		server.route("AccountControl/save", this::save);
		server.route("AccountControl/update", this::load);
		server.route("AccountControl/rename", this::rename);
		server.route("AccountControl/renameGroup", this::renameGroup);
		server.route("AccountControl/moveGroup", this::moveGroup);
		server.route("AccountControl/copyGroup", this::copyGroup);
		server.route("AccountControl/deleteGroup", this::deleteGroup);
		server.route("AccountControl/addAccount", this::addAccount);
		server.route("AccountControl/deleteAccount", this::deleteAccount);
		server.route("AccountControl/getAvailableRecords", this::getAvailableRecords);
		server.route("AccountControl/importObject", this::importObject);
		server.route("AccountControl/replaceCat", this::replaceCat);
		server.route("AccountControl/resetDB", this::resetDB);
		server.route("FormulaControl/addGroupDescription", this::addGroupDescription);
		server.route("TradeKingControl/findUserByBrokerageAccount", this::findUserByBrokerageAccount);
		server.route("TradeKingControl/registerUserByBrokerageAccount", this::registerUserByBrokerageAccount);
		server.route("TradeKingControl/clearToken", call -> new EyeRecord());
		for (String action : new String[] { "getAuthUrl", "request", "placeOrder" }) {
			server.route("TradeKingControl/" + action, call -> {
				throw StandInException.user("The stand-in server cannot reach the brokerage, so it cannot "
						+ "log in to it, read accounts or place orders there");
			});
		}
	}

	private Object loadUserPrefs(Call call) {
		server.accounts.loggedIn(call.account);
		return server.accounts.prefs(call.account);
	}

	private Object saveAcceptedTerms(Call call) {
		server.accounts.acceptTerms(call.account);
		return new EyeRecord();
	}

	private Object getHome(Call call) {
		EyeRecord reply = new EyeRecord();
		reply.add(server.store.home(call.account));
		return reply;
	}

	/** the account page; another account's only for an administrator */
	private Object load(Call call) {
		Accounts.Account account = call.account;
		Long id = call.longParam("id");
		if (id != null && id != account.id) {
			Accounts.Account other = server.accounts.byId(id);
			if (other == null || !call.account.admin) {
				throw StandInException.user("There is no account " + id + " you can open");
			}
			account = other;
		}
		return accountPage(account);
	}

	private Object save(Call call) {
		server.accounts.update(call.account, call.requireBody());
		return accountPage(call.account);
	}

	/**
	 * The account page: the login preferences (which the client also reads from a save) with the
	 * page's fields. The tear sheet goes as a ref, since a page takes no "x.id" keys.
	 */
	private EyeRecord accountPage(Accounts.Account account) {
		EyeRecord page = server.accounts.prefs(account);
		page.remove("tearSheet.id");
		page.set("recordAccount", account.name);
		page.setDescription(account.description);
		if (account.sendEmail != null) {
			page.set("sendEmail", account.sendEmail);
		}
		if (account.studentId != null) {
			page.set("studentId", account.studentId);
		}
		Long sheet = server.accounts.tearSheetId(account);
		RecordStore.Entry entry = sheet == null ? null : server.store.get(sheet);
		if (entry != null) {
			EyeData ref = new EyeData();
			ref.set("id", entry.id);
			ref.setLabel(entry.label());
			ref.setDescription(entry.description());
			page.set("tearSheet", ref);
		}
		return page;
	}

	private Object rename(Call call) {
		EyeRecord body = call.requireBody();
		Long id = body.getLong("id");
		String newLabel = body.getString("newLabel");
		if (id == null || newLabel == null || newLabel.trim().isEmpty()) {
			throw StandInException.user("A rename needs the id and the new label");
		}
		RecordStore.Entry entry = server.store.requireOwn(id, call);
		synchronized (server.store) {
			entry.body.setLabel(newLabel.trim());
			server.store.touch(entry);
		}
		return new EyeRecord();
	}

	/**
	 * Renames a group (a part of the labels "group:subgroup:name") in the listed records, or with
	 * "leaf" the name of the one record.
	 */
	private Object renameGroup(Call call) {
		EyeRecord body = call.requireBody();
		String original = body.getString("original");
		String replacement = body.getString("replacement");
		if (original == null || replacement == null || replacement.trim().isEmpty()) {
			throw StandInException.user("A rename needs the original and the new name");
		}
		boolean leaf = body.getBoolean("leaf");
		for (RecordStore.Entry entry : refs(body, call, true)) {
			List<String> parts = new ArrayList<>(Arrays.asList(entry.label().split("\\s*:\\s*")));
			if (leaf) {
				if (entry.label().trim().equals(original.trim())) {
					parts = new ArrayList<>(Arrays.asList(replacement.trim().split("\\s*:\\s*")));
				} else {
					parts.set(parts.size() - 1, replacement.trim());
				}
			} else {
				for (int i = 0; i < parts.size() - 1; i++) {
					if (parts.get(i).trim().equals(original.trim())) {
						parts.set(i, replacement.trim());
					}
				}
			}
			synchronized (server.store) {
				entry.body.setLabel(String.join(":", parts));
				server.store.touch(entry);
			}
		}
		return new EyeRecord();
	}

	/** gives the listed records to another account */
	private Object moveGroup(Call call) {
		EyeRecord body = call.requireBody();
		String target = body.getString("target");
		Accounts.Account to = server.accounts.get(target);
		if (to == null && !Accounts.GLOBAL.equals(target)) {
			throw StandInException.user("There is no account " + target);
		}
		if (Accounts.GLOBAL.equals(target) && !call.account.admin) {
			throw StandInException.user("Only an administrator may share records with every account");
		}
		List<RecordStore.Entry> entries = refs(body, call, true);
		synchronized (server.store) {
			for (RecordStore.Entry entry : entries) {
				entry.account = to == null ? Accounts.GLOBAL : to.name;
				server.store.touch(entry);
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Moved " + entries.size() + " records to " + target);
		return reply;
	}

	/** copies the listed records into the caller's account */
	private Object copyGroup(Call call) {
		List<RecordStore.Entry> entries = refs(call.requireBody(), call, false);
		for (RecordStore.Entry entry : entries) {
			server.store.create(call.account.name, entry.type, entry.body);
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Copied " + entries.size() + " records into your account");
		return reply;
	}

	private Object deleteGroup(Call call) {
		List<RecordStore.Entry> entries = refs(call.requireBody(), call, true);
		for (RecordStore.Entry entry : entries) {
			server.store.delete(entry);
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Deleted " + entries.size() + " records");
		return reply;
	}

	/** the records of "typed-refs": [type, id, label] each */
	private List<RecordStore.Entry> refs(EyeRecord body, Call call, boolean own) {
		Object refs = body.get("typed-refs");
		if (!(refs instanceof List)) {
			throw StandInException.user("The request has no typed-refs");
		}
		List<RecordStore.Entry> out = new ArrayList<>();
		for (Object ref : (List<?>) refs) {
			if (!(ref instanceof List) || ((List<?>) ref).size() < 2 || !(((List<?>) ref).get(1) instanceof Number)) {
				throw StandInException.user("A typed ref is [type, id, label], not " + ref);
			}
			long id = ((Number) ((List<?>) ref).get(1)).longValue();
			out.add(own ? server.store.requireOwn(id, call) : server.store.require(id, call));
		}
		return out;
	}

	/** describes a group of formulas: the formula "Template:&lt;group&gt;" holds the description */
	private Object addGroupDescription(Call call) {
		EyeRecord body = call.requireBody();
		String label = body.getLabel();
		if (label == null) {
			throw StandInException.user("A group description needs the group's label");
		}
		Long id = body.getLong("id");
		RecordStore.Entry entry = id == null ? server.store.findOwn(call.account.name, EyeType.macro, label)
				: server.store.requireOwn(id, call);
		if (entry == null) {
			EyeRecord formula = new EyeRecord();
			formula.setLabel(label);
			formula.setDescription(body.getDescription());
			server.store.create(call.account.name, EyeType.macro, formula);
		} else {
			synchronized (server.store) {
				entry.body.setDescription(body.getDescription());
				server.store.touch(entry);
			}
		}
		return new EyeRecord();
	}

	private Object addAccount(Call call) {
		requireAdmin(call);
		EyeRecord body = call.requireBody();
		Accounts.Account account = server.accounts.add(body.getName(), body.getString("password"), body.getLabel(),
				body.getDescription());
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Added the account " + account.name);
		return reply;
	}

	private Object deleteAccount(Call call) {
		requireAdmin(call);
		String name = call.requireParam("account");
		server.accounts.remove(name);
		for (RecordStore.Entry entry : server.store.own(name, null)) {
			server.store.delete(entry);
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Deleted the account " + name + " and its records");
		return reply;
	}

	/** "listings": the accounts for an administrator, else the records of a type the caller sees */
	private Object getAvailableRecords(Call call) {
		String type = call.requireParam("dataType");
		EyeTable table = new EyeTable("listings");
		if (type.equals(EyeType.account.name())) {
			requireAdmin(call);
			table.addColumn("name", EyeType.String);
			table.addColumn("label", EyeType.String);
			table.addColumn("id", EyeType.Long);
			table.addColumn("roles", EyeType.String);
			table.addColumn("status", EyeType.Integer);
			table.addColumn("last login", EyeType.DateTime);
			for (Accounts.Account account : server.accounts.all()) {
				table.addRow(account.name, account.label, account.id, account.roles(), server.accounts.status(account),
						account.lastLogin == null ? null : account.lastLogin.getTime());
			}
		} else {
			EyeType wanted;
			try {
				wanted = EyeType.valueOf(type);
			} catch (IllegalArgumentException e) {
				throw StandInException.user("There is no record type " + type);
			}
			table.addColumn("label", EyeType.String);
			table.addColumn("description", EyeType.String);
			table.addColumn("owner", EyeType.String);
			table.addColumn("id", EyeType.Long);
			for (RecordStore.Entry entry : server.store.visible(call.account, Arrays.asList(wanted))) {
				table.addRow(entry.label(), entry.description(), entry.account, entry.id);
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		return reply;
	}

	/** an administrator stores a record given as YAML, for the account it names or for himself */
	private Object importObject(Call call) {
		requireAdmin(call);
		EyeType type;
		try {
			type = EyeType.valueOf(call.requireParam("dataType"));
		} catch (IllegalArgumentException e) {
			throw StandInException.user("There is no record type " + call.param("dataType"));
		}
		EyeRecord body = call.requireBody();
		Object owner = body.get("recordAccount");
		String account = owner != null && server.accounts.get(owner.toString()) != null ? owner.toString()
				: call.account.name;
		RecordStore.Entry entry = server.store.create(account, type, body);
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Imported " + entry.label() + " as record " + entry.id + " of " + account);
		return reply;
	}

	/** renames a label group in every record */
	private Object replaceCat(Call call) {
		requireAdmin(call);
		EyeRecord body = call.requireBody();
		String current = body.getString("current");
		String rename = body.getString("rename");
		if (current == null || rename == null) {
			throw StandInException.user("replaceCat needs current and rename");
		}
		int count = 0;
		for (RecordStore.Entry entry : server.store.all()) {
			String label = entry.label();
			if (label.equals(current) || label.startsWith(current + ":")) {
				synchronized (server.store) {
					entry.body.setLabel(rename + label.substring(current.length()));
					server.store.touch(entry);
				}
				count++;
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Renamed " + count + " records");
		return reply;
	}

	/** deletes every record but the shared ones */
	private Object resetDB(Call call) {
		requireAdmin(call);
		int count = 0;
		for (RecordStore.Entry entry : server.store.all()) {
			if (!entry.account.equals(Accounts.GLOBAL)) {
				server.store.delete(entry);
				count++;
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Deleted " + count + " records; the shared ones stay");
		return reply;
	}

	/** the login through a brokerage: the account linked to the brokerage account, if any */
	private Object findUserByBrokerageAccount(Call call) {
		String brokerageAccount = call.requireParam("account");
		Accounts.Account account = server.accounts.byBrokerageAccount(brokerageAccount);
		if (account == null) {
			EyeRecord reply = new EyeRecord();
			reply.set("found-record", false);
			return reply;
		}
		return brokerageLogin(account);
	}

	/** a new account for a brokerage account; it has no subscription */
	private Object registerUserByBrokerageAccount(Call call) {
		String brokerageAccount = call.requireParam("account");
		if (server.accounts.byBrokerageAccount(brokerageAccount) != null) {
			throw StandInException.user("That brokerage account already has an account");
		}
		Accounts.Account account = server.accounts.add(call.requireParam("email"), null, call.param("label"), null);
		server.accounts.linkBrokerage(account, brokerageAccount, "Ally Invest");
		return brokerageLogin(account);
	}

	private EyeRecord brokerageLogin(Accounts.Account account) {
		EyeRecord reply = server.accounts.prefs(account);
		reply.set("found-record", true);
		reply.set("password", EncryptUtil.encrypt(account.password));
		return reply;
	}

	static void requireAdmin(Call call) {
		if (!call.account.admin) {
			throw StandInException.user("Only an administrator may do that");
		}
	}
}
