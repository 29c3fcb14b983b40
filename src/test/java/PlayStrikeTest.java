/*
 * Two landed strikes: the first scores 100 and the second adds 110 more, shown as displayScore,
 * and each adds one to the health gauge.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayStrikeTest {
	@Test
	public void strikesScoreAndChainAndFillTheGauge() {
		Phone.play();
		Phone.strike();
		assertEquals(100, GameCanvas.score);
		assertEquals(1, GameCanvas.healthGauge);
		Phone.strike();
		assertEquals(110, GameCanvas.displayScore);
		assertEquals(210, GameCanvas.score);
		assertEquals(2, GameCanvas.healthGauge);
	}
}
