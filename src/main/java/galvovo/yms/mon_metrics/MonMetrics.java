/*
 * Gives Java callers one native monitoring message with calls to record metrics, manage dimensions
 * and send, each serialised by one lock per instance. The constructor builds a MonMsg for the
 * application. Each method then takes the lock, fetches the message's opaque handle and calls the
 * matching static native operation. Except for resetDimensions and send, it then reads mon_errno
 * on the same message and turns a negative code into a MonMetricsException. send checks the return
 * value of mon_send instead.
 */
package galvovo.yms.mon_metrics;

public class MonMetrics {
    /**
     * Each constant re-exports a native value from mon_metricsConstants under a shorter name. They
     * are bit flags that callers OR together, as the constructor does with SHARED. Their values
     * are fixed when the class loads, not inlined at compile time.
     */
    public static final int MSG_MASK = mon_metricsConstants.MON_MSG_MASK;
    public static final int SHM = mon_metricsConstants.MON_SHM;
    public static final int MSG = mon_metricsConstants.MON_MSG;
    public static final int DEFAULT = mon_metricsConstants.MON_DEFAULT;
    public static final int SHARED = mon_metricsConstants.MON_SHARED;
    public static final int TYPE_MASK = mon_metricsConstants.MON_TYPE_MASK;
    public static final int NUMBER = mon_metricsConstants.MON_NUMBER;
    public static final int STATS = mon_metricsConstants.MON_STATS;
    public static final int HISTOGRAM = mon_metricsConstants.MON_HISTOGRAM;
    public static final int AGG_MASK = mon_metricsConstants.MON_AGG_MASK;
    public static final int SUM = mon_metricsConstants.MON_SUM;
    public static final int COUNT = mon_metricsConstants.MON_COUNT;
    public static final int MIN = mon_metricsConstants.MON_MIN;
    public static final int MAX = mon_metricsConstants.MON_MAX;
    public static final int RATE = mon_metricsConstants.MON_RATE;
    public static final int FIRST = mon_metricsConstants.MON_FIRST;
    public static final int LAST = mon_metricsConstants.MON_LAST;
    public static final int AVG = mon_metricsConstants.MON_AVG;
    public static final int MEDIAN = mon_metricsConstants.MON_MEDIAN;
    public static final int PCT75 = mon_metricsConstants.MON_75PCT;
    public static final int PCT95 = mon_metricsConstants.MON_95PCT;
    public static final int PCT98 = mon_metricsConstants.MON_98PCT;
    public static final int PCT99 = mon_metricsConstants.MON_99PCT;
    public static final int AVERAGE = mon_metricsConstants.MON_AVERAGE;
    public static final int MASK = mon_metricsConstants.MON_MASK;
    public static final int DEBUG = mon_metricsConstants.MON_DEBUG;
    public static final int NORMAL = mon_metricsConstants.MON_NORMAL;
    public static final int HIGH = mon_metricsConstants.MON_HIGH;
    public static final int FORCE = mon_metricsConstants.MON_FORCE;
    public static final int RRDTOOL_AGG_MASK = mon_metricsConstants.MON_RRDTOOL_AGG_MASK;
    public static final int RRDTOOL_AGG_COUNTER = mon_metricsConstants.MON_RRDTOOL_AGG_COUNTER;
    public static final int RRDTOOL_AGG_DERIVE = mon_metricsConstants.MON_RRDTOOL_AGG_DERIVE;
    public static final int RRDTOOL_AGG_ABSOLUTE = mon_metricsConstants.MON_RRDTOOL_AGG_ABSOLUTE;
    public static final int COUNTER_NAN = mon_metricsConstants.MON_COUNTER_NAN;

    /**
     * The native message every operation acts on; it is created once per instance and never
     * replaced.
     */
    private final MonMsg msg;
    /**
     * mon_metrics has only static methods, so this instance only serves to reach them.
     */
    private final mon_metrics mon;
    //В рамках одного объекта выполнять функции в синхронном режиме
    private final Object mutex;

    /**
     * A null application is rejected before anything native is created. Example: new
     * MonMetrics("app", SHM) creates the message with SHM | SHARED, because SHARED is always added
     * to the caller's flags.
     */
    public MonMetrics(String application, int flags) throws MonMetricsException {
        if (application == null) {
            throw new MonMetricsException("application cannot be null");
        }

        mon = new mon_metrics();
        if (mon == null) {
            throw new MonMetricsException("Could not create MonMetrics object");
        }

        flags |= SHARED;
        msg = new MonMsg(application, flags);
        if (msg == null) {
            throw new MonMetricsException("Could not create MonMsg object");
        }
        // Locking on this means any outside code that synchronizes on the same MonMetrics instance
        // shares the lock with every operation below.
        mutex = this;
    }

    /**
     * Defaults to SHARED | SHM; SHARED would be added by the main constructor anyway.
     */
    public MonMetrics(String application) throws MonMetricsException {
        this(application, SHARED | SHM);
    }

