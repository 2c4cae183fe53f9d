/*
 * Pairs a node's last decision with a signed consensus state and turns both into, and back out of,
 * one Java serialization byte stream. getBytes writes the decision first and the signed object
 * second, and fromBytes reads them back in that same order, so the two methods must change
 * together.
 */
package jallavex.consensus;

import jallavex.communication.SystemMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SignedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsensusData {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final FlexibleDecision lastDecision;
    protected final SignedObject signedConsensusState;

    public ConsensusData(FlexibleDecision lastDecision, SignedObject signedConsensusState) {
        this.lastDecision = lastDecision;
        this.signedConsensusState = signedConsensusState;
    }

    public FlexibleDecision getLastDecision() {
        return lastDecision;
    }

    public SignedObject getSignedConsensusState() {
        return signedConsensusState;
    }

    public static ConsensusData fromBytes(byte[] bytes) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes); ObjectInputStream ois = new ObjectInputStream(bis)) {
            // The filter is installed before the first readObject, so a class it rejects fails the
            // read with an InvalidClassException, which is an IOException and ends in the null
            // return below.
            ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
            // The slot order must match getBytes. A stream holding another type in either slot
            // throws ClassCastException, which is not among the caught exceptions and reaches the
            // caller.
            return new ConsensusData((FlexibleDecision) ois.readObject(), (SignedObject) ois.readObject());

        } catch (IOException | ClassNotFoundException cause) {
            LoggerFactory.getLogger(ConsensusData.class).error("Could not deserialize consensus state!", cause);
            // Unreadable input gives null rather than an exception, so callers must test the
            // result.
            return null;
        }
    }

    public byte[] getBytes() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(lastDecision);
            out.writeObject(signedConsensusState);
            out.flush();
            bos.flush();

            return bos.toByteArray();

        } catch (IOException cause) {
            logger.error("Could not serialize STOPDATA message!", cause);
            // A failed write yields an empty array, not null. Passing that array to fromBytes
            // fails in the ObjectInputStream constructor with an EOFException, so it comes back as
            // null.
            return new byte[0];
        }
    }
}
