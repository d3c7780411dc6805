package eye.vodel.term;

import eye.page.stock.DataEditorPage;
import eye.service.ServiceEnv;
import eye.transfer.EyeData;
import eye.util.Interupt;
import eye.util.NotImplemented;
import eye.util.StringUtil;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** the most generic type of strategy. */
public class StrategyVodel extends FieldVodel<Map> {

	public static final String CHOICES_CHANGED = "choicesChanged";
	public static final String STRATEGY = "strategy";
	public FieldVodel<String> security;

	public TermClipboardVodel clipboard;
	public UndoBuffer undoBuffer = new UndoBuffer();
	
	/** last Term Actually added. It has focus, etc. Good choice for selecting */
	public TermVodel lastAdded;
	
	/**
	 * Non-term children, kept so undo can re-add them after all roots are killed.
	 */
	private final List<Vodel> support = new ArrayList<Vodel>();
	
	
	public StrategyVodel() {
		setName(STRATEGY);
		clipboard = add( Env.ensureGlobal(TermClipboardVodel.class) );
	}
	
	
	/** the strategy registered in the current environment */
	public static StrategyVodel get() {
		return (StrategyVodel) Env.require(STRATEGY);
	}

	/** root terms treated specially */
	@Override
	public void add(int index, Vodel child) {
		// Term children must be roots. Only non-term children are recorded as support.
		if (child instanceof TermVodel) {
			assert child instanceof RootTermVodel : "only root terms should be directly added to strategies";
		} else
			support.add(child);
		super.add(index, child);
	}
	

	public void applyChoices(EyeData choices) {
		// Each key must name a registered term. Env.require is used, so a missing name does not go
		// unnoticed.
		for (Map.Entry entry : choices.getEntries()) {
			// just update, without firing events
			TermVodel term = (TermVodel) Env.require((String) entry.getKey());
			ValueTermVodel replacement = new ValueTermVodel();
			replacement.setValue(entry.getValue(), false);
			term.replaceWith(replacement, true);
		}
		assert isRendered();
		refresh(VodelRefreshEvent.DATA);
	}

	
	public List<TermVodel> getAllTerms() {
		List<TermVodel> out = new ArrayList<TermVodel>();
		for (Vodel vodel : this) {
			if (vodel instanceof RootTermVodel)
				vodel.getChildren().dump(out);
		}
		return out;
	}


	/** all terms, but not roots or expanded terms */
	public List<ValueTermVodel> getAllValueTerms() {
		List<ValueTermVodel> out = new ArrayList<ValueTermVodel>();
		for (Vodel vodel : this) {
			if (vodel instanceof RootTermVodel)
				vodel.getChildren().dump(out, ValueTermVodel.class);
		}
		return out;
	}


	/** a list of all operators in the formula */
	public HashSet<Operator> getOps() {
		final HashSet<Operator> ops = new HashSet<>();
		this.getChildren().visit(new VodelVisitor<Vodel>() {
			@Override
			public boolean beginVisit(Vodel vodel) {
				if (vodel instanceof TermVodel) {
					ops.add(((TermVodel)vodel).op);
				}
				// Returning true continues descent, so nested operators are reached as well.
				return true;
			}
			@Override
			public void endVisit(Vodel vodel) {
			}
		});
		return ops;
	}

	public List<String> getPlottedVars() {
		List<String> out = new ArrayList<String>();
		List<TermVodel> all = getAllTerms();
		for (TermVodel term : all) {
			// Only shared, rendered terms whose names start with "plot_" and that still sit under
			// this strategy count as plotted.
			if (!term.isLocal() && term.getName().startsWith("plot_") && term.isDescendantOf(this) && !term.isNeverRendered())
				out.add(term.getName());
		}
		return out;
	}


	/** just the root terms - shallow non-recursive search */
	public List<RootTermVodel> getRootTerms() {
		List<RootTermVodel> out = new ArrayList<RootTermVodel>();
		for (Vodel vodel : this) {
			if (vodel instanceof RootTermVodel)
				out.add((RootTermVodel) vodel);
		}
		return out;
	}


	/** all terms, but not roots or expanded terms */
	public List<ValueTermVodel> getValueTerms() {
		List<ValueTermVodel> out = new ArrayList<ValueTermVodel>();
		getChildren().dump(out, ValueTermVodel.class);
		return out;
	}


	/** Just the var roots - shallow non-recursive search.  */
	public List<RootTermVodel> getVarRoots() {
		List<RootTermVodel> out = new ArrayList<RootTermVodel>();
		for (Vodel vodel : this) {
			if (vodel instanceof RootTermVodel) {
				RootTermVodel vardef = (RootTermVodel) vodel;
				if (vardef.isVarRoot())
					out.add(vardef);
			}
		}
		return out;
	}


