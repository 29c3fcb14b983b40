/*
 * A second launch in the same JVM gets the trial-over offer instead of a game canvas. With
 * Connection set to paid, OK brings the thanks form, and its OK ends the MIDlet.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class TrialSessionTest {
	@Test
	public void aLaunchBeyondTheSessionsOffersThePurchaseAndAPaidOneThanks() {
		Phone.start("session.jad");
		Phone.canvas();
		NinjaMidlet second = new NinjaMidlet();
		second.startApp();
		Form offer = Trial.awaitForm(second, 2, null);
		assertNull(Phone.get(second, "gameCanvas"));

		Connection.setPaid(true);
		Trial.choose(second, "okCommand", offer);
		Form thanks = Trial.awaitForm(second, 4, offer);
		Trial.choose(second, "okCommand", thanks);
		Trial.awaitEnd(second);
	}
}
