/*
 * Keeps the dewar contents in memory, starting from the default grid of Position.MAX_MAG magazines
 * by Position.MAX_POS positions, and guards them with a read/write lock. Readers receive copies
 * and writers store copies. Sample ownership is recorded as the thread that checked the sample
 * out, so checkout and checkin must come from the same thread.
 */
package rentarel.ssi.robot.dewar;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import rentarel.ssi.actor.robot.Position;

public class LocalDewarProxy extends DewarProxy {
	
	private final DewarContents contents;
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	public LocalDewarProxy() {
		contents = DewarContents.createDefaultDewarContents(Position.MAX_MAG, Position.MAX_POS);
	}
	
	/**
	 * No lock is taken here; the list is only ever changed with set after construction, so its
	 * size stays fixed.
	 */
	public int getSampleCount() {
		return contents.getSampleCount();
	}

	public int getSamplesPerMagazine() {
		return contents.getSamplesPerMagazine();
	}
	
	public DewarContents getDewarContents() {
		lock(READ);
		try {
			return new DewarContents(contents);
		} finally {
			unlock(READ);
		}
	}
	
	public DewarSample getSample(int sampleId) {
		lock(READ);
		try {
			return new DewarSample(contents.getSample(sampleId));
		} finally {
			unlock(READ);
		}
	}
	
	/**
	 * Listeners are notified after the write lock is released, so a listener reading back through
	 * this proxy can take the read lock.
	 */
	public void setSample(int sampleId, DewarSample sample) {
		lock(WRITE);
		try {
			contents.setSample(sampleId, new DewarSample(sample));
		} finally {
			unlock(WRITE);
		}
		fireDewarContentsChanged(sampleId);
	}
	
	public boolean isSampleAvailable(int sampleId) {
		lock(READ);
		try {
			DewarSample sample = contents.getSample(sampleId);
			// A sample counts as available to the thread that owns it or when nobody owns it.
			if (sample.getOwner() == Thread.currentThread() || sample.getOwner() == null) {
				return true;
			}
		} finally {
			unlock(READ);
		}
		return false;
	}
	
	/**
	 * Repeated checkout by the owning thread returns true with no change; a sample held by another
	 * thread is refused with false. Ownership changes fire no listener event.
	 */
	public boolean checkoutSample(int sampleId) {
		lock(WRITE);
		try {
			DewarSample sample = contents.getSample(sampleId);
			if (sample.getOwner() == Thread.currentThread()) {
				// Sample is already checked out to this thread
				return true;
			} else if (sample.getOwner() != null) {
				// Sample is checked out to a different thread
				return false;
			} else {
				// Sample is available, so check it out
				sample.setOwner(Thread.currentThread());
				return true;
			}
		} finally {
			unlock(WRITE);
		}
	}

	/**
	 * Checking in an unowned sample succeeds without change; only a sample held by another thread
	 * is refused.
	 */
	public boolean checkinSample(int sampleId) {
		lock(WRITE);
		try {
			DewarSample sample = contents.getSample(sampleId);
			if (sample.getOwner() == Thread.currentThread()) {
				// Sample is checked out to this thread, so check it in
				sample.setOwner(null);
				return true;
			} else if (sample.getOwner() != null) {
				// Sample is checked out to a different thread
				return false;
			} else {
				// Sample is not checked out
				return true;
			}
		} finally {
			unlock(WRITE);
		}
	}
	
	/**
	 * READ (false) takes the shared lock, WRITE (true) the exclusive one; each lock call must be
	 * matched by an unlock with the same flag on the same thread.
	 */
	public final void lock(boolean writeLock) {
		if (!writeLock)
			rwLock.readLock().lock();
		else
			rwLock.writeLock().lock();
	}
	
	public final void unlock(boolean writeLock) {
		if (!writeLock)
			rwLock.readLock().unlock();
		else
			rwLock.writeLock().unlock();
	}
	
}