    /**
     * Passes metric, value and flags through unchanged; any negative error code becomes a generic
     * failure naming the metric.
     */
    public void increment(String metric, double value, int flags) throws MonMetricsException {
        synchronized (mutex) {
            // get_opaque is fetched again for each native call, so each call builds a fresh
            // wrapper around the same handle.
            mon.mon_increment(msg.get_opaque(), metric, value, flags);
            // The native call returns nothing, so failure is read afterwards from the message's
            // error code. Holding the lock keeps another thread's call on this object from
            // changing that code in between.
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("increment failed for metric \"" + metric + "\"");
            }
        }
    }

    /**
     * Same error handling as increment; only the native operation differs.
     */
    public void set(String metric, double value, int flags) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_set(msg.get_opaque(), metric, value, flags);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("set failed for metric \"" + metric + "\"");
            }
        }
    }

    /**
     * Pairs with stop: stop on a name that was never started here fails with -3.
     */
    public void start(String metric, int flags) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_start(msg.get_opaque(), metric, flags);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("start failed for metric \"" + metric + "\"");
            }
        }
    }

    public void stop(String metric) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_stop(msg.get_opaque(), metric);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                // -3 is the only code given its own message: the metric was never started on this
                // message.
                if (rc == -3) {
                    throw new MonMetricsException("metric \"" + metric + "\" not found in stop, missing call to start");
                } else {
                    throw new MonMetricsException("stop failed for metric \"" + metric + "\"");
                }
            }
        }
    }

    /**
     * Any negative code is reported generically, naming the metric.
     */
    public void define(String metric, int flags) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_define(msg.get_opaque(), metric, flags);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("define failed for metric \"" + metric + "\"");
            }
        }
    }

    /**
     * Add dimension to monitor message.
     */
    public void addDimension(final String key, final String value) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_add_dimension(msg.get_opaque(), key, value);
            final int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                // -1 means the dimension limit is reached and -2 that the key already exists;
                // setDimension takes an existing key without this error.
                if (rc == -1) {
                    throw new MonMetricsException("add dimension failed, reached maximum number of dimensions");
                } else if (rc == -2) {
                    throw new MonMetricsException("add dimension failed, dimension \"" + key + "\" already exists");
                } else {
                    throw new MonMetricsException("failed to add dimension \"" + key + "\"");
                }
            }
        }
    }

    /**
     * Remove dimension from monitor message.
     */
    public void removeDimension(final String key) throws MonMetricsException {
        synchronized (mutex) {
            // Every negative code gets the same message naming the key.
            mon.mon_remove_dimension(msg.get_opaque(), key);
            final int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("failed to remove dimension \"" + key + "\"");
            }
        }
    }

    /**
     * No error code is checked here, so this method never throws MonMetricsException.
     */
    public void resetDimensions() {
        synchronized (mutex) {
            mon.mon_reset_dimensions(msg.get_opaque());
        }
    }

    /**
     * Set dimension. Add dimension to monitor message, or update if exists.
     */
    public void setDimension(final String key, final String value) throws MonMetricsException {
        synchronized (mutex) {
            mon.mon_set_dimension(msg.get_opaque(), key, value);
            final int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                // Only -1, the dimension limit, gets its own message.
                if (rc == -1) {
                    throw new MonMetricsException("set dimension failed, reached maximum number of dimensions");
                } else {
                    throw new MonMetricsException("failed to set dimension \"" + key + "\"");
                }
            }
        }
    }

    public void send() throws MonMetricsException {
        synchronized (mutex) {
            // mon_send reports its result directly, so mon_errno is not read here.
            int rc = mon.mon_send(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("send failed");
            }
        }
    }

    public void defineHistogram(String metric, int flags, double[] buckets) throws MonMetricsException {
        synchronized (mutex) {
            // buckets.length is passed as the element count, so a null array throws
            // NullPointerException before the native call. Example: {1.0, 5.0, 10.0} passes three
            // bounds; {5.0, 1.0} yields -2 because bounds must increase.
            mon.mon_define_vhistogram(msg.get_opaque(), metric, flags, buckets.length, buckets);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                if (rc == -1) {
                    throw new MonMetricsException("Number of elements in the array exceeds the maximum allowed");
                } else if (rc == -2) {
                    throw new MonMetricsException("The array elements should be in increasing order");
                } else {
                    throw new MonMetricsException("failed to define histogram metric \"" + metric + "\"");
                }
            }
        }
    }

    public void set_step(int seconds) throws MonMetricsException {
        synchronized (mutex) {
            // The int seconds is widened to long for the native call; a negative code gives a
            // message without the value.
            mon.mon_set_step(msg.get_opaque(), seconds);
            int rc = mon.mon_errno(msg.get_opaque());
            if (rc < 0) {
                throw new MonMetricsException("set step failed");
            }
        }
    }
}
