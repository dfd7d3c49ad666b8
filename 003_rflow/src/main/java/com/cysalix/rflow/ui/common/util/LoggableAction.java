package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.ui.common.component.ActionLogger;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * 로깅 가능한 ACTION
 * <pre>
 *  * Action에 대한 사용자의 호출 즉, actionPerformed 기능을 로깅하기 위해 고안됨
 *    actionPerformed 호출 시 설정된 ActionLogger로 로그를 남김.
 * 	* prepareLog(actionEvent) 메소드를 통해 로깅 할 항목에 값을 세팅 처리함.
 *  * 실제 기능은 하위 클래스의 action(actionEvent)에서 처리함.
 * </pre>
 */
public abstract class LoggableAction extends AbstractAction {

    /**
     * Key for the log parameter stored in this action's value map. doAction(String) sets it only
     * for the duration of one call.
     */
    public static final String PARAMETER = "logparameter";

    /**
     * 액션 로거 (전역)
     */
    private static ActionLogger logger;
    
    public static void setLogger(ActionLogger logger) {
        LoggableAction.logger = logger;
    }

    public LoggableAction() {
    }

    /**
     * @param name	이름(AbstractAction에 전달됨)
     */
    public LoggableAction(String name) {
        super(name);
    }

    public void doAction() {
        // The event source is the action, not a Component, so no wait cursor is shown.
        this.actionPerformed(new ActionEvent(this, 0, ""));
    }
    
    /**
     * @param parameter    logparameter 값으로 설정될 파라미터
     */
    public void doAction(String parameter) {
    	// 기존 logparameter 값을 저장해 두고 인수 값 설정.
        Object p = this.getValue(PARAMETER);
        this.putValue(PARAMETER, parameter);

        this.actionPerformed(new ActionEvent(this, 0, ""));

        // 저장한 logparameter 값 재설정
        this.putValue(PARAMETER, p);
    }

    /**
     * 액션 로깅 저장소에 저장할 항목에 값이 세팅된다.
     * @param e ActionEvent
     */
    public void prepareLog(ActionEvent e) {
    }

    public abstract void action(ActionEvent e);

    public void actionPerformed(ActionEvent e) {
        // 로그 작성
        this.prepareLog(e);
        if (LoggableAction.logger != null) {
            // The logger is shared across all instances, and null disables logging.
            LoggableAction.logger.logAction(this);
        }

        // wait cursor 시작
        Component source = null;
        Cursor c = null;
        if (e.getSource() instanceof Component) {
            source = (Component) e.getSource();
            c = source.getCursor();
            source.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        // 액션
        this.action(e);

        // wait cursor 종료
        if (source != null) {
            // Skipped if action throws, which leaves the wait cursor in place.
            source.setCursor(c);
        }

    }
}
