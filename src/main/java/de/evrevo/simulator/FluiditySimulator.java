/*
 * Command-line entry point that validates a configuration directory and a per-node subdirectory,
 * makes sure two output files exist in the node's xmr folder, and then, for the default node
 * identifier alone, builds a configuration from the node directory, obtains an execution from the
 * factory, runs it and logs its result. main chooses the directory and node from the argument
 * count. Failed path checks and file creation both surface as IllegalArgumentException.
 */
package de.evrevo.simulator;

import de.evrevo.simulation.fluidity.FluiditySimulationExecution;
import de.evrevo.simulation.fluidity.FluiditySimulationExecutionFactory;
import de.evrevo.simulation.fluidity.configuration.FluiditySimulationConfiguration;
import de.evrevo.simulation.util.PathUtils;
import de.evrevo.util.log.XmrLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FluiditySimulator {

    public static final String DEFAULT_CONFIGURATION_DIRECTORY_PATH = "/home/simuser/flusim/simurun/";
    public static final String DEFAULT_NODE_IDENTIFIER = "server0";

    protected static final XmrLogger logger = XmrLogger.getLogger(FluiditySimulator.class);

    protected final Path configurationDirectory;
    /**
     * Subdirectory of the configuration directory named by the node identifier, verified at
     * construction time to exist as a directory.
     */
    protected final Path nodeDirectory;
    protected final String nodeIdentifier;


    public FluiditySimulator(String configurationDirectoryPath, String nodeIdentifier) {
        logger.info("Initializing {} on node {} with configuration directory {}.", this.getClass().getSimpleName(), nodeIdentifier, configurationDirectoryPath);
        // The configuration directory is verified first because the node directory is resolved
        // against it; with directory conf and node server0, conf/server0 must exist too.
        this.configurationDirectory = PathUtils.verifyDirectory(PathUtils.fromString(configurationDirectoryPath));
        this.nodeDirectory = PathUtils.verifyDirectory(configurationDirectory.resolve(nodeIdentifier));
        this.nodeIdentifier = nodeIdentifier;
    }

    public void simulate() {
        writeDummyOutput();
        // The output files are written on every node, but only a simulator whose identifier equals
        // DEFAULT_NODE_IDENTIFIER goes on to simulate; any other identifier returns here.
        if (!nodeIdentifier.equals(DEFAULT_NODE_IDENTIFIER)) return;
        simulate(new FluiditySimulationConfiguration(nodeDirectory, nodeIdentifier));
    }

    private void simulate(FluiditySimulationConfiguration configuration) {
        logger.info("Executing simulation on node {}.", nodeIdentifier);
        FluiditySimulationExecution execution = new FluiditySimulationExecutionFactory().create(configuration);
        execution.execute();
        logger.info("Simulation finished.");
        logger.info("{}", execution.getResult());

    }

    private void writeDummyOutput() {
        // The xmr folder is not created here; it must already exist under the node directory, or
        // verifyDirectory throws before any file is touched.
        Path outputDirectory = PathUtils.verifyDirectory(nodeDirectory.resolve("xmr") , "outputDirectory");

        logger.info("Writing dummy output for node {} to.", nodeIdentifier);

        Path measurementsFile = outputDirectory.resolve("measurements.txt");
        Path intervalsFile = outputDirectory.resolve("intervals.txt");
        try {
            // Each file is created only when absent, so existing files are kept as they are and a
            // repeated run does not hit createFile's already-exists error.
            if (Files.notExists(measurementsFile)) Files.createFile(measurementsFile);
            if (Files.notExists(intervalsFile)) Files.createFile(intervalsFile);
        } catch (IOException cause) {
            // The IOException is kept as the cause so its reason survives the conversion to an
            // unchecked exception.
            throw new IllegalArgumentException("Cannot create file " + nodeDirectory.toString() + "! ", cause);
        }
    }

    public static void main(String[] args) {

        logger.debug("Parsing fluidity simulation from arguments: {}.", Arrays.toString(args));
        // Two arguments give directory and node, one gives the directory with the default node,
        // and any other count, zero or three and more, falls back to both defaults.
        if (args.length == 2) {
            new FluiditySimulator(args[0], args[1]).simulate();
        } else if (args.length == 1) {
            logger.info("No node identifier provided, using node identifier {}.", DEFAULT_NODE_IDENTIFIER);
            new FluiditySimulator(args[0], DEFAULT_NODE_IDENTIFIER).simulate();
        } else {
            logger.warn("Usage: FluiditySimulator <configurationDirectoryPath> [nodeIdentifier]");
            logger.warn("No arguments provided, using default configuration directory path {} and default node identifier {}.", DEFAULT_CONFIGURATION_DIRECTORY_PATH, DEFAULT_NODE_IDENTIFIER);
            new FluiditySimulator(DEFAULT_CONFIGURATION_DIRECTORY_PATH, DEFAULT_NODE_IDENTIFIER).simulate();
        }



    }


}
