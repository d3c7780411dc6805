/*
 * The home panel of links, built once in the constructor: a welcome label, then a MigLayout grid
 * of buttons chosen by the user's role from EqClientAuthService. Students get homework and
 * explorer links, professors get course links, and other users get import and explorer links.
 * Everyone then gets the portfolio link, the screener and stock-finding links, a chart search box,
 * account settings and a brokerage button. addButton uses the shared CC field c as the next
 * button's constraint and then resets it, so callers set newline, growY or spanX on c just before
 * adding. configureBrokerage shows the portfolio link for a connected simulated brokerage and
 * re-runs itself on connection changes while a HoldingView is the root.
 */
package eye.swing.stock;

import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.AccountPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PortfolioPage;
import eye.page.stock.ResearchPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.TickerService.Ticker;
import eye.swing.Colors;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.Styles.Fonts;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.pick.HoldingView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.school.CoursePage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

public class WelcomeView extends EyePanel {

	public EyeDock welcome;

	CC c;

	private EyePanel content;

	public BrokerageButton brokerageButton;

	JLabel label;

	public EyeButton portfolio ;
	
	public WelcomeView() {
		c = new CC();
		this.setLayout(new BorderLayout());
		content = new EyePanel(new VerticalLayout());
		this.add(new EyePanel(content), BorderLayout.NORTH);
		this.setUI(Colors.editorUI.copy());

		createLabel();

		c = new CC();
		c.growX();
		
		// From here on, content points to the inner MigLayout panel, so the buttons and the chart
		// row go into that grid, while the welcome label stays in the outer vertical panel.
		EyePanel prev = new EyePanel(new MigLayout());
		content.add(prev);

		content = prev;
			c = new CC();
			if (EqClientAuthService.get().isStudent()) {
				addButton(new EyeButton("Work On Homework") {

					@Override
					public void actionPerformed(final ActionEvent e) {
						doAssignment();

					}

				}, "course.png");
				addExplorer();
			} else if (EqClientAuthService.get().isProfessor) {

				addButton(new EyeButton("Create Course") {

					@Override
					public void actionPerformed(final ActionEvent e) {
						NavService.get().goForward(new CoursePage());
					}
				}, "plus210.png");
				EyeButton eyeButton = new EyeButton("Work on Course") {

					@Override
					public void actionPerformed(final ActionEvent e) {
						doAssignment();
					}

				};
				eyeButton.setToolTipText("This will take you to your most recently modified course");
				addButton(eyeButton, "course.png");

			} else {

				addButton(new EyeButton("Import Trades") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						new ImportStockDialog().display();
					}
				}, "import-stocks.png");
				addExplorer();

				
			}
			addPortfolioAnalysis();
			// newline makes the next button start a new grid row, and growY applies to that same
			// button, because addButton resets c after each use.
			c.newline();

			c.growY();
			addButton(new EyeButton("Create Stock Screener") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					final PickFilterPage p = new PickFilterPage();
					NavService.get().goForward(p);
				}
			}, "pickFilter.png");
			addButton(new EyeButton("Find Stocks to Buy") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					new FindStocksDialog().display();
				}
			}, "watchlist.png");

			research();
			c.newline();
			addButton(new EyeButton("Account Settings") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					NavService.get().goForward(new AccountPage());
				}
			}, "account");

		createBrokerageButton();

	}


	public void createBrokerageButton() {
		brokerageButton = new BrokerageButton();
		// The brokerage button spans the rest of its row.
		c.spanX();
		addButton(brokerageButton, null);
		configureBrokerage();
	}

	public void createLabel() {

		PartialLineBorder b = new PartialLineBorder(Color.gray, 1, 2);
		label = new JLabel("Welcome to Equities Lab");
		label.setBorder(b);
		label.setForeground(Colors.decorative);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setFont(Fonts.subSectionLabel);
		content.add(label);

	}

	/**
	 * Refreshes the brokerage button and the portfolio link from the current BrokerageService.
	 */
	public void doRestore() {
		configureBrokerage();
	}

	protected void research() {

		// This search box belongs to no dialog, so the owner passed is null.
		final TickerField box = new TickerField(null) {

			@Override
			public void addTicker(final Ticker tic) {
				SwingRenderingService.get().report(
						"Loading " + tic.getCompany() + "...");
				// The page is built and opened inside a LazyAction, after the loading message has
				// been reported.
				new LazyAction() {
					public void run() {
						ResearchPage chart = new ResearchPage();
						chart.readOnlyTicker = false;
						chart.setTicker(tic.getId());
						NavService.get().goForward(chart);
					}
				};
			}
		};
		box.setColumns(8);
		EyeButton eyeButton2 = new EyeButton("Chart Stock:") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// This button only moves focus to the search box beside it.
				box.requestFocus();
			}
		};
		// Styles the button and uses up c. Adding it to panel below moves it out of content,
		// because a Swing component has only one parent, so it ends up next to the box.
		addButton(eyeButton2, "stockPick.png");
		
		box.setFont(Fonts.subSectionLabel);
		box.getLabel().setFont(Fonts.subSectionLabel);
		box.getTextField().setFont(Fonts.subSectionLabel);
		MigPanel panel = new MigPanel();
		panel.add(eyeButton2);
		panel.add(box);
		content.add(panel, new CC());


	}

	private void addButton(final EyeButton b, final String icon) {
		// A null icon leaves the button without one, as with the brokerage button.
		if (icon == null) {
		} else {
			b.setIcon(ImageUtil.getScaledIcon(icon, 30, 30));
		}
		b.setHorizontalAlignment(SwingConstants.LEFT);
		b.setFont(Fonts.subSectionLabel);
		b.setForeground(Colors.hyperlink);
		b.setButtonStyle(3);
		b.setBorder(Styles.createEmptyBorder(10, 30, 10, 0));
		// Each button consumes the current constraint, and a fresh CC replaces it for the next
		// caller.
		content.add(b, c);
		c = new CC();
	}

	private void addExplorer() {
		addButton(new EyeButton("Open Explorer") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				S.docker.showFrame("Explorer");
			}
		}, "explorer.png");
	}

	private void addPortfolioAnalysis() {
		portfolio = new EyeButton("Portfolio Analysis") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				NavService.get().goForward(new PortfolioPage());
			}
		};
		addButton(portfolio, "analysis-icon");
		// Hidden until configureBrokerage finds a connected SimBrokerageService.
		portfolio.setVisible(false);
	}

	private void configureBrokerage() {
		// determine the broker
		BrokerageService service = BrokerageService.get();
		brokerageButton.configure();
		// Only a SimBrokerageService changes the portfolio link; for any other service, the link
		// keeps its previous visibility.
		if (service instanceof SimBrokerageService) {
			portfolio.setVisible(service.isConnected());
		}
		if (service != null) {
			// The callback is replaced on each call. It reconfigures only while S.root is a
			// HoldingView, and it does so through a LazyAction.
			service.onConnectChanged = new Runnable() {
				public void run() {
					new LazyAction() {
						public void run() {
							if (S.root instanceof HoldingView) {
								configureBrokerage();
							}
						}
					};
				}
			};
		}
	}

	private void doAssignment() {
		List<LoadNode> list = NavService.get().getMyLoadNodes(EyeType.course);
		// With no course, the user is told to join one in Account Settings; otherwise the first
		// course node returned is opened.
		if (list.size() == 0) {
			report("<HTML>You must join a course before you can work on homework. <br>Go to your <b color=blue>Account Settings</b> to join your course");
		} else {
			NavService.get().goForward(list.get(0));
		}
	}
}
