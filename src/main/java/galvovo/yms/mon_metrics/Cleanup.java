/*
 * Declares an empty public class with no members or behavior.
 */
package galvovo.yms.mon_metrics;

public class Cleanup {
}
