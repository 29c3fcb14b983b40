import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class TrialTimeTest {
	@Test
	public void afterTheTimeoutTheUnpaidPurchaseFailsUntilExit() {
		Phone.start("trial.jad");
		Phone.canvas();
		NinjaMidlet midlet = (NinjaMidlet) GameMidlet.midlet;
		Form offer = Trial.awaitForm(midlet, 2, null);
		assertFalse(Phone.current() instanceof GameCanvas);
		assertEquals(5, Phone.screen());

		Trial.choose(midlet, "okCommand", offer);
		Form notSent = Trial.awaitForm(midlet, 6, offer);
		// The stub records address and text before its paid check, so they are readable even
		// though the send failed.
		assertEquals("sms://55501", Connection.getLastAddress());
		assertEquals("NINJA", Connection.getLastText());

		Trial.choose(midlet, "okCommand", notSent);
		notSent = Trial.awaitForm(midlet, 6, notSent);
		Trial.choose(midlet, "cancelCommand", notSent);
		Trial.awaitEnd(midlet);
	}
}
