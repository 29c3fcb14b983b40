import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts NinjaMidlet on MicroEmulator's Headless phone in this JVM and drives it as a player would. */
final class Phone {
	/**
	 * Keypad codes: ASCII '2', '8', '4', '6' and '5' move and fire, and -6 and -7 are the soft
	 * keys.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start(String jad) {
		// Uses the system class loader so the tests read the same GameCanvas statics the MIDlet
		// writes. Screen then replaces the display component so repaints are actually painted.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
				Phone.class.getResource("/" + jad).getFile(), "NinjaMidlet" });
		set(get(DeviceFactory.getDevice().getDeviceDisplay(), "context"), "displayComponent", new Screen());
	}

	/** Headless paints nothing; this screen paints each repaint request as MicroEmulator's window does. */
	static final class Screen implements DisplayComponent {
		private J2SEMutableImage image;

		public void addDisplayRepaintListener(DisplayRepaintListener listener) {
		}

		public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
		}

		public MutableImage getDisplayImage() {
			return image;
		}

		/**
		 * Synchronized so that creating the single full-size image on first use, and painting into
		 * it, happen one request at a time.
		 */
		public synchronized void repaintRequest(int x, int y, int width, int height) {
			J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
			if (image == null) {
				image = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
			}
			display.paintDisplayable(image.getImage().getGraphics(), x, y, width, height);
		}
	}

	static Displayable current() {
		// Null until a GameMidlet has started; await conditions may call this before then.
		return GameMidlet.midlet == null ? null : Display.getDisplay(GameMidlet.midlet).getCurrent();
	}

	static GameCanvas startCanvas() {
		start("play.jad");
		return canvas();
	}

	static GameCanvas canvas() {
		await("the game canvas", () -> current() instanceof GameCanvas);
		return (GameCanvas) current();
	}

	/** Starts play on stage 0 with sound off: right soft, any key, Start, stage 1. */
	static GameCanvas play() {
		GameCanvas game = toStageSelect(1);
		press(FIRE);
		awaitPlay();
		return game;
	}

	/** Opens the stage select with this many stages unlocked, as saved progress gives them. */
	static GameCanvas toStageSelect(int unlocked) {
		GameCanvas game = toMenu();
		// Set after reaching the menu and before the stage select opens, so the select offers this
		// many stages.
		GameCanvas.unlockedStages = unlocked;
		press(FIRE);
		await("stage select", () -> menu() == 12);
		return game;
	}

	/** Starts the phone and goes with sound off through the title to the main menu. */
	static GameCanvas toMenu() {
		GameCanvas game = startCanvas();
		await("sound choice", () -> screen() == 1);
		press(SOFT_RIGHT);
		await("title", () -> screen() == 2);
		press(FIRE);
		await("menu", () -> screen() == 3 && menu() == 0);
		return game;
	}

	/** Waits through the loading screen until play has been set up. */
	static void awaitPlay() {
		// Waiting for screen 6 first keeps an earlier play's screen 4 from satisfying the next
		// wait.
		await("loading", () -> screen() == 6);
		await("play", () -> screen() == 4 && (Integer) get(GameCanvas.class, "loadingFrame") == 0);
	}

	static EnemySprite hero() {
		return (EnemySprite) get(current(), "player");
	}

	/** Reads record store GRM1 as the game saved it: best score, unlocked stages. */
	static long[] saved() throws Exception {
		RecordStore store = RecordStore.openRecordStore("GRM1", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record 1 holds a long and then an int; both are returned as longs.
		return new long[] { in.readLong(), in.readInt() };
	}

	static int scene() {
		return (Integer) get(GameCanvas.class, "sceneId");
	}

	/**
	 * Jumps when on the ground, then keeps an enemy just above the hero, as a player aims at one, and strikes
	 * until the score moves. Other enemies are sent below the view, where the game retires them.
	 */
	static void strike() {
		EnemySprite hero = hero();
		long score = GameCanvas.score;
		for (int tries = 0; GameCanvas.score == score; tries++) {
			// Fails after 20 rounds in which the score has not moved.
			if (tries == 20) {
				throw new AssertionError("no strike landed");
			}
			// Jumps only from standing (action 0), holding UP until the jump action 2 starts.
			if (hero.currentAction == 0) {
				hold(UP);
				await("a jump", () -> hero.currentAction == 2);
				release(UP);
			}
			PlayerSprite target = null;
			for (PlayerSprite enemy : GameCanvas.enemies) {
				// The target is the first live enemy (status not -1) in action 0. Every other
				// enemy goes to y 10000.
				if (target == null && enemy.status != -1 && enemy.action == 0) {
					target = enemy;
				} else {
					enemy.bottomY = 10000;
				}
			}
			// No enemy is available yet; waits for one to appear.
			if (target == null) {
				sleep(80);
				continue;
			}
			// Type 0 dies on one hit, so one landed strike moves the score.
			target.type = 0;
			hold(FIRE);
			// Re-places the target every 20 ms, for up to 15 rounds, because the game loop keeps
			// moving it.
			for (int i = 0; i < 15 && GameCanvas.score == score; i++) {
				target.centerX = hero.centerX;
				target.bottomY = hero.bottomY - 30;
				sleep(20);
			}
			release(FIRE);
		}
	}

	static int screen() {
		return (Integer) get(GameCanvas.class, "screenState");
	}

	static int menu() {
		return (Integer) get(GameCanvas.class, "menuState");
	}

	/** Presses a key, holds it until the game loop has taken the press (or two frames), then lets go. */
	static void press(int keyCode) {
		hold(keyCode);
		// Waits up to 240 ms for pressedKeys to drop to 0, meaning the loop took the press. The
		// 100 ms after release lets the screen react.
		long end = System.currentTimeMillis() + 240;
		while ((Integer) get(GameCanvas.class, "pressedKeys") != 0 && System.currentTimeMillis() < end) {
			sleep(10);
		}
		release(keyCode);
		sleep(100);
	}

	/** Presses a key and reads what the game made of it. */
	static int after(int keyCode, String field) {
		press(keyCode);
		// Field.get ignores the instance for static fields, so both static and instance fields can
		// be read here.
		return (Integer) get(current(), field);
	}

	static void hold(int keyCode) {
		((GameCanvas) current()).keyPressed(keyCode);
	}

	static void release(int keyCode) {
		((GameCanvas) current()).keyReleased(keyCode);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, Condition condition) {
		// Polls every 20 ms for up to 15 s.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure.
			throw new AssertionError(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
			// A Class owner reads a static field; any other owner reads that object's own field.
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so inherited fields are found. The NoSuchFieldException is
		// rethrown only at the top class.
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
