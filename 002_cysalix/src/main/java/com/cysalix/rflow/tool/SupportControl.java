/*
 * Adds word completion to a text component: a subclass supplies candidate words, and a
 * SupportPopup placed under the current word lists them. Ctrl+Space, or any caret move while
 * supportFlag is set, takes the word before the caret from getCaretPosPart, which also records
 * where that word starts in partsPos. showSupport then asks getSupportWords for candidates and
 * creates or refills the popup, placing it with getPopupPoint, which reads partsPos and so must
 * run after getCaretPosPart. Enter or a double click calls acceptItem, which notifies each
 * registered ItemAcceptListener in order, this object first, and itemAccepted writes the choice
 * into the document.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.Prefs;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * テキストコンポーネントの入力サポート補完を実現するクラス。
 *
 */
public abstract class SupportControl implements ChangeListener,ItemAcceptListener{

    protected JTextComponent input;
    private boolean autoSupport=false;
    /**
     * When false, pressing left or right while the popup is open closes it; when true the caret
     * moves and the caret listener refills the list for the new word.
     */
    private boolean allowLeftRightInput=true;

    /**
     * getSupportWords に渡すサポートリストのインデックス。
     */
    private int supportListIndex;


    /**
     * サポートが自動で動作状態にあるかどうかを表すフラグ。
     * true:カーソル移動のイベントを元にサポートを自動で実行する。
     * false:カーソル移動ではサポートを実行しない。
     */
    private boolean supportFlag=false;


    /**
     * Notified in insertion order; the constructor adds this object first, so the text is replaced
     * before any listener added later runs.
     */
    private List<ItemAcceptListener> itemAcceptListeners=new ArrayList<ItemAcceptListener>();

