package jallavex.tom.core.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The int form of a TOMMessageType travels on the wire, so every type must read back as itself and
 * an unknown value must be rejected rather than read as some type.
 */
class TOMMessageTypeTest {

	@Test
	void everyTypeReadsBackFromItsIntForm() {
		for (TOMMessageType type : TOMMessageType.values()) {
			assertEquals(type, TOMMessageType.fromInt(type.toInt()));
		}
	}

	@Test
	void unknownIntFormsAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> TOMMessageType.fromInt(-1));
		assertThrows(IllegalArgumentException.class, () -> TOMMessageType.fromInt(TOMMessageType.values().length));
	}
}
