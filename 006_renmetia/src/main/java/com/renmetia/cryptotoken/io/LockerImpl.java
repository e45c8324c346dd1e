/*
 * Named, reentrant locks that also exclude other processes by holding a FileChannel lock on
 * name.lock in a shared locks folder. get keeps one instance per name in a static map, so all
 * threads in the JVM using a name share it. acquireLock polls crossProcessLockAcquire until the
 * calling thread owns the file lock, then counts the acquisition. releaseLock decrements the count
 * and, at zero, releases the file lock and deletes the file. A shutdown hook releases all held
 * file locks at exit, and each acquireLock or tryLock needs a matching releaseLock, which
 * lock(action, input) does itself.
 */
package com.renmetia.cryptotoken.io;

import com.renmetia.cryptotoken.api.io.Locker;
import com.renmetia.cryptotoken.api.io.exception.LockException;
import com.renmetia.cryptotoken.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

public final class LockerImpl implements Locker {

	private static final Logger log = Logger.getLogger(LockerImpl.class);
	
	// all our named locks
	private static TreeMap<String, LockerImpl> locks = new TreeMap<String, LockerImpl>();
	
	// the directory used
	private static final File anfDir = new File(System.getenv("PUBLIC"), "ANF");
	/**
	 * When PUBLIC is unset the parent is null, so java.io.File treats anfDir as a relative ANF
	 * folder.
	 */
	private static File lockTempDir = new File(anfDir, "locks");

