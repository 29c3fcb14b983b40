/*
 * Checks the launcher's text loading, placeholder filling and session counting. A second MIDlet,
 * loaded so that it reads the texts with CRLF line ends, must hold the same lines as the LF
 * resource splits into. getText replaces each bracketed name that has a value and keeps an unknown
 * one as written. countSessions with false reports the stored count twice unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialRulesTest {
	/**
	 * An empty subclass, so the loader below has a class of its own to define.
	 */
	public static class CrlfMidlet extends NinjaMidlet {
	}

	/** Loads CrlfMidlet itself, so its getResourceAsStream("/Celsius") reads the texts with CRLF line ends. */
	static class CrlfLoader extends ClassLoader {
		CrlfLoader() {
			super(NinjaMidlet.class.getClassLoader());
		}

		/**
		 * Defines only CrlfMidlet from the parent's class bytes, so that class's resource lookups
		 * go through this loader; every other class comes from the parent and stays shared with
		 * the running emulator.
		 */
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals(CrlfMidlet.class.getName())) {
				return super.loadClass(name, resolve);
			}
			byte[] code = read(getParent().getResourceAsStream(name + ".class"));
			return defineClass(name, code, 0, code.length);
		}

		public InputStream getResourceAsStream(String name) {
			// Answers every resource name with the CRLF form of the texts.
			return new ByteArrayInputStream(texts().replace("\n", "\r\n").getBytes());
		}
	}

	static String texts() {
		return new String(read(NinjaMidlet.class.getResourceAsStream("/Celsius")));
	}

	static byte[] read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void textsPropertiesAndTheSessionCount() throws Exception {
		Phone.start("session.jad");
		Phone.canvas();
		NinjaMidlet crlf = (NinjaMidlet) new CrlfLoader().loadClass(CrlfMidlet.class.getName()).newInstance();
		crlf.startApp();
		// Waiting for the trial-over form makes sure the launcher has read its texts before data
		// is compared.
		Trial.awaitForm(crlf, 2, null);
		MainLauncher launcher = (MainLauncher) Phone.get(crlf, "launcher");
		assertArrayEquals(texts().split("\n"), (String[]) Phone.get(launcher, "data"));

		Phone.set(launcher, "data", new String[] { "<Price> at <Short-Number>, <No-Such-Property>" });
		Method getText = MainLauncher.class.getDeclaredMethod("getText", int.class);
		getText.setAccessible(true);
		assertEquals("1 Caf\u00e9 at 55501, <No-Such-Property>", getText.invoke(launcher, 0));

		RecordStore demo = RecordStore.openRecordStore("demo", false);
		// (byte) 255 is -1 as a signed byte, so the expected 255 shows the count is read unsigned.
		demo.setRecord(demo.getNextRecordID() - 1, new byte[] { (byte) 255 }, 0, 1);
		Method count = MainLauncher.class.getDeclaredMethod("countSessions", boolean.class);
		count.setAccessible(true);
		assertEquals(255, count.invoke(launcher, false));
		assertEquals(255, count.invoke(launcher, false));
	}
}
