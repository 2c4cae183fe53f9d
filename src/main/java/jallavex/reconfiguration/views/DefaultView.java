package jallavex.reconfiguration.views;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A view given by its id, its processes in the given order, their addresses and the threshold f of
 * faulty replicas.
 */
public class DefaultView implements LegacyView {

	private static final long serialVersionUID = -3371219390426960283L;

	protected final int id;
	protected final int[] processes;
	protected final int f;
	/**
	 * Map from all processes to their address
	 */
	protected final Map<Integer, InetSocketAddress> addresses;

	/**
	 * Initializes an empty view with id 0 and f 0.
	 */
	public DefaultView() {
		this(0, new int[0], 0, new InetSocketAddress[0]);
	}

	/**
	 * Initializes view 0 with the largest f that n = 3f + 1 processes tolerate.
	 */
	public DefaultView(int[] processes, InetSocketAddress[] addresses) {
		this(0, processes, (processes.length - 1) / 3, addresses);
	}

	/**
	 * addresses[i] is the address of processes[i].
	 */
	public DefaultView(int id, int[] processes, int f, InetSocketAddress[] addresses) {
		this.id = id;
		this.processes = processes;
		this.f = f;
		this.addresses = new HashMap<>();
		for (int i = 0; i < processes.length; i++) {
			this.addresses.put(processes[i], addresses[i]);
		}
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getN() {
		return processes.length;
	}

	@Override
	public int getF() {
		return f;
	}

	@Override
	public int[] getProcesses() {
		return processes;
	}

	/**
	 * Returns the index of the process in this view, or -1 if it is no member.
	 */
	@Override
	public int getPos(int id) {
		for (int i = 0; i < processes.length; i++) {
			if (processes[i] == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isMember(int id) {
		return getPos(id) >= 0;
	}

	@Override
	public InetSocketAddress getAddress(int id) {
		return addresses.get(id);
	}

}
