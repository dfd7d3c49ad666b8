/*
 * Console window that serves as JRI's main-loop callbacks and links a Swing window with R's
 * thread. When R wants input, its thread calls rReadConsole. That shows the prompt and blocks on
 * the shared CommandReceiver until submitCommand or the Escape key passes text in. R output
 * arrives through rWriteConsole, and append moves every document change onto the event dispatch
 * thread before styling and adding it. Entered commands go into a history that the Up and Down
 * keys walk through. Ctrl+Enter turns the input, or the newest history entry, into a flow node.
 * The isBusy flag, set from rBusy, stops old output lines from being trimmed while R is running.
 */
package com.cysalix.rflow.console;

import com.cysalix.rflow.ActionManager;
import com.cysalix.rflow.CommandReceiver;
import com.cysalix.rflow.ImageResource;
import com.cysalix.rflow.Prefs;
import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.util.SizeLimitVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * JRIのメインループコールバックを受け取るRコンソール。
 */
public class RConsole implements RMainLoopCallbacks {

    /**
     * Command history built with a capacity argument of 512. Entries are stored trimmed, and blank
     * commands are never stored.
     */
    private final SizeLimitVector<String> commandHistory = new SizeLimitVector<String>(512);    ///< 入力履歴
    /**
     * Cursor into commandHistory, ranging from 0 to size(). The value size() stands for the blank
     * line after the newest entry, and every submit or node creation resets it there.
     */
    private int histPos = commandHistory.size();                                                ///< 入力履歴の位置
    /**
     * Count of newlines added to the output pane. append compares it with Prefs.CONSOLE_LINE_MAX
     * to decide how much to trim, and clearConsole resets it to 1.
     */
    private int lineCount = 0;                                                                  ///< 行数
    /**
     * Set from rBusy. While it is true, append never trims old output.
     */
    private boolean isBusy;                                                                     ///< 実行中フラグ

    private Rflow rflow;                                                                        ///< Rflow
    private JFrame dialog;                                                                      ///< ウィンドウ
    private JTextPane output;                                                                   ///< 出力部展示
    private InputConsole input;                                                                 ///< 入力部展示
    private JScrollPane outputSp;                                                               ///< 出力部スクロール制御ペイン
    private CommandReceiver receiver;                                                           ///< Rengineコマンド受け取り口

    /**
     * コンストラクタ。<br />
     * コンソール窓をセットアップします。
     */
    public RConsole(Rflow rflow) {
        this.rflow = rflow;
        // The receiver is shared with Rflow: submitCommand and the Escape key push text into it,
        // and rReadConsole waits on it.
        receiver = rflow.receiver;

        /*** 出力部 ***/
        output = new JTextPane();
        output.setFont(Prefs.CODE_FONT);
        output.setEditable(false);
        outputSp = new JScrollPane(output);
        outputSp.setBorder(new EmptyBorder(0, 0, 0, 0));
        outputSp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        /*** 入力部 ***/
        input = new InputConsole(receiver);
        input.setPreferredSize(new Dimension(400, 50));
        input.setMaximumSize(new Dimension(400, 50));
        input.addKeyListener(new InputKeyHandler());
        input.setBorder(new LineBorder(Color.GRAY, 1));

        /*** ウィンドウ ***/
        dialog = new JFrame("R console");
        dialog.setIconImage(ImageResource.DESKTOP_16.getImage());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(createMenuBar(), BorderLayout.NORTH);
        dialog.getContentPane().add(outputSp, BorderLayout.CENTER);
        dialog.getContentPane().add(input, BorderLayout.SOUTH);
        // The close button does nothing, so the window is shown and hidden only through
        // setVisible.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setSize(600, 400);
        dialog.setLocation(0, 400);
    }

