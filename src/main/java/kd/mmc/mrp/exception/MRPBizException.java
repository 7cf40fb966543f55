/*
 * Business exception of an MRP run: wraps the cause with an error code (unchecked).
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MRPBizException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public MRPBizException(Throwable cause, ErrorCode errorCode) {
		super(cause, errorCode);
	}
}
