/*
 * Turns the brokerage's XML responses into order state, account ids, balance HTML, positions and
 * logins, using parse, parseList and the require helpers inherited from RestXmlService. Order
 * replies pass through checkForError, and execution reports are decoded by the Status enum before
 * parseOrder decides whether to fill, throw or wait. parsePositions imports holdings under the
 * brokerage's label and gathers positions dated today into a map for brokerage.fillHistory.
 * fillInHistory takes such a map with a transaction list and sets start dates. parseMember either
 * logs in directly or registers the account after prompting the user.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.stock.HasAccountView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.transfer.RestXmlService;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TradeKingParser extends RestXmlService {

	/**
	 * Fetches the instance registered with the service environment; the constructor marks it as a
	 * global service.
	 */
	public static TradeKingParser get() {
		return ServiceEnv.get().requireService(TradeKingParser.class);
	}
	/**
	 * Supplies the position label and history lookup to parsePositions, so it must be set before
	 * that runs, or getPosLabel throws NullPointerException.
	 */
	public TradeKingService brokerage;
	public TradeKingParser() {
		globalService = true;
	}

	/**
	 * Prefix for order messages: the HTML marker followed by the ticker's HTML label.
	 */
	public String createHtmlPrefix(EyeOrder order) {
		return "<HTML>" + order.getTicker().getHtmlLabel();
	}

	/**
	 * A long error text throws before the client order id is stored as the order's contract.
	 */
	public void extractOrderId(String s, EyeOrder order) {
		Element body = parse(s, "response");
		checkForError(body);
		order.setContract(requireText(body, "clientorderid"));
	}

	/**
	 * The map is consumed: each transaction removes its symbol, so only the first transaction per
	 * symbol sets the start date. Symbols left afterwards had no transaction and are reported.
	 */
	public void fillInHistory(HashMap<String, EyePosition> copy, String s) {
		for (Element d : parseList(s, "transaction")) {
			EyePosition p = copy.remove(requireText(d, "sym"));
			if (p != null) {
				p.start = requireDate(d, "tradedate");
			}
		}
		if (copy.size() > 0) {
		ServiceEnv.report("Could not find history for the following positions" + copy.values());
		}
	}

	/**
	 * Only the exact text "close" means closed; any other value, even "Close", counts as open.
	 */
	public boolean isOpen(String s) {
		Element response = parse(s, "response");
		if (requireText(response, "current").equals("close")) {
			return false;
		}
		return true;
	}

	/**
	 * Logs out only when the current page's widget is an account view.
	 */
	public void loginError(String msg) {
		RenderingService.get().emergencyReport(msg);
		if (Env.getPage().getWidget() instanceof HasAccountView) {
			HasAccountView.logout();
		}
	}

	/**
	 * Several accounts trigger a warning and the first is used; an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public String parseAccount(String s) {
		Elements list = parseList(s, "accountsummary");
		if (list.size() > 1) {
			RenderingService.get().emergencyReport(
					"Our development team could not decide if it was worth supporting multiple accounts. \nCurrently, we simply select the first account. \n\n Please help us resolve this debate by emailing support@tradeapp.example to request\n multiple account support. ");
		}
		return requireText(list.get(0), "account");
	}

	public String parseBalance(String s) {
		Element response = parse(s, "accountbalance");
		return new BalanceParser().parse(response);
	}

	public String parseError(String s) {
		return null;
	}

	/**
	 * Stops at the first holding whose symbol matches the order's ticker, and appends a sentence
	 * only for a positive quantity, so zero or negative holdings leave accum untouched.
	 */
	public void parseGiveStatus(String s, EyeOrder o, StringBuilder accum) {
		for (Element e : parseList(s, "holding")) {
			String sym = requireText(e, "sym");
			if (o.getTicker().getSymbol().equals(sym)) {
				double dollars = requireDouble(e, "marketvalue");
				int qty = requireInt(e, "qty");
				if (qty > 0) {
					accum.append(
							"You own " + qty + " shares of " + o.getTicker().getHtmlLabel() 
							+ " valued at " + NumberUtil.formatCash(dollars) + ".");
				}
				return;
			}
		}
	}

	public void parseMember(String s) {
		Element account = parse(s, "account");
		String accountId = requireText(account, "account");
		EyeRecord info = HttpConnectionService.get().get("/TradeKingControl/findUserByBrokerageAccount", "account", accountId);
		// The server reply must carry "found-record"; a known account logs in at once and skips
		// the stock-trading check.
		boolean found = (Boolean) info.require("found-record");
		if (found) {
			EqClientAuthService.get().loginViaBrokerage(info);
		} else {
			if (!requireBoolean(account, "stocktrading")) {
				loginError("Your account must able to trade stocks");
				return;
			}
			EyeMap args = new EyeMap();
			args.put("account", accountId);
			// asks the user for email and name, then registers the brokerage account
			new LazyAction() {
				public void run() {
					// Starting from "" forces at least one prompt.
					String email = "";
					// Repeats the prompt until the text contains "@"; an empty or cancelled entry
					// keeps asking.
					while(email == null || email.indexOf("@") == -1) {
						email = JOptionPane.showInputDialog(S.root, "Please enter your email",
								"Email", JOptionPane.QUESTION_MESSAGE);
					}
					args.put("email", email);
					String name = "";
					// Accepts letters, spaces, dots, apostrophes and hyphens; a cancelled dialog
					// returns null and asks again.
					while(name == null || !name.matches("^[\\p{L} .'-]+$")) {
						name = JOptionPane.showInputDialog(S.root, "Please enter your name",
								"Full Name", JOptionPane.QUESTION_MESSAGE);
					}
					args.put("label", name);

					// The registration call and login are handed to runLazy under "save" only
					// after both prompts have valid answers.
					TradeKingParser.this.runLazy("save", new Runnable() {
						public void run() {
							EyeRecord info = HttpConnectionService.get().get("/TradeKingControl/registerUserByBrokerageAccount", args);
							EqClientAuthService.get().loginViaBrokerage(info);
						}
					});
				};
			};
		}
	}

	/**
	 * Returns true only for Filled, storing the "lastpx" attribute as price. DoneForDay is tested
	 * before the cancel check because it also counts as pending. With stat "4", Canceled marks the
	 * order as error and throws "... has been canceled". A pending order with a positive limit
	 * gets a limit message, and every other case returns false.
	 */
	public boolean parseOrder(EyeOrder order, String s) {
		Element body = parse(s, "ExecRpt");
		Status curStatus = getStatus(body);
		if (curStatus.isFilled()) {
			order.setPrice(requireAttrDouble(body, "lastpx"));
			return true;
		} else if (curStatus == Status.DoneForDay) {
			throw new OrderException("Market is closed for the day");
		} else if (curStatus.isCanceled()) {
			order.state = EyeOrder.State.error;
			String msg = createHtmlPrefix(order) + " has been " + curStatus;
			throw new OrderException(msg); 
		} else if (curStatus.isPending()) {
			if (order.limit > 0) {
				String msg = createHtmlPrefix(order) + " order has been placed, but not yet filled.";	
				order.setLimitMessage(msg);
				return false;
			}
		}
		return false;
	}

	public void parsePositions(String s) {
		ClientPositionService cp = ClientPositionService.get();
		String posLabel = brokerage.getPosLabel();
		cp.startImport(posLabel);
		Elements list = parseList(s, "holding");
		cp.updatedPrices = new Date();
		TickerService tsvc = TickerService.get();
		HashMap<String, EyePosition> copy = new HashMap();
		for (Element e : list) {

			// Taken as an absolute value, so a negative purchase price becomes positive; a zero
			// price skips the holding.
			double cost = Math.abs(requireDouble(e, "purchaseprice"));
			if (cost == 0) {
				continue;
			}
			// The cast truncates toward zero, so a quantity of 10.7 imports as 10.
			int qty = (int) requireDouble(e, "qty");
			String name = requireText(e, "sym");
			TickerService.Ticker t = tsvc.getTickerByName(name);
			if (t == null) {
				ServiceEnv.report(name + " ticker not found in Market Desk, so skipping");
				continue;
			}
			// Symbols with non-letter characters, such as "BRK.B", are skipped after the ticker
			// lookup, without a report.
			if (!StringUtils.isAlpha(name)) {
				continue;
			}
			EyePosition position = cp.importPosition(name, qty, cost, posLabel);
			if (position != null) {
				position.setCurPrice(requireDouble(e, "price"));
				// positions imported today still need their start date from the history
				if (DateUtil.isToday(position.start)) {
					copy.put(position.getTicker().getSymbol(), position);
				}
			}
		}
		// History is requested only when some imported position is dated today.
		if (copy.size() > 0) {
			brokerage.fillHistory(copy);
		}
		ClientPositionService.get().finishImportPositions(posLabel);
	}

	public List<TickerService.Ticker> parseWatchlist(String s) {
		return null;
	}

	/**
	 * The ask price becomes the per-share estimate; an ask of 0 counts as no quote and raises a
	 * UserException.
	 */
	public void update(EyeOrder order, String s) {
		Element body = parse(s, "response");
		checkForError(body);
		double price = requireDouble(body, "ask");
		if (price == 0) {
			Log.warning("No price in " + body);
			throw new UserException("Could not get price for " + order.getTicker(), false);
		}
		order.estimatePerShare = price;
	}

	
	/**
	 * Parses the named attribute's text; non-numeric text throws NumberFormatException.
	 */
	protected double requireAttrDouble(Element e, String name) {
		return Double.parseDouble(requireAttrString(e, name));
	}

	protected int requireAttrInt(Element e, String name) {
		return Integer.parseInt(requireAttrString(e, name));
	}

	protected String requireAttrString(Element e, String name) {
		String s = e.attr(name);
		if (s == null) {
			throw new IllegalStateException(e + " must have " + name);
		}
		return s;
	}

	// error texts of up to 10 characters are not treated as errors
	private void checkForError(Element body) {
		 // Reads the trimmed text of the first error element; a response without one throws
		 // IndexOutOfBoundsException at get(0).
		 String err = body.getElementsByTag("error").get(0).text().trim();
		if (err.length() > 10) {
			throw new OrderException("<HTML> Trade King:" + err);
		}
	}

	private Status getStatus(Element body) {
		Status curStatus = Status.status(body.attr("stat"));
		return curStatus;
	}
	
	/**
	 * Order failures pass true to UserException, unlike update's missing-price error, which passes
	 * false.
	 */
	@SuppressWarnings("serial")
	public class OrderException extends UserException {

		public OrderException(String msg) {
			super(msg, true);
		}
		
	}
	
	/**
	 * Execution statuses decoded from single-character stat codes. isCanceled and isPending split
	 * the constants: Filled is neither, and every other constant is exactly one of the two.
	 */
	public static enum Status {
		New, PartuallyFilled, Filled, DoneForDay, Canceled, Replaced, PendingCancel, Stopped, Rejected, Suspended, PendingNew, Calculated, Expired, AcceptedForBidding, PendingReplace;
		
		// maps the "stat" code of an execution report; unknown codes give null
		public static Status status(String s) {
			 switch (s) {
			 case "0":
				 return New;

			 case "1":
				 return PartuallyFilled;

			 case "2":
				 return Filled;

			 case "3":
				 return Status.DoneForDay;

			 case "4":
				 return Canceled;

			 case "5":
				 return Replaced;

			 case "6":
				 return PendingCancel;

			 case "7":
				 return Stopped;

			 case "8":
				 return Rejected;

			 case "9":
				 return Suspended;

			 case "A":
				 return PendingNew;

			 case "B":
				 return Calculated;

			 case "C":
				 return Expired;

			 case "D":
				 return AcceptedForBidding;

			 case "E":
				 return PendingReplace;
			 }
			 return null;
		}
		
		public boolean isCanceled() {
			switch(this) {
				case PartuallyFilled:
				case DoneForDay:
				case PendingNew:
				case Calculated:
				case Filled: 
				case AcceptedForBidding:
				case New: return false;
				
				case Canceled:
				case Replaced:
				case PendingCancel:
				case Stopped:
				case Rejected:
				case Expired:
				case PendingReplace:
				case Suspended: return true;
			}
			// Reached only by a constant missing from this switch; a new constant must be added to
			// both isCanceled and isPending.
			throw new IllegalStateException(this.name() + " is an unknown status");
		}

		public boolean isFilled() {
			return this == Filled;
		}

		public boolean isPending() {
			switch(this) {
				case PartuallyFilled:
				case DoneForDay:
				case PendingNew:
				case Calculated:
				case New: 
				case AcceptedForBidding: return true;
				
				case Filled:
				case Canceled:
				case Replaced:
				case PendingCancel:
				case Stopped:
				case Rejected:
				case Expired:
				case PendingReplace:
				case Suspended: return false;
			}
			throw new IllegalStateException(this.name() + " is an unknown status");
		}
		
		/**
		 * This text appears in parseOrder's cancel message, for example "canceled" for Canceled.
		 */
		@Override
		public String toString() {
			return StringUtil.addSpacesToJavaNormalFormName(name()).toLowerCase();
		}

	}
	/**
	 * Builds an HTML table of two rows: Total Equity from the "accountvalue" attribute and Buying
	 * Power from "cash".
	 */
	private class BalanceParser {

		Element balance;
		StringBuilder accum;

		public String parse(Element balance) {
			this.balance = balance;
			accum = new StringBuilder("<table>");
			emit("Total Equity", "accountvalue");
			emit("Buying Power", "cash");
			return accum.toString();
		}

		/**
		 * Reads the attribute through requireCash and adds a row with the value right-aligned
		 * through HtmlUtil.emitRow.
		 */
		private void emit(String label, String attr) {
			String value = requireCash(balance, attr);
			HtmlUtil.emitRow(label, accum, "<td align=right>" + value + "</td>");
		}
	}
}