    /**
     * 入力メニューを構築します。
     *
     * @return 入力メニュー
     */
    private JMenuBar createMenuBar() {
        // The platform's menu shortcut modifier, so the node-creation accelerator becomes
        // Ctrl+Enter or Cmd+Enter depending on the platform.
        final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        final JMenuBar menuBar = new JMenuBar();
        final JMenu command = new JMenu("コマンド");

        Action submit = new AbstractAction("実行") {
            @Override
            public void actionPerformed(ActionEvent e) {
                submitCommand();
            }
        };
        // Plain Enter is bound to submit. InputKeyHandler handles Enter in the input pane as well
        // and consumes the event.
        submit.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

        Action create = new AbstractAction("ノードの生成") {
            @Override
            public void actionPerformed(ActionEvent e) {
                createNewNode();
            }
        };
        create.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask));

        command.add(submit);
        command.add(create);
        command.add(ActionManager.Actions.STOP);

        menuBar.add(command);
        return menuBar;
    }

    public boolean isVisible() {
        return dialog.isVisible();
    }

    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    /**
     * コンソールをクリアし、最終行のみを残します。
     */
    public void clearConsole() {
        try {
            Document outputDoc = output.getDocument();
            int len = outputDoc.getLength();
            // Keeps a trailing "> " prompt so the cleared console still shows where input goes.
            // The len > 1 guard keeps getText(len - 2, 2) in range. For example, with "x\n> "
            // (length 4), only the first 2 characters are removed.
            if (len > 1 && outputDoc.getText(len - 2, 2).equals("> ")) {
                len -= 2;
            }
            outputDoc.remove(0, len);
            input.getDocument().remove(0, input.getDocument().getLength());
            // Only the kept prompt line remains, so the line count restarts at 1.
            lineCount = 1;
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 入力されたテキストをわきまえたスタイルで出力部に追加します。<br />
     *
     * @param text          追加文字列
     * @param attributeSet  スタイル
     */
    private void append(final String text, final AttributeSet attributeSet) {
        // R's thread writes here too; the document is only changed on the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Posts the same call to the event dispatch thread and returns at once. Calls from R's
            // thread are therefore queued in order, and the document is touched on one thread
            // only.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    append(text, attributeSet);
                }
            });
            return;
        }
        Document document = output.getDocument();
        try {
            document.insertString(document.getLength(), text, attributeSet);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        // Each newline in the added text counts as one more displayed line.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineCount++;
            }
        }

        // 表示行限度をチェックし、超過分を先頭から削除する。（同期未実装）
        if (!isBusy && lineCount > Prefs.CONSOLE_LINE_MAX) { // 実行中にはやらない。
            // Number of oldest lines to drop. For example, with a maximum of 100 and lineCount of
            // 103, delLines is 3. The loop then lands index just past the third newline, and
            // characters 0 up to that index are removed.
            int delLines = lineCount - Prefs.CONSOLE_LINE_MAX;
            try {
                String s = document.getText(0, document.getLength());
                int index = 0;
                while (delLines-- > 0) {
                    index = s.indexOf('\n', index) + 1;
                }
                // Nothing is removed when the last search found no newline, because indexOf
                // returned -1 and index became 0.
                if (index > 0) {
                    document.remove(0, index);
                    lineCount = Prefs.CONSOLE_LINE_MAX;
                }
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }

        // スクロール制御
        output.setCaretPosition(document.getLength());
    }

    /**
     * 履歴に入力されたコマンドを追加します。<br />
     *
     * @param command   追加するコマンド
     */
    private void addToHistory(String command) {
        // Input that is empty after trimming leaves both the history and histPos unchanged.
        String s = command.trim();
        if (s.length() > 0) {
            commandHistory.add(command.trim());
            histPos = commandHistory.size();
        }
    }

    /**
     * 入力されたコマンドをRengineによる解析・実行のために橋渡しします。
     */
    private void submitCommand() {
        // The empty string is passed on too. A blocked rReadConsole therefore still returns, and R
        // gets an empty line.
        String command = input.getText().trim();
        input.setText("");
        receiver.passCommand(command);
    }

    /**
     * 入力コマンドを基にした SentenceNodeModel を新規生成します。
     */
    private void createNewNode() {
        String command = input.getText().trim();
        input.setText("");

        SentenceNodeModel model = new SentenceNodeModel();

        try {
            // With empty input and the cursor past the newest entry, the node reuses the most
            // recent history command.
            if (command.length() < 1 && histPos == commandHistory.size()) {
                command = commandHistory.get(histPos - 1);
            }
            // setCommand may reject the text with IncompatibleCommandException. In that case no
            // node is added, but histPos is still reset below.
            model.setCommand(command);
            rflow.viewer.addNode(new FlowNode(model), null, true);
        } catch (IncompatibleCommandException e) {
            e.printStackTrace();
        }
        histPos = commandHistory.size();
    }

    @Override
    public void rBusy(Rengine re, int which) {
        System.out.println("rBusy(" + which + ")");
        // Only which == 1 marks R as busy. Any other value clears the flag and allows trimming
        // again.
        isBusy = which == 1;
    }

    @Override
    public void rWriteConsole(Rengine re, String text, int oType) {
        // An oType of 1 is shown in the error style, and every other value in the normal output
        // style.
        if (oType == 1) {                                       // エラー
            append(text, Prefs.ERROR_ATTR);
        } else {                                                // 一般出力
            append(text, Prefs.OUTPUT_ATTR);
        }
    }

    @Override
    public String rReadConsole(Rengine re, String prompt, int addToHistory) {
        // The prompt is echoed in the input style before R's thread blocks waiting for a command.
        append(prompt, Prefs.INPUT_ATTR);
        try {
            // Blocks R's thread until submitCommand or the Escape key supplies text through the
            // receiver.
            String s = receiver.waitForCommand();
            append(s + "\n", Prefs.INPUT_ATTR);
            addToHistory(s);

            // A non-empty command gets a trailing newline for R. Empty or null text is returned
            // unchanged, and any exception ends in a null return.
            if (s != null && s.length() != 0) {
                return s + "\n";
            }
            return s;
        } catch (Exception e) {
            System.out.println("jriReadConsole exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void rShowMessage(Rengine re, String message) {
        System.out.println("rShowMessage \"" + message + "\"");
    }

    /**
     * Flush requests and R's history load and save requests are accepted but ignored. The console
     * keeps only its own in-memory history.
     */
    @Override
    public void rFlushConsole(Rengine re) {
    }

    @Override
    public void rLoadHistory(Rengine re, String filename) {
    }

    @Override
    public void rSaveHistory(Rengine re, String filename) {
    }

    @Override
    public String rChooseFile(Rengine re, int newFile) {
        // A newFile of 0 opens a load dialog, and any other value a save dialog. The modal dialog
        // blocks until it is closed. The result is directory plus file name, the directory alone
        // if no file was chosen, or null if neither was set.
        FileDialog fd = new FileDialog(new Frame(),
                (newFile == 0) ? "Select a file" : "Select a new file",
                (newFile == 0) ? FileDialog.LOAD : FileDialog.SAVE);
        fd.setVisible(true);
        String res = null;
        if (fd.getDirectory() != null) {
            res = fd.getDirectory();
        }
        if (fd.getFile() != null) {
            res = (res == null) ? fd.getFile() : res + fd.getFile();
        }
        return res;
    }

    /**
     * コンソール用入力キーハンドラー
     *
     * キーリスナなので直接EDTから呼び出されます。
     */
    private class InputKeyHandler extends KeyAdapter {

        /**
         * Events already consumed by another listener are skipped, so a key is not acted on twice.
         */
        public void keyPressed(KeyEvent e) {
            if (e.isConsumed()) {
                return;
            }

            InputConsole console = (InputConsole) e.getSource();

            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:         // 送信
                    // Ctrl+Enter creates a flow node from the input, and plain Enter sends the
                    // input to R.
                    if (e.isControlDown()) {
                        createNewNode();
                    } else {
                        submitCommand();
                    }
                    e.consume();
                    break;
                case KeyEvent.VK_ESCAPE: {      // 中止
                    // Asks R to stop the running code, then passes an empty command so that a
                    // blocked rReadConsole wakes up and returns.
                    RCommand.getR().rniStop(0);
                    receiver.passCommand("");
                    e.consume();
                    break;
                }
                case KeyEvent.VK_UP:            // 履歴(1)
                    // Up moves toward older entries. For example, with 3 entries and histPos at 3,
                    // it shows entry 2, the newest. Going below 0 clamps to 0, clears the input,
                    // and leaves the event unconsumed.
                    if (--histPos < 0) {
                        histPos = 0;
                        console.setText("");
                        return;
                    }
                    console.setText(getHistory(histPos));
                    e.consume();
                    break;
                case KeyEvent.VK_DOWN:          // 履歴(2)
                    // Down moves toward newer entries and stops at size(). Reaching size() shows
                    // an empty line through getHistory.
                    if (++histPos > commandHistory.size()) {
                        histPos = commandHistory.size();
                        return;
                    }
                    console.setText(getHistory(histPos));
                    e.consume();
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps the size() position to an empty string, so stepping past the newest entry clears
         * the input.
         */
        private String getHistory(int histPos) {
            if (histPos == commandHistory.size()) {
                return "";
            }
            return commandHistory.get(histPos);
        }

    }

}