	/** active/user terms that can be refered to in other terms - not filter or just op things */
	public List<TermVodel> getVarTerms() {
		List<TermVodel> out = new ArrayList<TermVodel>();
		List<TermVodel> all = getAllTerms();
		for (TermVodel term : all) {
			// only allow for live terms that have been explicitly named
			if (
					!term.isLocal() 
					&& StringUtil.hasContent(term.getName()) 
					&& term.isDescendantOf(this)
					&& !term.isNailedDown()
					&& !(term instanceof RootTermVodel)
					&& !term.isNeverRendered()
				)
				out.add(term);
		}
		return out;
	}

	public Iterable<TermVodel> iter() {
		return castChildren();
	}

	@Override
	public void populate(String payload) {
		throw new NotImplemented("populated");
	}


	/** look through the formula and coerce all members */
	public void typeCheck() {
		for (TermVodel term : getAllTerms()) {
			term.typeCheck();
		}
	}


	@Override
	public String validate() {
		for (TermVodel term : getAllTerms()) {
			String err = term.validate();
			if (err!=null) return err;
		}
		return null;
	}


	@Override
	protected boolean isAllowed(Vodel child) {
		return true;
	}
	
	
	/**
	 * Keeps up to about 21 snapshots of the root terms. The oldest is dropped first.
	 */
	public class UndoBuffer {
		public class UndoCell extends ArrayList<RootTermVodel> {
			public TermVodel focus;
		}
		
		final private static int UNDO_LIMIT = 20;
		private final List<UndoCell> undoList = new ArrayList<>();
		
		
		public void takeSnapshot(TermVodel focus) {

			// first take a snapshot (this takes care of correcting broken refs)
			UndoCell snapshot = new UndoCell();
			// Maps each live term to its copy, so focus and value references can be moved onto the
			// snapshot.
			HashMap<TermVodel, TermVodel> oldToSnapshot = new HashMap<>();
			for (RootTermVodel term : getRootTerms()) {
				snapshot.add((RootTermVodel) term.snapshot(oldToSnapshot));
			}
			if (focus!=null) snapshot.focus = oldToSnapshot.get(focus);
			// bonus - this should fix any broken value refs
			correctVarRefs(oldToSnapshot);

			// The snapshot is pushed only after its references are fixed. A reload interrupts
			// before the push.
			push(snapshot);
		}


		public UndoCell undo() {
			UndoCell cell = pop();
			if (cell==null) return null;
			// KILL
			for (TermVodel term : getRootTerms()) {
				term.kill(true);
			}
			
			// restore
			getChildren().addAll(support);
			
			for (RootTermVodel snapTerm : cell) {
				// register all these fresh terms
				snapTerm.getChildren().visit(new VodelVisitor<TermVodel>(){

					@Override
					public boolean beginVisit(TermVodel vodel) {
						assert vodel.isLive();
						if (!vodel.isLocal() && vodel.getName()!=null) {
							// Only named, non-local terms are registered, matching what
							// getVarTerms exposes.
							Env.register(vodel);
						}
						if (vodel instanceof RootTermVodel)
							StrategyVodel.this.add(vodel);
						// A value that still points at a killed term is cleared without firing
						// events.
						if (vodel.getValue() instanceof TermVodel && ((TermVodel)vodel.getValue()).killed)
							((ValueTermVodel)vodel).setValue(null, false); 
						return true;
					}

				});
			}
			if (Env.getPage() instanceof DataEditorPage) {
				((DataEditorPage)Env.getPage()).cuz.loadFromRoot(StrategyVodel.this);
			}
			return cell;
		}
		
		
		
		private void correctVarRefs(HashMap<TermVodel, TermVodel> oldToSnapshot) {
			// bonus - this should fix any broken value refs
			for (TermVodel term : oldToSnapshot.values()) {
				if (term.getValue() instanceof TermVodel) {
					// A target that is not part of this snapshot is left unchanged.
					TermVodel refHost = oldToSnapshot.get( (TermVodel) term.getValue() );
					// might have been savd by someone else
					if (refHost==null) continue;
					// if we're still detached - reload
					if (refHost.getName()==null) {
						ServiceEnv.report("Sorry, your editor got into a bad state. Reloading now");
						Env.getPage().reload();
						// this thread is kind of dir at this point
						throw new Interupt("Already reloaded");
					}
					((ValueTermVodel) term).setValue(refHost, false);
				}
			}
		}

		private UndoCell pop() {
			if (undoList.size()==0)
				return null;
			return undoList.remove( undoList.size()-1);
		}


		private void push(UndoCell item) {
			// Uses > rather than >=, so the list can reach UNDO_LIMIT+1 entries.
			if (undoList.size()>UNDO_LIMIT)
				undoList.remove(0);
			undoList.add(item);
		}
	
	}
	

}
