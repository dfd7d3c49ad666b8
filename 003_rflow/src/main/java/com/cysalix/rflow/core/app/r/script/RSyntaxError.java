package com.cysalix.rflow.core.app.r.script;

import com.cysalix.rflow.resource.Messages;

/**
 * 구문 분석의 결과를 격납하는 클래스.
 *
 */
public class RSyntaxError {
    private String message;

    private int row = -1;
    private int column = -1;
    private String detailMessage = null;


    /**
     * 생성자.
     *
     * @param message  구문 분석의 결과
     */
    public RSyntaxError(String message) {
        this.message = message;

        // 구문 오류 위치를 판정한다.
        int newlineIndex = message.indexOf('\n');
        // Only the first line is parsed for a position; any following lines of the message are
        // ignored here.
        String errorPart = (newlineIndex < 0) ? message : message.substring(0, newlineIndex);

        // Limit 4 keeps colons inside the detail text intact, e.g. "x:3:7: unexpected ':'" gives
        // row 3, column 7, detail "unexpected ':'".
        String[] sepalated = errorPart.split(":", 4);
        if (sepalated.length == 4) {
            try {
                // Fields 1 and 2 must both be integers; field 0 is never read.
                this.row = Integer.parseInt(sepalated[1]);
                this.column = Integer.parseInt(sepalated[2]);
                this.detailMessage = sepalated[3].trim();
            } catch (NumberFormatException e) {
                // Resetting both keeps row and column consistent; detailMessage may already be set
                // if only the column failed, so isDetailedInfomation can still be true with row
                // -1.
                this.row = -1;
                this.column = -1;
            }
        }
    }

    /**
     * 구문 분석의 결과를 반환한다.
     *
     * @return  구문 분석의 결과
     */
    public String getMessage() {
        // Detailed form shows only the row, never the column; otherwise the raw message is shown
        // in full.
        if (isDetailedInfomation()) {
            String msg = Messages.format("Error.syntax_error_at", getRow());
            return msg + "\n" + detailMessage;
        } else {
            return Messages.getString("Error.syntax") + "\n" + this.message;
        }
    }

    /**
     * 구문 오류의 위치를 포함하는 상세 정보를 가지고 있는지 조사한다.
     *
     * @return  상세 정보를 가지면 {@code true}, 그렇지 않으면 {@code false}
     */
    public boolean isDetailedInfomation() {
        return (this.detailMessage != null);
    }

    /**
     * 구문 오류가 발생한 위치의 행(row)을 반환한다.
     *
     * @return  구문 오류가 발생한 위치의 행(row)
     */
    public int getRow() {
        return this.row;
    }

    /**
     * 구문 오류가 발생한 위치의 열(column)을 반환한다.
     *
     * @return  구문 오류가 발생한 위치의 열(column)
     */
    public int getColumn() {
        return this.column;
    }

    /**
     * 구문 오류 메시지를 반환한다.
     *
     * @return  구문 오류 메시지
     */
    public String getDetailMessage() {
        return this.detailMessage;
    }
}
