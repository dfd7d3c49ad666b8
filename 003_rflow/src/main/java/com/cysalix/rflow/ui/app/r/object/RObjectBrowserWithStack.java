/*
 * Shows the R objects of a chosen call-stack frame, with a combo box above the browser that lists
 * the current calls. Each update rebuilds the combo box from the R client, selects the frame
 * currently in effect, and then refreshes the inherited browser with that frame's environment as
 * its top. Picking an entry in recover mode sends a frame-change command to R. Otherwise it sets
 * the console's pseudo frame. In both cases the top name and the tree are then refreshed.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RJavaUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * Object browser with a debug stack.
 */
public class RObjectBrowserWithStack extends RflowRObjectBrowser
        implements ActionListener {
    /**
     * Holds the calls in the order the client returns them: index 0 is the highest frame number
     * and the last index is frame 1.
     */
    private JComboBox<String> stackComboBox;
    /**
     * Set while updateStack refills and reselects the combo box, so the action events that this
     * fires do not change R's frame.
     */
    private boolean lockFrameChange;
    /**
     * Captured in updateStack. It decides whether a selection moves R's real frame through a
     * command or only moves the console's pseudo frame.
     */
    private boolean isRecover;

    public RObjectBrowserWithStack(RInterface rInterface, String topName,
            RObject top, RObjectActions actions) {
        super(rInterface, topName, top, actions);
        stackComboBox = new JComboBox<>(new DefaultComboBoxModel());
        stackComboBox.addActionListener(this);
        add(stackComboBox, BorderLayout.NORTH);
    }

    /**
     * Gets the top using the comobox selection.
     */
    @Override
    protected RObject getTopObject() {
        // With no selection (-1) this gives frame 0. Selecting index 2 gives the child named
        // "[[3]]" of the top object, which is treated as an environment.
        int frame = stackComboBox.getSelectedIndex() + 1;
        return new RObject(topObject, "[["+frame+"]]", "environment",
                new String[]{"environment"}, 0, null,
                "", true, false, 0, true);
    }


    @Override
    public void update(boolean setRoot) {
        // The super constructor updates before the stack combo box exists.
        if(R.client() == null || stackComboBox == null) {
            return;
        }
        // The stack must be refreshed first, because both the top name and getTopObject read the
        // combo box selection.
        updateStack();
        updateTopName();
        super.update(setRoot);
    }

    /**
     * Updates the top name.
     */
    private void updateTopName() {
        if(stackComboBox.getSelectedIndex() >= 0) {
            setTopName(stackComboBox.getSelectedItem().toString());
        } else {
            setTopName(Messages.getString("Message.debug"));
        }
    }

    /**
     * Updates the call stack.
     */
    private void updateStack() {
        String[] currentCalls = R.client().getCurrentCalls();
        isRecover = R.console().isRecover();
        if(currentCalls != null) {
            // removeAllElements, addElement and setSelectedIndex all fire action events, and the
            // lock keeps those events from issuing frame changes.
            lockFrameChange = true;
            DefaultComboBoxModel dcbm
                    = (DefaultComboBoxModel)stackComboBox.getModel();
            dcbm.removeAllElements();
            for(int i = 0; i < currentCalls.length; i++) {
                dcbm.addElement(currentCalls[i]);
            }
            // Recover mode uses the frame R is stopped in; otherwise the console's pseudo frame is
            // used. A frame of 0 leaves the selection as the model set it.
            int frame = isRecover ? RJavaUI.getFrame()
                    : R.console().getPseudoFrame();
            if(frame > 0) {
                // With 5 calls, frame 5 selects index 0 and frame 1 selects index 4.
                int index = this.frameToIndex(frame);
                stackComboBox.setSelectedIndex(index);
            }
            lockFrameChange = false;
        }
    }

    /**
     * Changes the environment.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        /**
         * Updates R frame.
         */
        if(isRecover && !lockFrameChange) {
            int index = stackComboBox.getSelectedIndex();
            // An empty selection (-1) is treated as the first entry.
            index = Math.max(0, index);
            final int frameIndex = indexToFrame(index);
            // Nothing is sent for frame 0 or for the frame that is already current.
            if(frameIndex > 0 && frameIndex != RJavaUI.getFrame()) {
                // The chosen frame is passed through RJavaUI only while this command runs: it is
                // set when the command starts and reset to 0 when it finishes.
                BasicCommand bc = new BasicCommand("c # change frame");
                bc.addCommandListener(new CommandAdapter() {
                    @Override
                    public void commandStart(Command command) {
                        RJavaUI.setSelectedFrame(frameIndex);
                    }
                    
                    @Override
                    public void commandFinished(Command command) {
                        RJavaUI.setSelectedFrame(0);
                        // The refresh goes back onto the Swing thread and calls the superclass
                        // update directly, so the stack is not rebuilt from R a second time.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                updateTopName();
                                RObjectBrowserWithStack.super.update(true);
                            }
                        });
                    }
                });
                R.receiver().passCommand(bc);
            }

        } else {
            /**
             * Neither recover nor stack locked.
             * Updates R pseudoframe.
             */
            if(!isRecover && !lockFrameChange) {
                int index = stackComboBox.getSelectedIndex();
                index = Math.max(0, index);
                // Outside recover mode, the first entry means pseudo frame 0 rather than the
                // highest frame number. With 5 calls, index 3 gives frame 2.
                int frame = index == 0 ? 0 : indexToFrame(index);
                R.console().setPseudoFrame(frame);
            }
            // This refresh also runs while the stack is locked, so each selection event during
            // updateStack redraws the browser.
            updateTopName();
            super.update(true);
        }
    }

    /**
     * Converts a frame number to a combo box index.
     */
    private int frameToIndex(int frame) {
        // The mapping is its own inverse: index = count - frame and frame = count - index.
        return stackComboBox.getItemCount() - frame;
    }

    /**
     * Converts a combo box index to a frame number.
     */
    private int indexToFrame(int index) {
        return stackComboBox.getItemCount() - index;
    }
}
