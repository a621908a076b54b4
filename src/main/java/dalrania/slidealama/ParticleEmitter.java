package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {

	/**
	 * Number of particles allowed to exist at one time.
	 */
	private int count;

	/**
	 * Number of particles spawned during the current emission cycle.
	 */
	private int spawnedCount;

	/**
	 * Number of particles existing at any given moment.
	 */
	private int activeCount;

	/**
	 * How many frames does a particle need to live for.
	 */
	private int lifetime;

	/**
	 * How many frames is there between individual particle spawns.
	 */
	private int spacing;

	/**
	 * The individual particles living inside the emitter.
	 */
	private Particle particles[];

	/**
	 * Original image.
	 */
	private Image image;

	/**
	 * Source sprite of emitter, used for getting particle frames and their
	 * animation delay.
	 */
	private AnimatedSprite sourceSprite = null;

	/**
	 * Position of origin of the particle system.
	 */
	public int startX;
	public int startY;

	/**
	 * Time step applied to particle movement on each update.
	 */
	public FixedPoint timer = new FixedPoint(1);

	/**
	 * Whether the emitter finishes once every particle has been spawned and
	 * has died.
	 */
	public boolean oneShot;

	/**
	 * Whether the emitter has stopped emitting completely.
	 */
	private boolean finished;

	/**
	 * Whether the emitter was started with start() and not stopped with
	 * stop().
	 */
	private boolean active = false;
	private GameScene owner;

	/**
	 * 
	 * Creates a new particle emitter based on the frames of given sprite.
	 * 
	 * @param sprite
	 *            Base sprite to get the frames from.
	 * @param particleCount
	 *            Number of particles to be created.
	 * @param spawnRate
	 *            Number of cycles each particle lives.
	 * @param emitDelay
	 *            Number of cycles between individual particle spawns.
	 * @param scene
	 *            Game scene this emitter uses as context.
	 */
	public ParticleEmitter(AnimatedSprite sprite, int particleCount,
			int spawnRate, int emitDelay, GameScene scene) {
		count = particleCount;
		spawnedCount = 0;
		lifetime = spawnRate;
		spacing = emitDelay;
		// Template sharing the frames and indices of the given sprite. Each particle builds its
		// own sprite from it.
		sourceSprite = new AnimatedSprite(sprite.frames, scene);
		sourceSprite.frameIndices = sprite.frameIndices;
		sourceSprite.setDelay(sprite.frameDelay);
		owner = scene;
		initParticles();
	}

	/**
	 * Initializes the contents of the particle emitter.
	 */
	private void initParticles() {
		particles = new Particle[count];

		startX = 0;
		startY = 0;
		oneShot = false;
		for (int i = 0; i < particles.length; i++) {
			particles[i] = createParticle();
			// Stagger: particle i spawns after about spacing*i updates. With spacing 4, particles
			// 0, 1 and 2 appear on updates 1, 4 and 8.
			particles[i].countdown = spacing * i; // stagger the first spawns
		}
	}

	/**
	 * Starts or restarts the particle emission.
	 */
	public final void start() {
		active = true;
		spawnedCount = 0;
		finished = false; // start again
	}

	/**
	 * Updates the physical state of the particular particles, spawning some new
	 * ones if the spawn delay is over. The finished state is kept in the
	 * 'finished' field.
	 */
	public final void update() {
		if (!active) {
			return;
		}
		for (int i = 0; i < particles.length; i++) {
			// loop through particles, counting down their counters
			if (particles[i].remaining > 0) {
				// Each update moves a particle by (sin, cos) of its phase times timer, so timer
				// sets the speed.
				particles[i].sprite.posX.add(FixedPoint
						.multiply(Trig.sin(particles[i].phaseTime), timer));
				particles[i].sprite.posY.add(FixedPoint
						.multiply(Trig.cos(particles[i].phaseTime), timer));
				particles[i].remaining--;
				// A particle dies when its lifetime runs out or its sprite animation finishes,
				// whichever comes first.
				if (particles[i].remaining > 0 && !particles[i].sprite.finished) {
					continue;
				}
				// if particle's fuse has gone off then reset it
				particles[i].remaining = 0;
				// Restores the original stagger so a respawned particle keeps its slot timing.
				particles[i].countdown = spacing * i;
				particles[i].sprite.visible = false;
				activeCount--;
			} else if (oneShot && spawnedCount >= count) {
				// no need to spawn more particles during this cycle
				continue;
			} else {
				// When oneShot is false this branch keeps respawning particles with no limit.
				particles[i].countdown--;
				// if it's time to spawn the next particle, do it
				if (particles[i].countdown > 0) {
					continue;
				}
				particles[i].remaining = lifetime;
				particles[i].sprite.visible = true;
				if (sourceSprite != null) {
					particles[i].sprite.setDelay(sourceSprite.frameDelay);
				}
				particles[i].sprite.posX.setWhole(startX);
				particles[i].sprite.posY.setWhole(startY);
				spawnedCount++;
				activeCount++;
			}
		}
		// Finishing needs oneShot true, count spawns done and no live particle.
		if (!oneShot || spawnedCount < count || activeCount > 0) {
			return;
		}
		// end the animation if all particles are dead
		finished = true;
		active = false;
	}

	/**
	 * Draws the particles that are currently alive.
	 * 
	 * @param g
	 *            Graphics object to draw with.
	 */
	public final void draw(Graphics g) {
		if (finished || !active) { // nothing to draw if the emitter is
									// finished or not active
			return;
		}
		for (int i = 0; i < particles.length; i++) {
			if (particles[i].remaining <= 0) {
				continue;
			}
			particles[i].sprite.draw(g);
		}
	}

	/**
	 * Stops the emission.
	 */
	public final void stop() {
		active = false;
	}

	/**
	 * Creates a single particle sprite and assigns a random direction to it.
	 * 
	 * @return A new particle.
	 */
	private Particle createParticle() {
		Particle particle = new Particle();
		if (sourceSprite == null) {
			particle.sprite = new AnimatedSprite(image, owner);
		} else {
			particle.sprite = new AnimatedSprite(sourceSprite.frames, owner);
			particle.sprite.frameIndices = sourceSprite.frameIndices;
			particle.sprite.setDelay(sourceSprite.frameDelay);
		}
		particle.sprite.posX.setWhole(startX);
		particle.sprite.posY.setWhole(startY);
		particle.remaining = 0;
		// Random starting angle in scaled units below Trig.TWO_PI.
		int phaseAmount = GameCanvas.randomInt((int) Trig.TWO_PI.scaled);
		particle.phaseTime = new FixedPoint();
		particle.phaseTime.scaled = phaseAmount;
		particle.countdown = spacing;
		return particle;
	}
}
