/*
 * Shows a vodel as a single button whose label subclasses build, and opens an edit dialog when it
 * is pressed. display creates the button and calls updateButton to label it. Pressing it runs
 * showDialog, which asks the subclass for the dialog body and hands the Done action to
 * completeDialog. Labels are built by calling emitAccum, then emit once per word, which joins
 * words with commas and stops once labelCutOff is passed.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.vodel.Vodel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public abstract class AbstractButtonView<M extends Vodel> extends AbstractView<M> {

    /**
     * Character limit checked by emit; the HTML prefix counts toward it.
     */
    protected int labelCutOff = 100;
    public EyeButton button;
    private StringBuilder accum;
    private boolean cutOff;
    public EyeDialog dialog;

    @Override
    public void display() {
        button = new EyeButton() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showDialog();
            }

        };
        button.setFont(Styles.Fonts.sectionInput);
        button.setToolTipText(vodel.getToolTip());
        updateButton();
        add(button);
    }

    protected abstract void updateButton();

    /**
     * Must be called before emit, since accum starts null; it also resets the cut-off so a fresh
     * label can be built.
     */
    public StringBuilder emitAccum() {
        accum = new StringBuilder();
        cutOff = false;
        return accum;
    }

    public void showDialog() {
        dialog = new EyeDialog() {

            @Override
            protected JComponent createContent() {
                setTitle(vodel.getLabel());
                okButton.setText("Done");
                cancelButton.setVisible(false);
                return createDialogContent();
            }


            @Override
            protected boolean run() {
                // The boolean from completeDialog is what the dialog's run reports back to
                // EyeDialog.
                boolean b = completeDialog();
                return b;
            }
        };
        dialog.setPreferredSize(new ScaledDim(600, 400));
        dialog.display();
    }

    protected abstract boolean completeDialog();

    protected abstract JComponent createDialogContent();

    protected void emit(String word) {
        if (cutOff)
            return;
        // The check happens before appending, so a label can run past the limit by one word: with
        // limit 100 and length 98, a 20-character word is still added, giving 120, and only the
        // next call sets cutOff.
        if (accum.length() > labelCutOff) {
            cutOff = true;
            return;
        }
        if (accum.length() == 0) {
            accum.append("<HTML>");
        } else
            accum.append(", ");
        accum.append(word);

    }

}
