/*
 * Builds the developer "Debug" menu for a page view. It offers reload, restyle, frame resizing,
 * trade import/export, example regeneration, global flag toggles, brokerage connection, backtest
 * capture, server status and memory reports, plus docking repaint helpers. Some items depend on
 * the page that is current when the menu is constructed, so they do not appear or disappear when
 * the page later changes. Most items are anonymous EyeMenuItem subclasses whose constructor
 * attaches them to the given menu, which is why a bare `new` is enough to add them.
 */
package eye.swing.menu;

import eye.client.batch.ClientJob;
import eye.client.batch.capture.CaptureClientJob;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.PortfolioPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.integration.IBService;
import eye.simclient.ImportOrdersForTsv;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.MemoryUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JMenuItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sun.swing.UIAction;

public class DebugMenu extends EyeMenu {
	static int mod = 2;
	IBService ib;

	public DebugMenu(final PageView pageView) {
		super("Debug");
		setMnemonic('d');
		// These two actions differ only in the flag passed to pageView.reload, which this menu
		// pairs with "Clear Services and Reload".
		UIAction reload = new UIAction("Reload") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				pageView.reload(false);
			}
		};
		JMenuItem item = new JMenuItem(reload);
		item.setMnemonic('r');
		add(item);
		UIAction clearReload = new UIAction("Clear Services and Reload") {

			@Override
			public void actionPerformed(ActionEvent evt) {

				pageView.reload(true);
			}
		};
		item = new JMenuItem(clearReload);
		item.setMnemonic('c');
		add(item);
		add(new EyeMenuItem("Restyle", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Styles are reinitialised before the reload so the rebuilt page picks up the
					// new styles; checked exceptions are rethrown wrapped.
					Styles.init();
					pageView.reload(false);
				} catch (Exception ue) {
					throw ExceptionUtil.wrap(ue);
				}
			}
		});
		EyeMenu rez = new EyeMenu("Resize");
		add(rez);
		new EyeMenuItem("Resize for video", rez) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.frame.setSize(new Dimension(1280, 720));
			}
		};
		new EyeMenuItem("Resize for wiki", rez) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This sets the width from PAGE_HEIGHT and the height from PAGE_WIDTH, the reverse
				// of "Resize for default".
				S.frame.setSize(new Dimension(Sizes.PAGE_HEIGHT,
						Sizes.PAGE_WIDTH));
			}
		};
		new EyeMenuItem("Resize for default", rez) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.frame.setSize(new Dimension(Sizes.PAGE_WIDTH,
						Sizes.PAGE_HEIGHT));
			}
		};

		new EyeMenuItem("Report Size", rez) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ServiceEnv.report("width:" + S.frame.getWidth() + "Height:"
						+ S.frame.getHeight());
			}
		};
		// Decided once at construction. The export item checks the page again at click time and
		// reports an error if the current page is no longer a portfolio page.
		if (Env.getPage() instanceof PortfolioPage) {
			new EyeMenuItem("import trades", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					ImportOrdersForTsv.importTrades();
				}
			};
			new EyeMenuItem("export trades", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (Env.getPage() instanceof PortfolioPage) {
						ImportOrdersForTsv.exportTrades();
					} else
						ServiceEnv
								.report("Must do export from portfolio page");
				}
			};
		}
		String pageTag = Env.getPage().getLabel();
		assert pageTag != null;
		// Regeneration casts the page to PickFilterPage, so it is offered only on pages whose
		// label contains this text.
		if (pageTag.contains("Operator 101")) {
			new EyeMenuItem("Regenerate example", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					regenExample();
				}
			};

		}

		
		add(new EyeMenuItem("Toggle HTML prettyPrint", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Flips a global static flag used by TermVodel; the change affects all later
					// rendering, not just this page.
					TermVodel.USE_HTML_PRETTY_PRINT = !TermVodel.USE_HTML_PRETTY_PRINT;
				} catch (Throwable t) {
					Env.getRenderingService().report(t);
				}
			}
		});
		
		
		add(new EyeMenuItem("Connect to IB(username in clipboard,password standard)", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// A fixed string is placed on the system clipboard before connecting. connect
					// is called only when the service reports it is ready; otherwise the state is
					// just logged.
					StringSelection string = new StringSelection("sample_user");
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
					IBService ib=IBService.get();
					Log.config("start ib", "brokerage");
					if (ib.isReady()) {
						Log.config("IB connect again", "brokerage");
						ib.connect();
					}
					else
					Log.config("IB is not started", "brokerage");
					
				} catch (Throwable t) {
					Env.getRenderingService().report(t);
				}
			}
		});

		addSeparator();
		add(new EyeMenuItem("Report Id", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Concatenating with "" turns a null record id into the text "null" rather than
				// throwing.
				String id = Env.getPage().getRecordId() + "";
				ServiceEnv.report(Env.getPage().getLabel() + " id:" + id);
				ClipboardUtil.copyToClipboard(id);
			}
		});
		new EyeMenuItem("Toggle Super Admin", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles the shared AuthService flag, then notifies through NavService so the
				// page reflects the new mode.
				AuthService.get().superAdminMode = !AuthService.get().superAdminMode;
				NavService.get().updateWithNotify(
						"Super Admin mode is now "
								+ AuthService.get().superAdminMode);
			}
		};

		addSeparator();
		new EyeMenuItem("Capture Backtest", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears ImageUtil before the capture job runs in debug mode.
				ImageUtil.clear();
				 
				new CaptureClientJob().debug();
			}
		};
		addSeparator();
		new EyeMenuItem("Current code being tested", "F2", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The warning flag is raised only around currentCode, which runs a capture job
				// synchronously on the event thread.
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
				currentCode();
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;
			}
		};
		addSeparator();
		new EyeMenuItem("report on server status", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fetches the status HTML in a PageWorker's background method instead of on the
				// event thread.
				new PageWorker() {
					String results;

					@Override
					protected void doInBackground()  {
						results = ClientConnectionService.get().getHtml(
								"AdminControl/checkStatus");
						ServiceEnv.report(results);
					};
				};

			}
		};
		EyeMenuItem reportMemory = new EyeMenuItem("report memory", this) {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The object is reachable only through the weak reference. Looping on System.gc
				// until it is cleared guarantees at least one collection has run before memory is
				// measured. This blocks the event thread until that happens.
				Object value = new Object();
				WeakReference<Object> ref = new WeakReference<Object>(value);
				value = null;
				// wait until a garbage collection has really happened
				while (ref.get() != null)
					System.gc();
				// The report is built twice: with <br> separators for the HTML dialog and with
				// newlines for the log.
				final String accum = MemoryUtil.memoryReport("<br>");
				Log.info(MemoryUtil.memoryReport("\n "));

				// The dialog is deferred through LazyAction (argument 1000) instead of being shown
				// directly from the action handler.
				new LazyAction(1000) {
					@Override
					public void run() {
						ServiceEnv.report("<HTML>" + accum.toString());
					}

				};
			}
		};
		new EyeMenuItem("Add Memory Monitor", this) {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The interval is 300000, written as a long literal.
				MemoryUtil.addMemoryMonitor(5 * 60 * 1000l);
			}
		};
		// reportMemory was already added by its constructor. Adding it again moves it to after
		// "Add Memory Monitor", so it sits just above the separator.
		add(reportMemory);
		addSeparator();
		EyeMenu weird = new EyeMenu("For weird tab update bug");
		add(weird);

		new EyeMenuItem("Refresh Frame", weird) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.frame.invalidate();
			}
		};

		new EyeMenuItem("Add borders arround frame", weird) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only frames that are EyeDock instances get a labeled border; other docked frames
				// are skipped.
				for (String name : S.docker.mgr.getAllFrames()) {
					if (S.docker.mgr.getFrame(name) instanceof EyeDock) {
						EyeDock dock = (EyeDock) S.docker.mgr.getFrame(name);
						dock.showLabeledBorder();
					}
				}
			}
		};

		new EyeMenuItem("Refresh Docker (backgrounds will look odd)", weird) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.mgr.updateComponentTreeUI();
			}
		};
	}

	/**
	 * Marks the job as UI-invoked and runs a capture job with fixed batch arguments, synchronously
	 * on the calling thread.
	 */
	private static void currentCode() {
		ClientJob.CALLED_FROM_UI=true;
		CaptureClientJob job = new CaptureClientJob();
		String code = " -clear -start 01/01/2004 -filter \"Capital Goods\" -type capture -started 1568755427915 -logToConsole";
		
		job.setBatchArgs(code);
		job.run();
	}

	// /////////////////
	// code to generate examples

	private void regenExample() {
		// Rewrites the summary description: the first table in the description HTML, or a new
		// white table if there is none, is filled with the pretty-printed "filter" value. The
		// result is then stored back. The pretty-print flag is forced on for this, and afterwards
		// it is set to false whatever it was before.
		PickFilterPage page = (PickFilterPage) Env.getPage();

		PickFilterSummaryVodel sum = (PickFilterSummaryVodel) page.summary;
		String desc = (String) sum.description.getValue();
		Document doc = Jsoup.parse(desc);
		Elements tables = doc.getElementsByTag("table");
		// Only the first table is reused; with assertions enabled, more than one table fails here.
		assert tables.size() < 2;
		Element table = null;
		if (tables.size() > 0) {
			table = tables.first();
		} else {
			table = doc.body().appendElement("table").attr("bgcolor", "white");
		}
		TermVodel.USE_HTML_PRETTY_PRINT = true; // use html format
												// here

		table.addClass("example");
		table.attr("style",
				"background:#fafafa;padding:3px;border:1px solid #cccccc");
		// html replaces the table's whole contents, so any earlier example in it is discarded.
		table.html("<tr><td>"
				+ Env.require("filter").toPrettyString()
				+ "</tr></td>");
		String nuDesc = doc.body().html();
		((PickFilterSummaryVodel) page.summary).description.setValue(nuDesc,
				true);
		TermVodel.USE_HTML_PRETTY_PRINT = false;
	}
}
