/*
 * Holds the monitoring library's flag values, each read once from a mon_metricsJNI getter when the
 * interface is initialised. Because the initialisers are method calls, these are not compile-time
 * constants. Classes that use them, such as MonMetrics, read them at run time, and they cannot
 * appear as switch case labels. Initialising the interface therefore calls into the native
 * library.
 */
package galvovo.yms.mon_metrics;

public interface mon_metricsConstants {
  /**
   * MonMetrics combines these values with bitwise OR, as in SHARED | SHM, so they act as bit
   * flags. Their values come from the native library, not from this code.
   */
  public final static int MON_MSG_MASK = mon_metricsJNI.MON_MSG_MASK_get();
  public final static int MON_SHM = mon_metricsJNI.MON_SHM_get();
  public final static int MON_MSG = mon_metricsJNI.MON_MSG_get();
  public final static int MON_DEFAULT = mon_metricsJNI.MON_DEFAULT_get();
  public final static int MON_SHARED = mon_metricsJNI.MON_SHARED_get();
  public final static int MON_TYPE_MASK = mon_metricsJNI.MON_TYPE_MASK_get();
  public final static int MON_NUMBER = mon_metricsJNI.MON_NUMBER_get();
  public final static int MON_STATS = mon_metricsJNI.MON_STATS_get();
  public final static int MON_HISTOGRAM = mon_metricsJNI.MON_HISTOGRAM_get();
  public final static int MON_AGG_MASK = mon_metricsJNI.MON_AGG_MASK_get();
  public final static int MON_SUM = mon_metricsJNI.MON_SUM_get();
  public final static int MON_COUNT = mon_metricsJNI.MON_COUNT_get();
  public final static int MON_MIN = mon_metricsJNI.MON_MIN_get();
  public final static int MON_MAX = mon_metricsJNI.MON_MAX_get();
  public final static int MON_RATE = mon_metricsJNI.MON_RATE_get();
  public final static int MON_FIRST = mon_metricsJNI.MON_FIRST_get();
  public final static int MON_LAST = mon_metricsJNI.MON_LAST_get();
  public final static int MON_AVG = mon_metricsJNI.MON_AVG_get();
  public final static int MON_MEDIAN = mon_metricsJNI.MON_MEDIAN_get();
  public final static int MON_75PCT = mon_metricsJNI.MON_75PCT_get();
  public final static int MON_95PCT = mon_metricsJNI.MON_95PCT_get();
  public final static int MON_98PCT = mon_metricsJNI.MON_98PCT_get();
  public final static int MON_99PCT = mon_metricsJNI.MON_99PCT_get();
  public final static int MON_AVERAGE = mon_metricsJNI.MON_AVERAGE_get();
  public final static int MON_MASK = mon_metricsJNI.MON_MASK_get();
  public final static int MON_DEBUG = mon_metricsJNI.MON_DEBUG_get();
  public final static int MON_NORMAL = mon_metricsJNI.MON_NORMAL_get();
  public final static int MON_HIGH = mon_metricsJNI.MON_HIGH_get();
  public final static int MON_FORCE = mon_metricsJNI.MON_FORCE_get();
  public final static int MON_RRDTOOL_AGG_MASK = mon_metricsJNI.MON_RRDTOOL_AGG_MASK_get();
  public final static int MON_RRDTOOL_AGG_COUNTER = mon_metricsJNI.MON_RRDTOOL_AGG_COUNTER_get();
  public final static int MON_RRDTOOL_AGG_DERIVE = mon_metricsJNI.MON_RRDTOOL_AGG_DERIVE_get();
  public final static int MON_RRDTOOL_AGG_ABSOLUTE = mon_metricsJNI.MON_RRDTOOL_AGG_ABSOLUTE_get();
  public final static int MON_COUNTER_NAN = mon_metricsJNI.MON_COUNTER_NAN_get();
}
