/**
 * The register (station 8): a one-item parking slot.
 */
public final class Register extends Actor {

	final ActionQueue slot = new ActionQueue();

	public final void reset() {
		super.reset();
		this.slot.clear();
	}
}
