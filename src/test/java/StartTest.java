/*
 * Starts the MIDlet and, once the sound choice shows, checks that the last record of record store
 * demo holds 1 in its first byte. It also checks that exactly one live thread is running
 * GameCanvas.run, found by searching all stack traces.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void startCountsTheSessionAndShowsTheSoundChoice() throws Exception {
		Phone.start("play.jad");
		Phone.canvas();
		Phone.await("sound choice", () -> Phone.screen() == 1);
		RecordStore demo = RecordStore.openRecordStore("demo", false);
		assertEquals(1, demo.getRecord(demo.getNextRecordID() - 1)[0]);
		long gameLoops = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))).count();
		assertEquals(1, gameLoops);
	}
}
