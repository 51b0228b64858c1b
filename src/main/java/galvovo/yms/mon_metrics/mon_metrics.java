/*
 * Exposes the native monitoring functions as static Java methods, which MonMetrics calls. Each
 * method unwraps its message handle with SWIGTYPE_p__mon_msg_t.getCPtr, which turns null into 0.
 * It forwards the other arguments unchanged to the matching mon_metricsJNI native; the handles are
 * the only conversion. A function that returns a message pointer wraps it, and returns null for 0.
 * Implementing mon_metricsConstants lets callers reach the flag constants through this class.
 */
package galvovo.yms.mon_metrics;

public class mon_metrics implements mon_metricsConstants {
  /**
   * The init methods return the native status code unchanged; mon_static_finish returns nothing to
   * check.
   */
  public static int mon_static_init() {
    return mon_metricsJNI.mon_static_init();
  }

  public static int mon_static_init_app(String application) {
    return mon_metricsJNI.mon_static_init_app(application);
  }

  public static void mon_static_finish() {
    mon_metricsJNI.mon_static_finish();
  }

  /**
   * The returned wrapper has no release code of its own, so the message is not freed by it; pass
   * it to mon_msg_free. A MonMsg, by contrast, has a Cleaner.
   */
  public static SWIGTYPE_p__mon_msg_t mon_msg_create(String application, int flags) {
    long cPtr = mon_metricsJNI.mon_msg_create(application, flags);
    return (cPtr == 0) ? null : new SWIGTYPE_p__mon_msg_t(cPtr, false);
  }

  public static void mon_msg_free(SWIGTYPE_p__mon_msg_t m) {
    mon_metricsJNI.mon_msg_free(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

  /**
   * mon_send and mon_force_send return their status directly rather than through mon_errno.
   */
  public static int mon_send(SWIGTYPE_p__mon_msg_t m) {
    return mon_metricsJNI.mon_send(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

  public static int mon_force_send(SWIGTYPE_p__mon_msg_t m) {
    return mon_metricsJNI.mon_force_send(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

  /**
   * Void operations such as this one report failure only through mon_errno on the same message,
   * which the caller must read right after the call.
   */
  public static void mon_increment(SWIGTYPE_p__mon_msg_t m, String metric, double v, int flags) {
    mon_metricsJNI.mon_increment(SWIGTYPE_p__mon_msg_t.getCPtr(m), metric, v, flags);
  }

  public static void mon_set(SWIGTYPE_p__mon_msg_t m, String metric, double v, int flags) {
    mon_metricsJNI.mon_set(SWIGTYPE_p__mon_msg_t.getCPtr(m), metric, v, flags);
  }

  public static void mon_set_dest(SWIGTYPE_p__mon_msg_t msg, String addr, long port) {
    mon_metricsJNI.mon_set_dest(SWIGTYPE_p__mon_msg_t.getCPtr(msg), addr, port);
  }

  public static void mon_start(SWIGTYPE_p__mon_msg_t m, String name, int flags) {
    mon_metricsJNI.mon_start(SWIGTYPE_p__mon_msg_t.getCPtr(m), name, flags);
  }

  public static void mon_stop(SWIGTYPE_p__mon_msg_t m, String name) {
    mon_metricsJNI.mon_stop(SWIGTYPE_p__mon_msg_t.getCPtr(m), name);
  }

  public static void mon_define(SWIGTYPE_p__mon_msg_t nm, String metric, int flags) {
    mon_metricsJNI.mon_define(SWIGTYPE_p__mon_msg_t.getCPtr(nm), metric, flags);
  }

  public static void mon_define_histogram(SWIGTYPE_p__mon_msg_t m, String metric, int flags, double min_limit, int nbuckets) {
    mon_metricsJNI.mon_define_histogram(SWIGTYPE_p__mon_msg_t.getCPtr(m), metric, flags, min_limit, nbuckets);
  }

  public static void mon_define_vhistogram(SWIGTYPE_p__mon_msg_t m, String metric, int flags, int nsize, double[] buckets) {
    mon_metricsJNI.mon_define_vhistogram(SWIGTYPE_p__mon_msg_t.getCPtr(m), metric, flags, nsize, buckets);
  }

  public static void mon_add_dimension(SWIGTYPE_p__mon_msg_t m, String name, String value) {
    mon_metricsJNI.mon_add_dimension(SWIGTYPE_p__mon_msg_t.getCPtr(m), name, value);
  }

  public static void mon_remove_dimension(SWIGTYPE_p__mon_msg_t m, String key) {
    mon_metricsJNI.mon_remove_dimension(SWIGTYPE_p__mon_msg_t.getCPtr(m), key);
  }

  public static void mon_reset_dimensions(SWIGTYPE_p__mon_msg_t m) {
    mon_metricsJNI.mon_reset_dimensions(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

  public static void mon_set_dimension(SWIGTYPE_p__mon_msg_t m, String name, String value) {
    mon_metricsJNI.mon_set_dimension(SWIGTYPE_p__mon_msg_t.getCPtr(m), name, value);
  }

  /**
   * step_in_seconds is a long here, so the int argument of MonMetrics.set_step is widened on the
   * way in.
   */
  public static void mon_set_step(SWIGTYPE_p__mon_msg_t m, long step_in_seconds) {
    mon_metricsJNI.mon_set_step(SWIGTYPE_p__mon_msg_t.getCPtr(m), step_in_seconds);
  }

  public static void mon_load_conf(SWIGTYPE_p__mon_msg_t m, String file) {
    mon_metricsJNI.mon_load_conf(SWIGTYPE_p__mon_msg_t.getCPtr(m), file);
  }

  /**
   * The delay is passed through as a long with no unit conversion.
   */
  public static void mon_set_max_send_frequency(SWIGTYPE_p__mon_msg_t msg, long delay_miliseconds) {
    mon_metricsJNI.mon_set_max_send_frequency(SWIGTYPE_p__mon_msg_t.getCPtr(msg), delay_miliseconds);
  }

  public static void mon_reset(SWIGTYPE_p__mon_msg_t m) {
    mon_metricsJNI.mon_reset(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

  public static int mon_set_path(SWIGTYPE_p__mon_msg_t m, String path) {
    return mon_metricsJNI.mon_set_path(SWIGTYPE_p__mon_msg_t.getCPtr(m), path);
  }

  public static String mon_dump(SWIGTYPE_p__mon_msg_t m, int flags) {
    return mon_metricsJNI.mon_dump(SWIGTYPE_p__mon_msg_t.getCPtr(m), flags);
  }

  /**
   * Negative values signal failure; MonMetrics maps codes such as -1, -2 and -3 to messages for
   * each operation.
   */
  public static int mon_errno(SWIGTYPE_p__mon_msg_t m) {
    return mon_metricsJNI.mon_errno(SWIGTYPE_p__mon_msg_t.getCPtr(m));
  }

}
