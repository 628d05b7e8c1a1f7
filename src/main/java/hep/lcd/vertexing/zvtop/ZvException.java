package hep.lcd.vertexing.zvtop;

/**
 * Unchecked error of the vertexing classes.
 */
public class ZvException extends RuntimeException {

	public ZvException(String message) {
		super(message);
	}
}
