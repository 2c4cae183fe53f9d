package de.evrevo.simulation.fluidity.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class RelativeRandomizerTest {

	@Test
	void randomizedValuesStayWithinPercentageInBothBranches() {
		RelativeRandomizer randomizer = new RelativeRandomizer(new Random(1), new Random(2), 0.05, false, true);
		for (int value = 20; value <= 2000; value += 20) {
			int plain = randomizer.randomize(value);
			int debug = randomizer.randomize(value, true);
			assertTrue(Math.abs(plain - value) <= value * 0.05, value + " gave " + plain);
			assertTrue(Math.abs(debug - value) <= value * 0.05, value + " gave " + debug);
		}
	}

	@Test
	void onlyPositiveKeepsResultsAtLeastOne() {
		assertEquals(1, new RelativeRandomizer(0.5, true, true).randomize(0));
		assertEquals(0, new RelativeRandomizer(0.5, true, false).randomize(0, true));
	}
}
