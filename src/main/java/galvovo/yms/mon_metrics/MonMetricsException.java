/*
 * Checked exception thrown by MonMetrics when a native operation returns a negative code or the
 * application name is null.
 */
package galvovo.yms.mon_metrics;

public class MonMetricsException extends Exception {

    public MonMetricsException() {
    }

    public MonMetricsException(String message) {
        super(message);
    }

    public MonMetricsException(Throwable cause) {
        super(cause);
    }

    public MonMetricsException(String message, Throwable cause) {
        super(message, cause);
    }

}
