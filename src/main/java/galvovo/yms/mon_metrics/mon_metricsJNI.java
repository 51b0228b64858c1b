/*
 * Declares the native entry points of the mon_metrics_java library as static methods and loads
 * that library when the class is first initialized. Native objects travel as raw pointers in long
 * values, and each integer constant is read through its own getter, so its value comes from the
 * native side. Because the static block runs at class initialization, the library is loaded before
 * any of these methods can be called.
 */
package galvovo.yms.mon_metrics;

/**
 * Package-private, so only code in galvovo.yms.mon_metrics can reach these bindings directly.
 */
class mon_metricsJNI {
  /**
   * These accessors take both the raw pointer and the MonMsg Java object that holds it.
   */
  public final static native void MonMsg__opaque_set(long jarg1, MonMsg jarg1_, long jarg2);
  public final static native long MonMsg__opaque_get(long jarg1, MonMsg jarg1_);
  /**
   * Unlike mon_msg_create, which returns a bare handle and declares no exception, this constructor
   * can throw the checked MonMetricsException.
   */
  public final static native long new_MonMsg(String jarg1, int jarg2) throws MonMetricsException;
  public final static native void delete_MonMsg(long jarg1);
  /**
   * The init functions report their outcome as an int status, while mon_static_finish returns
   * nothing.
   */
  public final static native int mon_static_init();
  public final static native int mon_static_init_app(String jarg1);
  public final static native void mon_static_finish();
  /**
   * Each call crosses into native code, since the flag and mask values are not Java fields.
   */
  public final static native int MON_MSG_MASK_get();
  public final static native int MON_SHM_get();
  public final static native int MON_MSG_get();
  public final static native int MON_DEFAULT_get();
  public final static native int MON_SHARED_get();
  public final static native long mon_msg_create(String jarg1, int jarg2);
  public final static native void mon_msg_free(long jarg1);
  public final static native int mon_send(long jarg1);
  public final static native int mon_force_send(long jarg1);
  public final static native int MON_TYPE_MASK_get();
  public final static native int MON_NUMBER_get();
  public final static native int MON_STATS_get();
  public final static native int MON_HISTOGRAM_get();
  public final static native int MON_AGG_MASK_get();
  public final static native int MON_SUM_get();
  public final static native int MON_COUNT_get();
  public final static native int MON_MIN_get();
  public final static native int MON_MAX_get();
  public final static native int MON_RATE_get();
  public final static native int MON_FIRST_get();
  public final static native int MON_LAST_get();
  public final static native int MON_AVG_get();
  public final static native int MON_MEDIAN_get();
  public final static native int MON_75PCT_get();
  public final static native int MON_95PCT_get();
  public final static native int MON_98PCT_get();
  public final static native int MON_99PCT_get();
  public final static native int MON_AVERAGE_get();
  public final static native int MON_MASK_get();
  public final static native int MON_DEBUG_get();
  public final static native int MON_NORMAL_get();
  public final static native int MON_HIGH_get();
  public final static native int MON_FORCE_get();
  public final static native int MON_RRDTOOL_AGG_MASK_get();
  public final static native int MON_RRDTOOL_AGG_COUNTER_get();
  public final static native int MON_RRDTOOL_AGG_DERIVE_get();
  public final static native int MON_RRDTOOL_AGG_ABSOLUTE_get();
  public final static native int MON_COUNTER_NAN_get();
  public final static native void mon_increment(long jarg1, String jarg2, double jarg3, int jarg4);
  public final static native void mon_set(long jarg1, String jarg2, double jarg3, int jarg4);
  public final static native void mon_set_dest(long jarg1, String jarg2, long jarg3);
  public final static native void mon_start(long jarg1, String jarg2, int jarg3);
  public final static native void mon_stop(long jarg1, String jarg2);
  public final static native void mon_define(long jarg1, String jarg2, int jarg3);
  public final static native void mon_define_histogram(long jarg1, String jarg2, int jarg3, double jarg4, int jarg5);
  /**
   * The histogram bucket values are handed to native code as a Java double array.
   */
  public final static native void mon_define_vhistogram(long jarg1, String jarg2, int jarg3, int jarg4, double[] jarg5);
  public final static native void mon_add_dimension(long jarg1, String jarg2, String jarg3);
  public final static native void mon_remove_dimension(long jarg1, String jarg2);
  public final static native void mon_reset_dimensions(long jarg1);
  public final static native void mon_set_dimension(long jarg1, String jarg2, String jarg3);
  public final static native void mon_set_step(long jarg1, long jarg2);
  public final static native void mon_load_conf(long jarg1, String jarg2);
  public final static native void mon_set_max_send_frequency(long jarg1, long jarg2);
  public final static native void mon_reset(long jarg1);
  public final static native int mon_set_path(long jarg1, String jarg2);
  public final static native String mon_dump(long jarg1, int jarg2);
  public final static native int mon_errno(long jarg1);

  static {
    try {
        // The JVM turns the name into a platform file, such as libmon_metrics_java.so on Linux,
        // and searches java.library.path for it.
        System.loadLibrary("mon_metrics_java");
    } catch (UnsatisfiedLinkError e) {
      // The error is printed and rethrown, so class initialization fails, and later uses of the
      // class get NoClassDefFoundError instead of a retry.
      System.err.println("Cannot load mon_metrics_java native library");
      e.printStackTrace();
      throw e;
    }
  }
}
