/* Stand-in for the host platform's business exception (unchecked). */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode) {
        this(null, errorCode);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }

    public KDBizException(String message) {
        this(null, new ErrorCode("bos.biz", message));
    }
}
