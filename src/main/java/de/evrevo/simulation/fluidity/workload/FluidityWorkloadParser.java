/*
 * Reads one workload file per client configuration and turns each data line into a step workload,
 * building a FluidityWorkload keyed by client index in configuration order. When a file cannot be
 * read, the error is logged and that client is left out. A malformed line propagates as an
 * unchecked exception and stops the whole parse.
 */
package de.evrevo.simulation.fluidity.workload;

import de.evrevo.simulation.fluidity.configuration.ClientConfiguration;
import de.evrevo.util.log.XmrLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FluidityWorkloadParser {

  protected final XmrLogger logger = XmrLogger.getLogger(getClass());

  protected final List<ClientConfiguration> clientConfigurations;

  public FluidityWorkloadParser(List<ClientConfiguration> clientConfigurations) {
    this.clientConfigurations = clientConfigurations;
  }

  public FluidityWorkload parseWorkload() {
    final Map<Integer, FluidityActorWorkload> workloadsByActor = new LinkedHashMap<>();

    for (ClientConfiguration configuration : clientConfigurations) {
      try {
        // A repeated client index replaces the workload stored earlier under that index.
        workloadsByActor.put(configuration.getIndex(), parseActorWorkload(configuration));
      } catch (IOException cause) {
        // The remaining clients still load, and FluidityWorkload's equal-step-count check then
        // runs on whatever was kept.
        logger.error("Error while parsing client workload for client " + configuration.getIndex(), cause);
      }
    }

    return new FluidityWorkload(workloadsByActor);
  }

  protected FluidityActorWorkload parseActorWorkload(ClientConfiguration configuration) throws IOException {
    List<FluidityActorStepWorkload> workloads = new ArrayList<>();

    // read workload file line by line
    for (String line : Files.readAllLines(configuration.getWorkloadFile())) {
      // A line is skipped only when "#" is its very first character, so an indented comment is
      // parsed as data.
      if (!line.startsWith("#") && !line.trim().isEmpty()) {
        workloads.add(parseActorStep(configuration.getIndex(), line));
      }
    }

    return new FluidityActorWorkload(configuration.getIndex(), workloads);
  }

  protected FluidityActorStepWorkload parseActorStep(int actorIndex, String line) {
    // Expects at least seven whitespace-separated columns: step, request count, request size,
    // read-only flag, delay, workers, reuse rate. "3 100 512 false 20 4 0.5" gives step 3 with 100
    // requests of 512 bytes, 20 ms delay, 4 workers and reuse 0.5. Fewer columns throw
    // ArrayIndexOutOfBoundsException, and the flag is false for any text other than "true" in any
    // case.
    String[] parts = line.trim().split("\\s+");

    return new FluidityActorStepWorkload(
        actorIndex,
        Integer.parseInt(parts[0]), // step
        new XmrRequests(
            Integer.parseInt(parts[2]), // requestSizeBytes
            Integer.parseInt(parts[1]), // requestCount
            Long.parseLong(parts[4]), // delayMs
            Boolean.parseBoolean(parts[3])), // isReadOnly
        Integer.parseInt(parts[5]), // workers
        Double.parseDouble(parts[6])); // reuseRate
  }
}
