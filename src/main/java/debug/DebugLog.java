package debug;

import com.lorsalor.logging.AppLog;

import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * In-memory log of the recent AppLog records, kept while the "debug" preference is on, for the
 * debug report LogEmailListener sends.
 */
public final class DebugLog extends Handler {
    // Oldest records are dropped beyond this, so the report stays small enough to send.
    private static final int MAX_RECORDS = 1000;

    public static DebugLog instance;

    // Also the lock for every access to the list.
    public final LinkedList<LogRecord> records = new LinkedList<>();

    /**
     * Attaches a new DebugLog to AppLog.logger when enabled, detaches and drops it when disabled.
     */
    public static synchronized void setEnabled(boolean enabled) {
        if (enabled) {
            if (instance == null) {
                instance = new DebugLog();
                AppLog.logger.addHandler(instance);
            }
        } else if (instance != null) {
            AppLog.logger.removeHandler(instance);
            instance = null;
        }
    }

    @Override
    public void publish(LogRecord record) {
        synchronized (records) {
            records.add(record);
            if (records.size() > MAX_RECORDS) {
                records.removeFirst();
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        synchronized (records) {
            records.clear();
        }
    }
}
