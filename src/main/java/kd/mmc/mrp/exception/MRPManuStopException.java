/*
 * Thrown when a user stops an MRP run by hand; the runner maps it to MRPExecuteStatus.MANU_STOP.
 */
package kd.mmc.mrp.exception;

public class MRPManuStopException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MRPManuStopException(String message) {
		super(message);
	}
}
