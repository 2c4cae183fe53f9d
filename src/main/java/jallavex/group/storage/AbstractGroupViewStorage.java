/*
 * Persists group views to a single file named by GROUP_VIEW_STORAGE_FILE inside the configured
 * configuration directory, using Java object serialization. The constructor makes sure the
 * directory exists and fixes the file path. storeGroupView overwrites the file and remembers the
 * last view it wrote. readGroupView deserializes the file through the subclass hook
 * readGroupViewFromObjectStream, which supplies the concrete type. Subclasses provide the initial
 * view and the legacy storeView entry point.
 */
package jallavex.group.storage;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.Configuration;
import jallavex.group.GenericGroupView;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGroupViewStorage<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>,
        I extends RemoteNodeIdentifier> implements GroupViewStorage<G, V, I>{
    public static final String GROUP_VIEW_STORAGE_FILE = "lastView";
    protected final Logger logger;
    protected final Configuration configuration;
    protected final NodeIdentifier self;
    protected final Path storageDirectory;
    protected final Path storageFile;
    /**
     * Set only after a successful write and never by readGroupView, so the first store after
     * construction writes even if the file already holds an equal view.
     */
    protected transient G lastWrittenView;

    public AbstractGroupViewStorage(Configuration configuration) {
        this.storageDirectory = Paths.get(configuration.getStaticConfiguration().getConfigurationDirectory());
        this.self = configuration.getStaticConfiguration().getIdentifier();

        // the logger name is suffixed with the node identifier
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());

        try {
            // Files.createDirectory creates only the last path element, so the parent directory
            // must already exist; an I/O failure here aborts construction.
            if (Files.notExists(storageDirectory)) {
                Files.createDirectory(storageDirectory);
            }
        } catch (IOException cause) {
            throw new UncheckedJallaVexException(String.format("Could not create storageDirectory %s!",
                    storageDirectory.toString()), cause);
        }

        storageFile = storageDirectory.resolve(GROUP_VIEW_STORAGE_FILE);
        this.configuration = configuration;
    }

    @Override
    public boolean storeGroupView(G view) {
        // only write if there is actually a different view
        if (view.equals(lastWrittenView)) {
            return true;
        }

        // FileOutputStream truncates and overwrites any earlier file. On an IOException the cached
        // view is left unchanged and false is returned, so a later call with the same view tries
        // the write again.
        try (FileOutputStream fos = new FileOutputStream(storageFile.toFile());
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(view);
            oos.flush();
            lastWrittenView = view;
            return true;
        } catch (IOException cause) {
            logger.error("Could not write view!", cause);
            return false;
        }
    }

    @Override
    public G readGroupView() {
        // A missing file yields null, and so does any read or class-resolution failure below, so
        // null covers both having no stored view and having an unreadable one.
        if (!Files.exists(storageFile)) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(storageFile.toFile());
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return readGroupViewFromObjectStream(ois);
        } catch (IOException | ClassNotFoundException cause) {
            logger.error("Could not read view!", cause);
            return null;
        }
    }

    /**
     * A helper method, so there is not need to cast each and every time.
     *
     * @param objectInputStream the stream to read from
     * @return the view read or null
     */
    public abstract G readGroupViewFromObjectStream(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException;

    @Override
    public abstract boolean storeView(LegacyView view);

    @Override
    public LegacyView readView() {
        // The group view is returned through the legacy interface, and the file is read again on
        // every call.
        return this.readGroupView();
    }
}
