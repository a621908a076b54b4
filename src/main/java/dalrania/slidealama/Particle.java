/*
 * One emitter particle: its sprite, direction angle, frames left alive and frames before it
 * spawns.
 */
package dalrania.slidealama;

public final class Particle {

	public AnimatedSprite sprite;
	public FixedPoint phaseTime;
	public int remaining;
	public int countdown;
}
