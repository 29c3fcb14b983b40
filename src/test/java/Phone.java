import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts NinjaMidlet on MicroEmulator's Headless phone in this JVM and drives it as a player would. */
final class Phone {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start(String jad) {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
				Phone.class.getResource("/" + jad).getFile(), "NinjaMidlet" });
	}

	static Displayable current() {
		return GameMidlet.midlet == null ? null : Display.getDisplay(GameMidlet.midlet).getCurrent();
	}

	static GameCanvas canvas() {
		await("the game canvas", () -> current() instanceof GameCanvas);
		return (GameCanvas) current();
	}

	/** Starts play on stage 0 with sound off: right soft, any key, Start, stage 1. */
	static GameCanvas play() {
		start("play.jad");
		GameCanvas game = canvas();
		await("sound choice", () -> screen() == 1);
		press(SOFT_RIGHT);
		await("title", () -> screen() == 2);
		press(FIRE);
		await("menu", () -> screen() == 3);
		press(FIRE);
		await("stage select", () -> menu() == 12);
		press(FIRE);
		await("play", () -> screen() == 4 && (Integer) get(GameCanvas.class, "sceneId") == 0);
		return game;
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
		long end = System.currentTimeMillis() + 240;
		while ((Integer) get(GameCanvas.class, "pressedKeys") != 0 && System.currentTimeMillis() < end) {
			sleep(10);
		}
		release(keyCode);
		sleep(100);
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
			throw new AssertionError(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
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
