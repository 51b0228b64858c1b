import galvovo.yms.mon_metrics.MonMetrics;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Records a few metrics as a program using MonMetrics would, sends them, then prints the segment
 * that send() wrote: what the collector would read.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Path segment = Path.of("/dev/shm/mon_metrics_example");
        Files.deleteIfExists(segment);

        MonMetrics metrics = new MonMetrics("example");
        metrics.addDimension("host", "web1");
        metrics.increment("requests", 1, 0);
        metrics.increment("requests", 1, 0);
        metrics.set("queue_size", 12, 0);
        metrics.define("latency", MonMetrics.STATS | MonMetrics.COUNT | MonMetrics.AVG | MonMetrics.MAX);
        for (double ms : new double[] {12, 30, 18}) {
            metrics.set("latency", ms, 0);
        }
        metrics.start("work", 0);
        Thread.sleep(20);
        metrics.stop("work");
        metrics.defineHistogram("response_size", 0, new double[] {100, 1000, 10000});
        for (double bytes : new double[] {80, 450, 700, 25000}) {
            metrics.set("response_size", bytes, 0);
        }
        metrics.send();

        System.out.print(Files.readString(segment));
    }
}
