package org.apache.commons.rng.core.source32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Random;

import org.apache.commons.rng.core.util.NumberFactory;

/**
 * Delegation of a {@link Random}.
 */
public class JDKRandom extends IntProvider {
    /** The delegate generator. */
    private Random delegate;

    /**
     * Used to prevent malicious objects being de-serialized from the stream.
     * This can prevent execution of unexpected code.
     */
    private static class ValidatingObjectInputStream extends ObjectInputStream {
        /**
         * @param in Input stream.
         * @throws IOException if an I/O error occurs.
         */
        ValidatingObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
            // Only java.util.Random itself may be resolved; subclasses and any other class fail
            // before loading. Random's serial form holds only primitive fields, so it needs no
            // other class.
            if (!Random.class.getName().equals(osc.getName())) {
                throw new IllegalStateException("Stream does not contain java.util.Random: " + osc.getName());
            }
            return super.resolveClass(osc);
        }
    }

    /**
     * @param seed Seed (expected to be a {@link Long}).
     */
    public JDKRandom(Long seed) {
        // A null seed fails with NullPointerException on unboxing.
        delegate = new Random(seed);
    }

    /** {@inheritDoc} */
    @Override
    public int next() {
        // Each call consumes one nextInt from the delegate.
        return delegate.nextInt();
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] getStateInternal() {
        // The streams write only to memory, so an IOException is not expected.
        try {
            // Create the copy of the delegate state.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(delegate);

                final byte[] state = bos.toByteArray();
                final int stateSize = state.length;

                // Compute the compound state.
                // Format is: state size, delegate state
                final byte[] sizeAndState = composeStateInternal(NumberFactory.makeByteArray(stateSize), state);
                return composeStateInternal(sizeAndState, super.getStateInternal());
            }
        } catch (IOException e) {
            // This should not happen.
            throw new IllegalStateException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void setStateInternal(final byte[] s) {
        // Extract the delegate size.
        final byte[][] sizeAndState
            = splitStateInternal(s, Integer.BYTES);
        // The stored size marks where the delegate bytes end. The split order must match the
        // layout written by getStateInternal.
        final int stateSize = NumberFactory.makeInt(sizeAndState[0]);
        // Extract the delegate state.
        final byte[][] stateParts
            = splitStateInternal(sizeAndState[1], stateSize);

        try {
            // Create the delegate.
            try (ByteArrayInputStream bis = new ByteArrayInputStream(stateParts[0]);
                 ObjectInputStream ois = new ValidatingObjectInputStream(bis)) {
                // Replaces the delegate wholesale; the cast cannot fail because resolveClass
                // admits only Random.
                delegate = (Random) ois.readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            // Somehow the state is corrupt. We do not expect this to happen.
            throw new IllegalStateException(e);
        }

        // Initialise the IntProvider.
        super.setStateInternal(stateParts[1]);
    }
}
