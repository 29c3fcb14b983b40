/*
 * Helpers for the launcher's forms. TEXTS holds each form's title followed by its message, so
 * index i is a title and i + 1 its text, with the two command labels at the end. awaitForm waits
 * until the given MIDlet shows a new form (not the one passed as after) with that title, and
 * checks its first item's text. choose fires a launcher command on a form the way a soft key
 * would.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

/** Reads and answers the launcher's forms as the phone's soft keys do. */
final class Trial {
	static final String[] TEXTS = { "Sending", "Sending your order, please wait...", "Trial over",
			"The trial has ended. To buy the full game, send one SMS to 55501 (charges apply).", "Thank you",
			"Your order has been sent. Thank you for buying the game!", "Not sent",
			"The message could not be sent. Try again?", "OK", "Exit" };

	static Form awaitForm(NinjaMidlet midlet, int title, Form after) {
		Phone.await("form " + TEXTS[title], () -> MIDletBridge.getCurrentMIDlet() == midlet && Phone.current() instanceof Form
				&& Phone.current() != after && TEXTS[title].equals(((Form) Phone.current()).getTitle()));
		Form form = (Form) Phone.current();
		assertEquals(TEXTS[title + 1], ((StringItem) form.get(0)).getText());
		return form;
	}

	static void choose(NinjaMidlet midlet, String command, Form form) {
		MainLauncher launcher = (MainLauncher) Phone.get(midlet, "launcher");
		Command c = (Command) Phone.get(launcher, command);
		assertEquals(command.equals("okCommand") ? "OK" : "Exit", c.getLabel());
		launcher.commandAction(c, form);
	}

	static void awaitEnd(NinjaMidlet midlet) {
		Phone.await("the MIDlet to end", () -> (Boolean) Phone.get(midlet, "destroyed"));
	}
}
