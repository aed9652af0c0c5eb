package app.database;

import android.content.Context;

import app.util.Log2;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseAdapter extends TuraDatabase {
    // Debugging
    static final String TAG2 = Log2.tagOf(DatabaseAdapter.class);
    private static DatabaseAdapter instance;
    private AtomicInteger openCounter = new AtomicInteger();

    public DatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * Throws until initializeInstance has run. Every call also goes through openDatabase before
     * returning the shared instance.
     */
    public static DatabaseAdapter getInstance() {
        if (instance == null) {
            Log2.debug(TAG2, "getInstance():instance=null");
            throw new IllegalStateException(DatabaseAdapter.class.getSimpleName() +
                    " niezainicjowana, wywołaj najpierw initializeInstance(..).");
        }
        instance.openDatabase();
        return instance;
    }

    /**
     * Synchronized and idempotent. Only the first call creates and opens the instance, and later
     * contexts are ignored.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            Log2.debug(TAG2, "TuraDBAdapterSingleton.initializeInstance:instance=null");
            instance = new DatabaseAdapter(context);
            instance.openDatabase();
        }
    }

    /**
     * When db is non-null, force has no effect. The counter is reset to 0 and an open database is
     * closed.
     */
    public synchronized void closeDatabase(boolean force) {
        Log2.debug(TAG2, "closeDatabase:(1) mOpenCounter=" + openCounter.toString());
        if (db != null) {
            openCounter.set(0);
            // Bezwarunkowo zamykamy bazę
            if (db.isOpen()) db.close();
            return;
        }
        // db jest null
        if (force && openCounter.decrementAndGet() > 0) {
            Log2.debug(TAG2, "closeDatabase:(2) Wymuszanie zamkniecia. mOpenCounter=" + openCounter.toString());
            openCounter.set(0);
            if ((db != null) && db.isOpen())
                db.close();
            return;
        }
        // The instance itself stays. Only the database is closed once the counter reaches zero.
        if (openCounter.decrementAndGet() == 0) {
            Log2.debug(TAG2, "closeDatabase:(3) mOpenCounter=" + openCounter.toString());
            // Zamykamy bazę - wszyscy zamknęli
            // Singleton *NIE* staje się "instance = null" ! Nadal jest instancja!
            if ((db != null) && db.isOpen()) db.close();
        }
    }

    /**
     * An uploaded tour database takes no more writes: it is closed, so that its file can go and
     * the next logon's database is opened afresh.
     */
    public synchronized void setUploaded(boolean uploaded) {
        if (uploaded) closeDatabase(true);
    }

    public synchronized int openDatabase() {
        Log2.debug(TAG2, "openDatabase:(1) mOpenCounter=" + openCounter.toString());
        // An already open database does not increment the counter. The current count is returned
        // unchanged.
        if ((db != null) && db.isOpen()) return openCounter.get();
        // Only the transition to 1 calls open(). The returned value is the counter after this
        // call.
        if (openCounter.incrementAndGet() == 1) {
            Log2.debug(TAG2, "openDatabase:(2) mOpenCounter=" + openCounter.toString());
            openCounter.set(1);
            open();
            Log2.debug(TAG2, "openDatabase:(3) instance.open()");
        }
        return openCounter.get();
    }
}
