/**
 * The oven (station 2): the cook task tells it what to bake; from the second
 * tier on it bakes more slowly.
 */
public final class Oven extends ActorSprite {

	public final int update(int dt) {
		return super.update(dt * 4 / (3 + this.difficulty));
	}
}