	static {
		// The fallback folders are used only if mkdirs throws, for example a SecurityException;
		// mkdirs returning false does not trigger it.
		try {
			anfDir.mkdirs();
			lockTempDir.mkdirs();
		} catch(Exception e) {
			lockTempDir = new File(System.getProperty("user.home"), "locks");
			lockTempDir.mkdirs();
			if (!lockTempDir.canWrite()) {
				lockTempDir = new File(System.getProperty("user.dir"), "locks");
			}
			e.printStackTrace();
		}

		lockTempDir.mkdirs();

		// Releases the file lock of every named lock regardless of its count, so lock files are
		// deleted when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				Set<Map.Entry<String, LockerImpl>> set = locks.entrySet();
				for (Map.Entry<String, LockerImpl> e: set) {
					e.getValue().crossProcessLockRelease();
				}
			}
		});

	}

	private String name;
	private FileLock fileLock = null;
	/**
	 * Acquisitions not yet released, shared by all threads using this instance; owner is the
	 * thread that took the file lock.
	 */
	private int calls = 0;
	private RandomAccessFile randomAccessFile;
	private Thread owner;
	
	private LockerImpl(String name) {
		this.name = name;
	}

	/**
	 * Synchronized so concurrent callers get one instance per name; a JVM can hold only one lock
	 * on a file, and a second channel lock attempt throws OverlappingFileLockException.
	 */
	public static synchronized LockerImpl get(final String name) {
		LockerImpl locker = locks.get(name);
		if (locker == null) {
			locker = new LockerImpl(name);
			locks.put(name, locker);
		}
		return locker;
	}
	
	/** equivalent to get(name).acquireLock() */
	public static LockerImpl lock(final String name) {
		return get(name).acquireLock();
	}
	
	/**
	 * test for locks... even when there might be the same thread trying to
	 * access the same file, it will block it. This code is for ensure there
	 * are no different keys for the same file
	 * @param args
	 */
	public static void main(String[] args) {
		int i = 0;
		while (i++ < 10) {

			Thread d = new Thread() {
				public void run() {
					LockerImpl l = LockerImpl.get("lock");
					try {
						l.acquireLock();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					log.info("I have the lock "+Thread.currentThread());
					l.releaseLock();
					l.releaseLock();
				}
			};
			d.start();
			
			d = new Thread() {
				public void run() {
					LockerImpl l = LockerImpl.get("lock");
					try {
						l.acquireLock();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					log.info("I have the lock "+Thread.currentThread());
					l.releaseLock();
					l.releaseLock();
				}
			};
			d.start();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Releases in finally even when the action throws; any throwable, including one from
	 * acquireLock, is wrapped in a new LockException.
	 */
	public <T,R>R lock(Function<T,R>action, T input) throws LockException {
		R result = null;
		try {
			acquireLock();
			try {
				result = action.apply(input); 
			} finally {
				releaseLock();
			}
			return result;
		} catch(Throwable e) {
			throw new LockException(e);
		}
	}
	
	/** it will always acquire the lock to the same file, no matter the number of threads */
	@Override
	public LockerImpl acquireLock() throws LockException {
		log.info("trying to acquire lock: "+name);
		
		if (name.equals("bit4id")) {
			int x = 0;
			if (x == 0)
				x++;
		}

		// Each attempt tries the file up to twice with 250 ms sleeps, then waits 20 ms, so a lock
		// held by another process is polled for about 10000 x 520 ms, roughly 87 minutes. A lock
		// held by another thread here fails at once, giving about 200 seconds.
		int attempts = 10000;
		while (attempts-->0 && !crossProcessLockAcquire(2)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
		
		if (attempts <= 0) {
			LockException err = new LockException("ERR_LOCKING_FILE_ERROR:"+getFile());
			log.error(err);
			throw err;
		}

		// Counted only once the file lock is held by this thread; reentry by the owner skips the
		// file, so two acquires need two releases.
		synchronized(this) {
			calls++;
		}

		log.info("lock acquired: "+name);
		System.out.println("lock acquired: "+name);

		return this;
	}
	
	/**
	 * Makes a single try, sleeping 250 ms if it fails, and signals failure with
	 * FileLockInterruptionException.
	 */
	public void tryLock() throws FileLockInterruptionException {
		if (!crossProcessLockAcquire(1)) {
			throw new FileLockInterruptionException();
		}
		
		synchronized (this) {
			calls++;
		}
	}
	
	/**
	 * It will release the lock... but only when there are no more pending
	 * acquisitions of it
	 * @return true if not locks remain, false otherwise
	 */
	public boolean releaseLock() {
		boolean release = false;
		
		synchronized(this) {
			// The calls>0 guard stops the count going below zero on extra releases; only the step
			// from 1 to 0 frees the file.
			release = (calls>0 && --calls==0);
		}
		
		if (name.equals("bit4id")) {
			int x = 0;
			if (x == 0)x++;
		}
		
		if (release) {
			// release the file lock
			crossProcessLockRelease();
		}

		log.info("released lock: "+name+": "+(calls==0));
		System.out.println("released lock: "+name+": "+(calls==0));
		return calls==0;
	}

	
	/**
	 * Returns whether the current thread owns the file lock. When a lock is already held, it skips
	 * trying and only compares owner, which lets the owner reenter.
	 */
	private boolean crossProcessLockAcquire(long tries) {
		if (fileLock==null && tries>0) {
			try {
				FileChannel fileChannel = buildRandomAccessFile().getChannel();
				while (tries-->0) {
					try {
						// ensure there are no one blocked on a filelock
						synchronized(this) {
							// Rechecked inside the monitor because another thread may have taken
							// the lock since the outer check; tryLock returns null while another
							// process holds the file.
							if (fileLock==null) {
								fileLock = fileChannel.tryLock();
								if (fileLock != null) {
									owner = Thread.currentThread();
									return true;
								}
							}
						}
					} catch (OverlappingFileLockException|ClosedChannelException e) {
						log.info(name, " reintentando bloqueo, quedan ", tries);
					} catch (Exception e) {
						log.debug(e);
					}
					// Sleeps after every failed try, including the last.
					Thread.sleep(250);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		boolean b = (owner != null && owner.equals(Thread.currentThread()));
		return b;
	}

	/**
	 * Opens the lock file once per holding period and reuses it; crossProcessLockRelease closes it
	 * and clears the field, so the next acquire opens it again.
	 */
	private RandomAccessFile buildRandomAccessFile() throws Exception, FileNotFoundException {
		File file = getFile();

		synchronized(this) {
			if (randomAccessFile==null) {
				// It's an interprocess lock, so we need to
				//  get it to work appropriately. Create the
				//  lock file if it doesn't exist
				if (!file.exists()) {
					try {
						file.getParentFile().mkdirs();
						file.createNewFile();
					} catch (Exception e) {
						log.error("****ERROR CREANDO ARCHIVO DE LOCK EN "+file);
						throw e;
					}
				}

				log.debug("creando acceso a archivo de lock "+file);
				return (randomAccessFile = new RandomAccessFile(file, "rw"));
			}
		}
		return randomAccessFile;
	}

	/** get the filename of the lock file */
	public File getFile() {
		// Recreated in case the folder was removed while the program runs.
		lockTempDir.mkdirs();
		return new File(lockTempDir, name+".lock");
	}
	
	/**
	 * Releases the channel lock, closes the file and deletes it; returns true only if the delete
	 * succeeds, and an IOException during release yields false.
	 */
	private synchronized boolean crossProcessLockRelease() {
		boolean released = false;

		if (fileLock != null) {
			try {
				synchronized(this) {
					fileLock.release();
				}
				fileLock = null;
				owner = null;
				synchronized(this) {
					if (randomAccessFile != null) {
						randomAccessFile.close();
						randomAccessFile = null;
					}
				}
				released = getFile().delete();
			} catch (IOException e) {
			}
		}
		if (released)
			owner = null;

		return released;
	}

	// clean things
	public void close() {
		// Undoes a single acquisition, the same as releaseLock; the file is freed only by the last
		// one.
		releaseLock();
	}
}
