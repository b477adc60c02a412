/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not provide and
 * no registry serves: the exception its list operations declare.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException() {
	}

	public PIMException(String message) {
		super(message);
	}
}
