package jallavex.communication.client.netty;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.channel.Channel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A simple session between a client and a single replica, holding the channel,
 * the replica identifier, a lock and the last received message.
 */
public class FlexibleNettyClientServerSession {

	protected final Channel channel;
	protected final NodeIdentifier replica;
	protected final Lock sessionLock;
	protected TOMMessage lastMessageReceived;
	
	public FlexibleNettyClientServerSession(final Channel channel, final NodeIdentifier replica) {
		this.channel = channel;
		this.replica = replica;
		this.sessionLock = new ReentrantLock();
		this.lastMessageReceived = null;
	}

	public Channel getChannel() {
		return channel;
	}

	public NodeIdentifier getReplica() {
		return replica;
	}
	
	public Lock getLock() {
		return sessionLock;
	}
	
	public TOMMessage getLastMsgReceived() {
		return lastMessageReceived;
	}

	public void setLastMsgReceived(TOMMessage lastMsgReceived) {
		this.lastMessageReceived = lastMsgReceived;
	}
}