    public SupportControl(JTextComponent input){
        this.input=input;
        input.addKeyListener(new InputKeyListener(this));
        // Caret moves reach stateChanged, which refreshes the popup only while supportFlag is set.
        input.getCaret().addChangeListener(this);
        addItemAcceptListener(this);

        // Closes the popup when focus leaves the text component for anything but the popup's own
        // list, so clicking into the list keeps it open.
        input.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                if(popup!=null){
                    if(e.getOppositeComponent()!=popup.getList()){
                        removeSupportPopup();
                    }
                }
            }

        });
    }

    /**
     * サポートリストを取得します。
     *
     * @param inputString 入力されている文字列
     */
    protected abstract String[] getSupportWords(String inputString,int listIndex);


    /**
     * ポップアップを表示する位置を絶対指定で計算します。
     */
    protected Point getPopupPoint(){
        // Anchors at partsPos, the start of the word being completed, so the popup sits under the
        // word's first character; modelToView gives that character's box and the point is its
        // bottom-left corner, converted to screen coordinates because PopupFactory places popups
        // on the screen.
        Point p;
        try {
            int pos=partsPos;
            Rectangle r=input.modelToView(pos);
            p=new Point(r.x, r.y+r.height);
        } catch (BadLocationException e) {
            e.printStackTrace();
            // A null result makes showSupport skip creating the popup.
            return null;
        }
        SwingUtilities.convertPointToScreen(p, input);
        return p;
    }

    /**
     * Subclasses can override the width; the height is fixed at 100 in showSupport.
     */
    protected int getPopupWidth(){
        return 200;
    }
    public void addItemAcceptListener(ItemAcceptListener listener){
        itemAcceptListeners.add(listener);
    }

    public void removeItemAcceptListener(ItemAcceptListener listener){
        itemAcceptListeners.remove(listener);
    }


    public void setCaretSupport(boolean b){
        // Removing before adding means repeated calls with true leave a single registration,
        // including the one made by the constructor.
        input.getCaret().removeChangeListener(this);
        if(b){
            input.getCaret().addChangeListener(this);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if(supportFlag&&input.isEnabled()){
            // getText(ChangeEvent) returns the word before the caret, which may be null when the
            // caret follows a delimiter.
            showSupport(getText(e));
        }
    }

    /**
     * Replaces the typed word with the selection but keeps everything up to and including the
     * first '$'. Example: word "x$ab" with the caret at 4 gives pos 0 and dPos 2, so the 2
     * characters "ab" at offset 2 are removed and the selection is inserted there. Without a '$',
     * indexOf gives -1 and dPos becomes 0, so the whole word is replaced; a null word becomes "",
     * and the selection is inserted at the caret with nothing removed.
     */
    @Override
    public void itemAccepted(JTextComponent source, String selected) {
        Document d = input.getDocument();
        String s=getCaretPosPart();
        if(s==null) s="";
        int pos=input.getCaretPosition()-s.length();

        //$付きのオブジェクトを変換対象外にする
        int dPos=s.indexOf('$');
        dPos++; //$も除外
        pos+=dPos;
        try {
            d.remove(pos, s.length()-dPos);
            d.insertString(pos, selected, Prefs.SIMPLE_ATTR);
        } catch (BadLocationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void showSupport(String text){
        String[] supportList=getSupportWords(text,supportListIndex);
        // A null or empty candidate list closes any open popup rather than showing an empty one.
        if(supportList==null||supportList.length<1){
            removeSupportPopup();
        }else{
            if(popup==null){
                // Without a visible component there is no screen position to place the popup, so
                // nothing is shown.
                if(!input.isShowing()){
                    return;
                }
                Point p=getPopupPoint();
                if(p==null){
                    return;
                }
                popup=new SupportPopup(input, p.x, p.y, new Dimension(getPopupWidth(), 100));
                // These listeners handle keys and clicks once focus is inside the list itself;
                // keys typed in the text component go through InputKeyListener instead.
                popup.getList().addKeyListener(popupListKeyListener);
                popup.getList().addMouseListener(popupListMouseListener);
                showSupportPopup();
            }
            //NOTE ポップアップが既にあったか生成後かに関らずリスト値を変える
            popup.setListModel(supportList);
        }
    }

    /**
     * Returns the whole document text, or null if it cannot be read.
     */
    protected String getText(DocumentEvent e){
        String s=null;
        try {
            s = e.getDocument().getText(0, e.getDocument().getLength());
        } catch (BadLocationException e1) {
        }
        return s;
    }

    protected String getText(ChangeEvent e){
        return getCaretPosPart();
    }


    public void showSupportPopup(){
        if(popup!=null){
            popup.show();
            // Setting the flag makes later caret moves refresh the list while the popup is open.
            supportFlag=true;
        }
    }

    /**
     * 入力補助リストを表示をリセットします。
     */
    public void removeSupportPopup(){
        if(popup!=null){
            popup.hide();
            popup=null;
            if(!autoSupport){
                supportFlag=false;
            }
        }
    }

    public boolean isSupportPopup(){
        if(popup!=null){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Null whenever no popup is shown; InputKeyListener chooses between its opening and its
     * navigation behaviour on this.
     */
    SupportPopup popup;

    public synchronized void acceptItem(){
        // The listeners edit the document, which moves the caret; clearing the flag first stops
        // stateChanged from reopening the popup during those edits.
        supportFlag=false;
        //選択されたアイテムを確定する
        String s=popup.getSelected();

        //登録されたリスナーに選択結果を通知する
        for(ItemAcceptListener listener:itemAcceptListeners){
            listener.itemAccepted(input, s);
        }

        // Restored only so that removeSupportPopup decides the final state: the flag stays true in
        // auto mode and is cleared otherwise.
        supportFlag=true;
        removeSupportPopup();
    }

    KeyListener popupListKeyListener=new KeyAdapter() {
        // Used when the list has focus; Escape only closes the popup, leaving the text unchanged.
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                acceptItem();
                break;
            case KeyEvent.VK_ESCAPE:
                removeSupportPopup();
                break;
            }
        }

    };

    MouseListener popupListMouseListener=new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e){
            // A double click with the left button accepts the item under the selection; single
            // clicks only select.
            if(SwingUtilities.isLeftMouseButton(e)){
                if(e.getClickCount()==2){
                    acceptItem();
                }
            }
        }

    };

    /**
     * Any BadLocationException is printed and rethrown as an unchecked RuntimeException.
     */
    public String getRawText(){
        try {
            Document d=input.getDocument();
            return d.getText(0, d.getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }


    /**
     * Start offset of the word found by getCaretPosPart; it holds the caret position when no word
     * is found, and getPopupPoint reads it.
     */
    private int partsPos;

    /**
     * Characters that end a word when scanning back from the caret; '$', '.', '_', letters and
     * digits are absent, so text such as "a.b$c" counts as one word.
     */
    private static final char[] non={
        '#','\"','\'','%','`','<','-','>','!','=',':'
        ,'&','|','{','}','(',')','[',']','?','*','+'
        ,'/','^','~','@'
        ,' ','\t','\f','\n'
        ,','
        ,'\\'
    };

    /**
     * Filled once from non and used for membership tests during the backward scan.
     */
    private static final TreeSet<Character> nonSet;

    static{
        nonSet=new TreeSet<Character>();
        for (char c : non) {
            nonSet.add(c);
        }
    }

    /**
     * Scans back from the character before the caret until a delimiter, and returns the text from
     * just after it to the caret. Example: "print(ab" with the caret at 8 stops at '(' at 5, so
     * partsPos becomes 6 and "ab" is returned. With "f(" and the caret at 2, the scan stops at
     * once, pos becomes 2, and null is returned. A scan that reaches the text start uses offset 0.
     */
    private String getCaretPosPart(){

        String text=getRawText();
        int caretPos=input.getCaretPosition();
        partsPos=caretPos;

        // Keeps the caret within the text so that charAt and substring stay in range.
        if(caretPos>text.length()){
            caretPos=text.length();
        }

        int pos=caretPos;

        pos--; //最初にチェックすべき文字の場所

        //キャレット位置から前へ区切り文字を探す
        for(;pos>-1;pos--){
            char c=text.charAt(pos);

            if(nonSet.contains(c)){
                pos++; //中心文字だけを抜き出すため自分より一つ後ろから抜き出す。
                break;
            }
        }
        if(pos<0){
            pos=0;
        }
        if(caretPos<=pos){
            return null;
        }
        partsPos=pos;
        return text.substring(pos, caretPos);
    }

    /**
     * Typing keys go to the text component; this listener consumes the navigation keys while the
     * popup is open, so they move the list selection and not the caret.
     */
    private class InputKeyListener extends KeyAdapter {

        private SupportControl supportControl;

        public InputKeyListener(SupportControl supportControl) {
            this.supportControl=supportControl;
        }

        public void keyPressed(KeyEvent e) {
            final SupportPopup popup=supportControl.popup;
            if(popup==null){
                switch (e.getKeyCode()) {

                case KeyEvent.VK_SPACE:
                    if(e.isControlDown()){
                        String parts=getCaretPosPart();
                        // Index 1 is used when nothing precedes the caret and 0 when a partial
                        // word exists; the index is passed on to getSupportWords.
                        supportListIndex=(parts==null||parts.length()==0)?1:0;
                        supportControl.showSupport(parts);
                        // Consumed so that Ctrl+Space does not also insert a space.
                        e.consume();
                    }
                    break;

                default:
                    break;
                }
                return;
            }


            switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                // Enter with no list selection just closes the popup; in both branches the key is
                // consumed, so no newline reaches the text.
                if (popup.isSelectionEmpty()) {
                    supportControl.removeSupportPopup();
                    e.consume();
                } else {
                    supportControl.acceptItem();

                    e.consume();
                }
                break;
            case KeyEvent.VK_UP:
                popup.selectPrevious();
                e.consume();
                break;
            case KeyEvent.VK_DOWN:
                popup.selectNext();
                e.consume();
                break;
            case KeyEvent.VK_ESCAPE:
                supportControl.removeSupportPopup();
                e.consume();
                break;

            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                // When left and right are allowed, the key is not consumed; the caret moves, and
                // the caret listener refreshes the list.
                if(!supportControl.allowLeftRightInput){
                    supportControl.removeSupportPopup();
                }
                break;

            default:
                break;

            }
        }


    }


    public boolean isAutoSupport() {
        return autoSupport;
    }

    /**
     * サポートのポップアップの実行を自動的にするかを設定する。true だと自動で検出する。
     */
    public void setAutoSupport(boolean autoSupport) {
        this.autoSupport = autoSupport;
        // supportFlag follows the setting at once, so caret moves start or stop opening the popup
        // without waiting for one to be shown.
        supportFlag=autoSupport;
    }

    public void setAllowLeftRightInput(boolean allowLeftRightInput) {
        this.allowLeftRightInput = allowLeftRightInput;
    }

}
