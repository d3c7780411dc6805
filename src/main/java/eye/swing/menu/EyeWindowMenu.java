/*
 * Builds the Window menu for a page view. Each item is an anonymous EyeMenuItem created with this
 * menu, or a submenu, as its parent argument, with no separate add call, so items appear in the
 * order they are constructed. Most actions go to the shared S.docker dock manager, the disk cache,
 * the client logs or the Sizes scale. Navigation items appear only for editor views, and font
 * items only on a holding view or for admin users. EditorTabSearch opens a popup that jumps to a
 * dock frame by its typed name.
 */
package eye.swing.menu;

import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.popup.JidePopup;
import com.sun.javafx.runtime.VersionInfo;

import eye.EyeConstants;
import eye.page.stock.DataEditorPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.pick.HoldingView;
import eye.swing.stock.EditorView;
import eye.swing.widget.EyePanel;
import eye.transfer.DiskCacheService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class EyeWindowMenu extends EyeMenu {

	static private final boolean TOGGLE_ENABLED=false;
	
	public EyeWindowMenu(PageView pageView) {
		super("Window");
		setMnemonic('w');

		// Restores the default dock layout and then saves it, so the reset layout is what gets
		// stored rather than only what is on screen.
		new EyeMenuItem("Reset view", this) {
			public void actionPerformed(ActionEvent e) {
				S.docker.resetToDefault();
				S.docker.save();
			}
			
		};

		// Only editor views get the Go to submenu; other page views have no navigation items.
		if (pageView instanceof EditorView) {
			addNav((EditorView) pageView, this);
		}
		
		
		new EyeMenuItem("Help", "F1", this) {
			@Override
		    public void actionPerformed(ActionEvent e) {
		        // A null event or one with modifier keys shows general help. A plain event shows
		        // help for the frame in focus, preferring a showing autohide frame over the active
		        // docked frame.
		        if (e==null || e.getModifiers()!=0) {
		            S.docker.showHelp();
		        } else {
		            String activeFrame = S.docker.mgr.getAutohideShowingFrame();
		            if (activeFrame!=null) {
		                EyeDock frame = (EyeDock) S.docker.mgr.getFrame(activeFrame);
		                S.docker.showHelp(frame);
		            } else {
		                S.docker.showHelp(S.docker.getActiveFrame());
		            }
		        }
		    }
			
		};
		
		
		new EyeMenuItem("Clear Cache", this) {
			@Override
		    public void actionPerformed(ActionEvent e) {
		        // Any failure is rethrown through ExceptionUtil.wrap, so the menu action surfaces
		        // the error instead of ignoring it.
		        try {
		            DiskCacheService.get().clear();
		        } catch (Exception e1) {
		            throw ExceptionUtil.wrap(e1);
		        }
		    }
			
		};
		
		 new EyeMenuItem("Show Logs", this) {
			    @Override
			    public void actionPerformed(ActionEvent e) {
			        try {
			            BrowserUtil.openDir(EyeConstants.getEqDir()+"/logs/");
			        } catch (Exception e1) {
			            throw ExceptionUtil.wrap(e1);
			        }
			    }
			    
			};
			
		new EyeMenuItem("Clear Logs", this) {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		        try {
		            ClientLogging.clearClientLogs();
		        } catch (Exception e1) {
		            throw ExceptionUtil.wrap(e1);
		        }
		    }
		    
		};
			
		 
		addSeparator();
		// The AuthService instance is fetched and its result discarded before the static admin
		// check is made.
		AuthService.get();
		// Font controls are shown only when the root view is a HoldingView or the current user is
		// an admin.
		if (S.root instanceof HoldingView || AuthService.isAdminUser()) {
			new EyeMenuItem("Font +", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each font change is passed to the page's canLeavePage as a Runnable rather
					// than applied directly. Font + reads the scale when the callback runs and
					// adds 0.25, so 1.0 becomes 1.25.
					Env.getPage().canLeavePage(new Runnable() {
						public void run() {
						Sizes.setUserScale(Sizes.scale(1)+0.25f);
						}
					});
				}
			};
			new EyeMenuItem("Font -", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						// Unlike Font +, the new scale is computed when the Runnable is created,
						// before canLeavePage runs it, and is clamped at run time. A scale of 0.4
						// gives 0.15, which is raised to 0.25.
						float s=Sizes.scale(1)-0.25f;
						public void run() {
							s=Math.max(s, 0.25f);
							Sizes.setUserScale(s);
						}
					});
				}
			};
			new EyeMenuItem("Font reset", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						public void run() {
							Sizes.setUserScale(0);
						}
					});
				}
			};
		}
		
		addSeparator();
		new EyeMenuItem("Refresh Explorer", null, this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().updateWithNotify("Refreshed Explorer");
			}
		};
		new EyeMenuItem("About", this) {
			@Override
		    public void actionPerformed(ActionEvent e) {
				// The dialog shows the version block followed by the absolute path of the logging
				// directory.
				String msg=getVersionInfo()+"\nLog:"+Log.loggingDir.getAbsolutePath()+"\n";
				JOptionPane.showMessageDialog(S.root, msg, 
						"About", JOptionPane.INFORMATION_MESSAGE);
			}
		};

	}
	
	/**
	 * Builds a multi-line text holding the version constant, the text of the time_clock.txt
	 * resource, the Java version and a JavaFX line.
	 */
	public static String getVersionInfo() {
	     String info ="Equities Lab, version " + EyeConstants.VERSION + "\nupdated "
                 + FileUtil.loadResource("time_clock.txt")
                 +"\nJava: "+System.getProperty("java.version")+"\n";
	     
	     String javaFx;
	     // Throwable is caught, not just Exception, so a JavaFX runtime that is absent and
	     // surfaces as a linkage Error such as NoClassDefFoundError yields a warning line instead
	     // of breaking the About dialog.
	     try {
	         javaFx="Java FX: " + VersionInfo.getRuntimeVersion();
	     } catch (Throwable e) {
	         javaFx="WARNING! no javaFX! "+e.getMessage();
	     }
	     info+=javaFx;
	     return info;
	}

	/**
	 * Sets the item's label from the rendering service's auto-adjust suppression flag. When
	 * adjustment is suppressed the item offers to let results grow; otherwise it offers
	 * fixed-height tabs.
	 */
	void updateToogleResizeText(EyeMenuItem resize) {
		if (SwingRenderingService.get().isSupressAutoAdjust())
			resize.setText("Allow Results to grow taller");
		else
			resize.setText("Use Fixed Height Tabs");

	}

	/**
	 * Adds a Go to submenu and a separator to result. Next and Previous move focus through docked
	 * frames, and Bottom and Top Tab are added only when the view's vodel is a DataEditorPage.
	 */
	private void addNav(EditorView view, EyeMenu result) {
		EyeMenu goto1=new EyeMenu("Go to");
		result.add(goto1);
		result.addSeparator();
		new EyeMenuItem("Next Tab","alt RIGHT", goto1) {
			@Override
			public void actionPerformed(ActionEvent e) {
			    S.docker.focusOnNext(true);
			}
		};
		new EyeMenuItem("Previous Tab", "alt LEFT", goto1) {
			@Override
			public void actionPerformed(ActionEvent e) {
                S.docker.focusOnNext(false);
			}
		};
		
		new EyeMenuItem("Tab by Name", "alt T ", goto1) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new EditorTabSearch();
			}
		};
		if (view.vodel instanceof DataEditorPage) {
			new EyeMenuItem("Bottom Tab", "alt DOWN", goto1) {
				@Override
				public void actionPerformed(ActionEvent e) {
					S.docker.showFrame("Tools");
				}
			};
			new EyeMenuItem("Top Tab", "alt UP", goto1) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Tries the Editor, Buy, Overview and Welcome frames in turn and shows the
					// first that exists; if none exists, nothing happens.
					EyeDock frame = (EyeDock) S.docker.mgr.getFrame("Editor");
					if (frame==null)
						frame = (EyeDock) S.docker.mgr.getFrame("Buy");
					if (frame==null)
						frame = (EyeDock) S.docker.mgr.getFrame("Overview");
					if (frame==null)
						frame = (EyeDock) S.docker.mgr.getFrame("Welcome");
					if (frame!=null)
						S.docker.showFrame(frame);
				}
			};

		}
		
		
		
	}

	/**
	 * Shows a popup with a text field that autocompletes from every dock frame name. Tab or Enter
	 * without modifiers jumps to the matching frame.
	 */
	public final class EditorTabSearch extends LazyAction {
		@Override
		public void run() {
			JTextField dockBox=new JTextField();
			dockBox.setColumns(20);

			new ListDataIntelliHints<>(dockBox, S.docker.mgr.getAllFrameNames());
			final JidePopup pop = new JidePopup();
			dockBox.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Presses with any modifier are ignored, so a modified Tab or Enter does
					// nothing here.
					if (KeyStrokeUtil.hasModifier(e))
						return;
					// VK_TAB falls through to VK_ENTER, so both keys select a frame; other keys
					// are left to normal typing.
					switch (e.getKeyCode()) {
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_ENTER:
						showSelected(dockBox, pop);
					}
				}
			});

			EyePanel view=new EyePanel(dockBox, "choose tab");
			pop.getContentPane().add(view);
			pop.setDefaultFocusComponent(dockBox);
			pop.showPopup(0, S.frame);
		}
		
		/**
		 * An exact name match is used as typed. Otherwise the names are sorted and reversed, and
		 * the first whose name or TermVodel label starts with the text, ignoring case, wins. With
		 * frames Tool and Tools, typing to picks Tools. Empty text picks the first frame in that
		 * order, since every string starts with the empty prefix.
		 */
		protected void showSelected(JTextField dockBox, JidePopup pop) {
			String p=dockBox.getText();
			String clean=null;
			List<String> list=S.docker.mgr.getAllFrameNames();
			// reverse order so that longer names sharing a prefix are tried first
			list.sort(null);
			Collections.reverse(list);
			if (!list.contains(p)) {
				for (String frame:list) {
					if (StringUtils.startsWithIgnoreCase(frame, p) || StringUtils.startsWithIgnoreCase(TermVodel.getLabel(frame), p)) {
						clean=frame;
						break;
					}
				}
			} else {
				clean=p;
			}
			// The popup closes whether or not a frame was found; an unmatched entry is reported
			// through ServiceEnv.
			pop.hidePopup();
			if (clean==null) {
				ServiceEnv.report(p+" is not a frame");
			} else {
				S.docker.showFrame(clean);
			}
		}

	}



	
}
