// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The administrators' calls, answered as text: AdminControl/checkStatus and reportGC, and the
 * actions typed in the admin panel (AdminContentControl/&lt;action&gt; and AdminWorld/&lt;action&gt;,
 * with their key=value lines as parameters): help, status, accounts, account, records.
 */
final class AdminControl {

	private final StandInServer server;

	AdminControl(StandInServer server) {
		this.server = server;
	}

	void register() {
		server.route("AdminControl/checkStatus", call -> status());
		server.route("AdminControl/reportGC", call -> gc());
		server.route("AdminContentControl/*", this::action);
		server.route("AdminWorld/*", this::action);
	}

	private Object action(Call call) {
		AccountControl.requireAdmin(call);
		switch (call.action) {
		case "help":
			return "<HTML><h3>Stand-in admin actions</h3><ul><li>status: uptime, counts and memory</li>"
					+ "<li>accounts: every account</li><li>account (account=name): one account and its records</li>"
					+ "<li>records (optional account=name, type=pickFilter...): the records</li></ul>";
		case "status":
			return status();
		case "accounts": {
			StringBuilder out = new StringBuilder("<HTML><table><tr><th>name</th><th>label</th><th>roles</th><th>status</th></tr>");
			for (Accounts.Account account : server.accounts.all()) {
				out.append("<tr><td>").append(account.name).append("</td><td>").append(account.label).append("</td><td>")
						.append(account.roles()).append("</td><td>").append(server.accounts.status(account)).append("</td></tr>");
			}
			return out.append("</table>").toString();
		}
		case "account": {
			String name = call.param("account") != null ? call.param("account") : call.param("name");
			Accounts.Account account = server.accounts.get(name);
			if (account == null) {
				throw StandInException.user("There is no account " + name);
			}
			return "<HTML><h3>" + account.name + "</h3>label: " + account.label + "<br>id: " + account.id + "<br>roles: "
					+ account.roles() + "<br>status: " + server.accounts.status(account) + "<br>accepted terms: "
					+ account.acceptedTerms + "<br>last login: " + format(account.lastLogin) + "<br>records: "
					+ server.store.own(account.name, null).size();
		}
		case "records": {
			String owner = call.param("account");
			String type = call.param("type");
			StringBuilder out = new StringBuilder("<HTML><table><tr><th>id</th><th>type</th><th>owner</th><th>label</th></tr>");
			for (RecordStore.Entry entry : server.store.all()) {
				if ((owner == null || entry.account.equals(owner)) && (type == null || entry.type.name().equals(type))) {
					out.append("<tr><td>").append(entry.id).append("</td><td>").append(entry.type.name()).append("</td><td>")
							.append(entry.account).append("</td><td>").append(entry.label()).append("</td></tr>");
				}
			}
			return out.append("</table>").toString();
		}
		default:
			throw StandInException.user("The stand-in has no admin action " + call.action + "; try help");
		}
	}

	private String status() {
		Runtime runtime = Runtime.getRuntime();
		Map<EyeType, Integer> counts = new TreeMap<>();
		for (RecordStore.Entry entry : server.store.all()) {
			counts.merge(entry.type, 1, Integer::sum);
		}
		return "<HTML><h3>Stand-in server</h3>up since " + format(new Date(server.started)) + "<br>port "
				+ server.getPort() + "<br>data folder " + server.dataDir.getAbsolutePath() + "<br>accounts "
				+ server.accounts.all().size() + "<br>records " + counts + "<br>tickers " + server.market.tickers.size()
				+ " from " + format(server.market.start) + "<br>memory used "
				+ (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + " MB of " + runtime.maxMemory() / (1024 * 1024)
				+ " MB";
	}

	private static String gc() {
		Runtime runtime = Runtime.getRuntime();
		long before = runtime.totalMemory() - runtime.freeMemory();
		System.gc();
		long after = runtime.totalMemory() - runtime.freeMemory();
		return "heap used before " + before / 1024 + " KB, after collecting " + after / 1024 + " KB, total "
				+ runtime.totalMemory() / 1024 + " KB, max " + runtime.maxMemory() / 1024 + " KB";
	}

	private static String format(Date date) {
		return date == null ? "never" : new SimpleDateFormat("MMM d, yyyy h:mm a").format(date);
	}
}
