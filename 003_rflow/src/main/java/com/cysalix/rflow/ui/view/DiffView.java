/*
 * Shows two texts side by side in read-only coding text areas and highlights how the second
 * differs from the first. The public load clears both panes on the event thread and starts a
 * DiffLoadWorker. In the background, the worker diffs the lines with JGit's histogram algorithm
 * and, for each replaced block, diffs the characters with DiffMatchPatch. When the worker
 * finishes, done() passes the texts and the resulting DiffEdit list to the private load. That
 * method sets the texts and paints line highlights for deleted, inserted and replaced blocks, plus
 * word highlights inside replaced blocks.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.app.r.script.RCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.SimpleCodingScrollPane;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.component.LineHighlight;
import com.cysalix.rflow.ui.common.component.WordHighlight;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.util.SwingXUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import com.sksamuel.diffpatch.DiffMatchPatch;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

public class DiffView extends View {
    private static final Logger LOGGER =
            Logger.getLogger(DiffView.class.getName());

    /**
     * The first label and text area show text1, where deletions are marked; the second pair shows
     * text2, where insertions are marked.
     */
    private JLabel label1;
    private JLabel label2;
    private CodingTextArea textArea1;
    private CodingTextArea textArea2;

    public DiffView() {
        label1 = new JLabel();
        label2 = new JLabel();

        textArea1 = createCodingTextArea();
        textArea2 = createCodingTextArea();

        JPanel panel1 = buildPanel(label1, textArea1);
        JPanel panel2 = buildPanel(label2, textArea2);

        add(SwingXUtility.createHorizontalSplitPane(panel1, panel2, 0.5),
                BorderLayout.CENTER);
    }

    private JPanel buildPanel(JLabel label, CodingTextArea textArea) {
        configureTextArea(textArea);

        SimpleCodingScrollPane scrollPane =
                new SimpleCodingScrollPane(textArea, true);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    private void configureTextArea(CodingTextArea textArea) {
        textArea.setEditable(false);
        textArea.setHighlightCurrentLine(false);
    }

    /**
     * Both panes are created through this overridable factory, so a subclass changes the text area
     * type for both at once.
     */
    protected CodingTextArea createCodingTextArea() {
        return new RCodingTextArea();
    }

    /**
     * The parameters label1 and label2 shadow the fields, so the runnable reaches the fields
     * through DiffView.this. Clearing is queued with invokeLater, and the worker starts right
     * away; the final text is set later by done().
     */
    public void load(String label1, String text1,
                     String label2, String text2) {

        UIUtility.invokeLater(new Runnable() {
            public void run() {
                DiffView.this.label1.setText(label1);
                DiffView.this.label2.setText(label2);

                DiffView.this.textArea1.clearHighlights();
                DiffView.this.textArea2.clearHighlights();

                DiffView.this.textArea1.setText("");
                DiffView.this.textArea2.setText("");
            }
        });

        doBusyWork(new DiffLoadWorker(text1, text2));
    }

    /**
     * Runs on the event thread from done(). Highlights are cleared again before the texts are set,
     * so nothing from an earlier load remains.
     */
    private void load(String text1, String text2, List<DiffEdit> diffEdits) {
        textArea1.clearHighlights();
        textArea2.clearHighlights();

        textArea1.setText(text1);
        textArea2.setText(text2);

        textArea1.setCaretPosition(0);
        textArea2.setCaretPosition(0);

        // Line tints are lighter than the word tints, so changed words stand out inside a
        // highlighted block.
        Color deletedColor = new Color(255, 230, 230);
        Color addedColor = new Color(230, 255, 230);
        Color deletedWordColor = new Color(240, 200, 200);
        Color addedWordColor = new Color(200, 240, 200);
        Color modifiedLineBgColor = new Color(240, 240, 240);

        for (DiffEdit diffEdit : diffEdits) {
            Edit edit = diffEdit.getEdit();

            switch (edit.getType()) {
            case DELETE:
                textArea1.addHighlight(new LineHighlight(
                        edit.getBeginA(), edit.getEndA(), deletedColor));
                break;
            case INSERT:
                textArea2.addHighlight(new LineHighlight(
                        edit.getBeginB(), edit.getEndB(), addedColor));
                break;
            case REPLACE:
                textArea1.addHighlight(new LineHighlight(
                        edit.getBeginA(), edit.getEndA(), modifiedLineBgColor));
                textArea2.addHighlight(new LineHighlight(
                        edit.getBeginB(), edit.getEndB(), modifiedLineBgColor));

                // The character diff was computed on text rebuilt from the block's lines, each
                // ending in '\n', so its character counts advance document offsets starting at the
                // block's first line.
                List<DiffMatchPatch.Diff> diffs = diffEdit.getDiff();
                try {
                    int offset1 = textArea1.getLineStartOffset(edit.getBeginA());
                    int offset2 = textArea2.getLineStartOffset(edit.getBeginB());

                    // Example: starting at offsets 10 and 20, EQUAL "ab" moves them to 12 and 22.
                    // DELETE "c" then highlights 12..12 on the left and moves to 13. INSERT "xy"
                    // highlights 22..23 on the right and moves to 24.
                    for (DiffMatchPatch.Diff diff : diffs) {
                        int length = diff.text.length();
                        switch (diff.operation) {
                        case EQUAL:
                            offset1 += length;
                            offset2 += length;
                            break;
                        case DELETE:
                            textArea1.addHighlight(new WordHighlight(
                                    offset1, offset1 + length - 1,
                                    deletedWordColor));
                            offset1 += length;
                            break;
                        case INSERT:
                            textArea2.addHighlight(new WordHighlight(
                                    offset2, offset2 + length - 1,
                                    addedWordColor));
                            offset2 += length;
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to highlight replacement details.", e);
                }
                break;
            }
        }
    }

    private class DiffLoadWorker
            extends SwingWorker<List<DiffEdit>, Void> {

        private String text1;
        private String text2;

        public DiffLoadWorker(String text1, String text2) {
            this.text1 = text1;
            this.text2 = text2;
        }

        @Override
        protected List<DiffEdit> doInBackground() throws Exception {
            String seps = "\n";
            // Limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""], and array indices
            // follow the line numbers JGit reports.
            String[] lines1 = text1.split(seps, -1);
            String[] lines2 = text2.split(seps, -1);

            // RawText splits the UTF-8 bytes into lines, and RawTextComparator.DEFAULT compares
            // lines exactly.
            DiffAlgorithm algorithm =
                    DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM);
            EditList editList = algorithm.diff(RawTextComparator.DEFAULT,
                    new RawText(text1.getBytes(StandardCharsets.UTF_8)),
                    new RawText(text2.getBytes(StandardCharsets.UTF_8)));

            List<DiffEdit> diffEdits = new ArrayList<>(editList.size());

            DiffMatchPatch differ = new DiffMatchPatch();

            for (Edit edit : editList) {
                LinkedList<DiffMatchPatch.Diff> diff = null;

                // Only REPLACE edits get a character diff; other edits carry null, which the
                // highlighting never reads.
                if (edit.getType() == Edit.Type.REPLACE) {
                    String t1 = getLines(lines1, edit.getBeginA(), edit.getEndA());
                    String t2 = getLines(lines2, edit.getBeginB(), edit.getEndB());

                    diff = differ.diff_main(t1, t2);
                    // Semantic cleanup merges small scattered equalities into larger delete and
                    // insert runs, so highlights cover whole words rather than single characters.
                    differ.diff_cleanupSemantic(diff);
                }

                diffEdits.add(new DiffEdit(edit, diff));
            }

            return diffEdits;
        }

        /**
         * Joins lines from begin up to, but not including, end, adding '\n' after each. For
         * example, ["a","b","c"] with 1 and 3 gives "b\nc\n".
         */
        private String getLines(String[] lines, int begin, int end) {
            StringBuilder sb = new StringBuilder();
            for (int i = begin; i < end; i ++) {
                sb.append(lines[i]);
                sb.append('\n');
            }
            return sb.toString();
        }

        @Override
        protected void done() {
            try {
                DiffView.this.load(text1, text2, get());
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.log(Level.SEVERE, "Failed to perform diff on texts.", e);
            }
        }
    }

    /**
     * Pairs a JGit line edit with its character diff, which is null unless the edit is a REPLACE.
     */
    private static class DiffEdit {
        private Edit edit;
        private List<DiffMatchPatch.Diff> diff;

        public DiffEdit(Edit edit, List<DiffMatchPatch.Diff> diff) {
            this.edit = edit;
            this.diff = diff;
        }

        public Edit getEdit() {
            return edit;
        }

        public List<DiffMatchPatch.Diff> getDiff() {
            return diff;
        }
    }
}
