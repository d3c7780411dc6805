package eye.vodel.term;

import eye.vodel.Vodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Terms that were cut, displaced or could not be kept, newest last, so they can be pasted back.
 * Each clip sits alone under a clipboard root term, which lets it normalize like any root's
 * clause. The clipboard itself is never shown.
 */
public class TermClipboardVodel extends Vodel {

	public TermClipboardVodel() {
		setNeverRendered(true);
	}

	/** keeps the term, taken from wherever it was, as the newest clip */
	public void addClip(TermVodel term) {
		// Each clip gets a fresh holder, so the clipboard's children are holders in age order and
		// the last child holds the newest clip.
		RootTermVodel holder = new RootTermVodel(Ops.CLIPBOARD_ROOT);
		add(holder);
		holder.add(term);
	}

	/** drops every clip for good */
	public void clearAll() {
		// All holders are collected before any is killed, so the loop never walks the children
		// while kills are under way.
		List<Vodel> holders = new ArrayList<Vodel>();
		for (Vodel holder : this) {
			holders.add(holder);
		}
		for (Vodel holder : holders) {
			holder.kill(true);
		}
	}

	/** the newest clip, left on the clipboard, or null when there is none */
	public TermVodel peek() {
		if (getChildCount() == 0) {
			return null;
		}
		RootTermVodel holder = getLastChild();
		// A last holder with no child gives null, even when older holders still hold clips.
		return holder.getChildCount() == 0 ? null : (TermVodel) holder.getChild(0);
	}

	/** takes the newest clip off the clipboard and returns it, or null when there is none */
	public TermVodel popClip() {
		TermVodel clip = peek();
		if (clip != null) {
			release(clip);
		}
		return clip;
	}

	/** takes that clip off the clipboard; false if it is not (or no longer) a clip */
	public boolean removeClip(TermVodel clip) {
		// Only a term whose parent is a holder directly under this clipboard counts as a clip.
		if (clip == null || !(clip.getParent() instanceof RootTermVodel)) {
			return false;
		}
		if (((RootTermVodel) clip.getParent()).getParent() != this) {
			return false;
		}
		release(clip);
		return true;
	}

	/** detaches the clip and drops its holder */
	private void release(TermVodel clip) {
		RootTermVodel holder = clip.getParent();
		// Detached first, so the clip is no longer the holder's child when the holder is killed.
		clip.removeFromParent();
		holder.kill(false);
	}
}
