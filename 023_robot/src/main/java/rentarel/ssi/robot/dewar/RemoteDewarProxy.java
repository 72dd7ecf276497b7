/*
 * Mirrors dewar contents held by a remote control server. On construction it registers for
 * incoming Tcl messages and sends a Dewar query for the full contents; until a reply arrives,
 * callers see the default grid. A reply carrying Contents replaces the whole cache and notifies
 * with index -1; one carrying Sample and Index replaces one entry and notifies with that index.
 * Reads copy out under a read lock, while setSample ignores its input and the three sample-state
 * methods return false.
 */
package rentarel.ssi.robot.dewar;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.comm.DataClient;
import rentarel.ssi.core.comm.DataClientListener;
import rentarel.ssi.core.comm.TclDataClient;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Configuration;

public class RemoteDewarProxy extends DewarProxy {

	private final TclDataClient dewarControl;
	/**
	 * Default grid used until a Contents reply replaces it; the field is reassigned, so it cannot
	 * be final.
	 */
	private DewarContents cachedContents = DewarContents.createDefaultDewarContents(Position.MAX_MAG, Position.MAX_POS);
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	private final Configuration config = ActorUtils.getConfiguration();
	private final String address = config.get("RobotControlServerAddress", "localhost");
	private final int port = config.getInt("RobotControlServerPort", 1117);
	
	public RemoteDewarProxy(TclDataClient dewarControl) {
		this.dewarControl = dewarControl;
		// The listener is added before the query is sent, so the reply is handled however soon it
		// arrives; each incoming message is cast to TclParams.
		this.dewarControl.addDataClientListener(new DataClientListener() {
			public void dataClientConnected(DataClient client) { }
			public void dataClientDisconnected(DataClient client) { }
			public boolean dataClientRead(DataClient client, Object data) {
				handleData((TclParams)data);
				return false;
			}
		});
		
		// Sends the command Dewar with Query set to Contents; a send failure is only logged,
		// leaving the default grid in place.
		try {
			TclParams query = new TclParams();
			query.setCommand(DewarConstants.DEWAR_COMMAND);
			query.putString(DewarConstants.QUERY_KEY, DewarConstants.CONTENTS_KEY);
			this.dewarControl.sendMessage(query);
		} catch (IOException ioe) {
			logger.error("Unable to connect to RobotControl", ioe);
		}
	}
	
	public int getSampleCount() {
		lock(READ);
		try {
			return cachedContents.getSampleCount();
		} finally {
			unlock(READ);
		}
	}

	public int getSamplesPerMagazine() {
		lock(READ);
		try {
			return cachedContents.getSamplesPerMagazine();
		} finally {
			unlock(READ);
		}
	}
	
	public DewarContents getDewarContents() {
		lock(READ);
		try {
			return new DewarContents(cachedContents);
		} finally {
			unlock(READ);
		}
	}
	
	public DewarSample getSample(int sampleId) {
		lock(READ);
		try {
			return new DewarSample(cachedContents.getSample(sampleId));
		} finally {
			unlock(READ);
		}
	}
	
	public void setSample(int sampleId, DewarSample sample) {}
	
	public boolean isSampleAvailable(int sampleId) { return false; }
	
	public boolean checkoutSample(int sampleId) { return false; }

	public boolean checkinSample(int sampleId) { return false; }
	
	public void lock(boolean writeLock) {
		if (writeLock)
			rwLock.writeLock().lock();
		else
			rwLock.readLock().lock();
	}
	
	public void unlock(boolean writeLock) {
		if (writeLock)
			rwLock.writeLock().unlock();
		else
			rwLock.readLock().unlock();
	}
	
	/**
	 * Messages with any other command are ignored. Each reply is parsed before the write lock is
	 * taken, so malformed text leaves the cache unchanged and is only logged; listeners are
	 * notified after the lock is released.
	 */
	private void handleData(TclParams response) {
		if (!response.getCommand().equals(DewarConstants.DEWAR_COMMAND))
			return;
		
		try {
			if (response.containsKey(DewarConstants.CONTENTS_KEY)) {
				DewarContents contents = DewarContents.fromString(response.getString(DewarConstants.CONTENTS_KEY));
				rwLock.writeLock().lock();
				cachedContents = contents;
				rwLock.writeLock().unlock();
				fireDewarContentsChanged(-1);
			} else if (response.containsKey(DewarConstants.SAMPLE_KEY)) {
				DewarSample sample = DewarSample.fromString(response.getString(DewarConstants.SAMPLE_KEY));
				// The index is taken from the same message as the sample and addresses the
				// zero-based list slot that is replaced.
				int index = response.getInt(DewarConstants.INDEX_KEY);
				rwLock.writeLock().lock();
				cachedContents.setSample(index, sample);
				rwLock.writeLock().unlock();
				fireDewarContentsChanged(index);
			}
		} catch (TclParseException tpe) {
			logger.error("Unable to parse response from server", tpe);
		}
	}

}
