/*
 * Tests each job of the metrics library through MonMetrics, the static mon_metrics functions and
 * MonMsg, comparing exact text that a send writes to a /dev/shm segment, a temporary file or a UDP
 * datagram, or that mon_dump returns. Each test uses its own application name, so its segment path
 * differs from every other test's. The expected strings fix the output format: an application
 * line, a step line, any dimension lines, then one metric line per recorded name in first-use
 * order.
 */
package galvovo.yms.mon_metrics;

import static galvovo.yms.mon_metrics.mon_metrics.*;
import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * One test a job, through MonMetrics, mon_metrics and MonMsg with the native library loaded.
 */
public class MonMetricsTest {

    /**
     * The segment path comes from the application name alone, so "record" maps to
     * /dev/shm/mon_metrics_record.
     */
    private static Path segment(String application) {
        return Path.of("/dev/shm/mon_metrics_" + application);
    }

    /** A MonMetrics for a fresh application, whose segment is removed first. */
    private static MonMetrics open(String application) throws Exception {
        // Successive sends add blocks to the same segment, as countersAndGauges expects, so a file
        // left by an earlier run would put stale text ahead of the expected output.
        Files.deleteIfExists(segment(application));
        return new MonMetrics(application);
    }

    /**
     * Checks both the exception type and its exact message.
     */
    private static void assertFails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(MonMetricsException.class, call).getMessage());
    }

    @Test
    public void recordAndSend() throws Exception {
        MonMetrics metrics = open("record");
        metrics.increment("requests", 2, 0);
        metrics.set("load", 0.5, 0);
        metrics.send();
        assertEquals("application record\nstep 60\nmetric requests value 2\nmetric load value 0.5\n",
                Files.readString(segment("record")));
        assertFails("application cannot be null", () -> new MonMetrics(null));
        // Only the type is checked here, not the message.
        assertThrows(MonMetricsException.class, () -> new MonMetrics(""));
    }

    @Test
    public void countersAndGauges() throws Exception {
        MonMetrics metrics = open("counters");
        // The counter sums to 3 and the gauge keeps its last value, 7; after send both are
        // cleared, so the second block holds only hits 1 and no temperature line.
        metrics.increment("hits", 1, 0);
        metrics.increment("hits", 2, 0);
        metrics.set("temperature", 5, 0);
        metrics.set("temperature", 7, 0);
        metrics.send();
        metrics.increment("hits", 1, 0);
        metrics.send();
        assertEquals("application counters\nstep 60\nmetric hits value 3\nmetric temperature value 7\n"
                + "application counters\nstep 60\nmetric hits value 1\n", Files.readString(segment("counters")));
    }

    @Test
    public void timing() throws Exception {
        MonMetrics metrics = open("timing");
        metrics.start("job", 0);
        Thread.sleep(50);
        metrics.stop("job");
        metrics.send();
        // With (?s), .* spans lines, so the replacement leaves just the number after "metric job
        // value".
        String value = Files.readString(segment("timing")).replaceAll("(?s).*metric job value (\\S+)\n", "$1");
        assertTrue(value, Double.parseDouble(value) >= 50);
        // A second stop on a finished timer gives the same error as a name that was never started.
        assertFails("metric \"job\" not found in stop, missing call to start", () -> metrics.stop("job"));
        assertFails("metric \"other\" not found in stop, missing call to start", () -> metrics.stop("other"));
    }

    @Test
    public void stats() throws Exception {
        MonMetrics metrics = open("stats");
        // Trace: increment 4, then set 1, 3, 2 gives count 4, sum 10, min 1, max 4, first 4, last
        // 2, avg 2.5; rate is sum over step, 10 / 2 = 5; the expected median of the four samples
        // is 2 and p95 is 4.
        metrics.define("latency", MonMetrics.STATS | MonMetrics.COUNT | MonMetrics.SUM | MonMetrics.MIN
                | MonMetrics.MAX | MonMetrics.RATE | MonMetrics.FIRST | MonMetrics.LAST | MonMetrics.AVG
                | MonMetrics.MEDIAN | MonMetrics.PCT95);
        // With STATS alone the expected line still carries count, sum, min, max and avg.
        metrics.define("plain", MonMetrics.STATS);
        metrics.increment("latency", 4, 0);
        metrics.set("latency", 1, 0);
        metrics.set("latency", 3, 0);
        metrics.set("latency", 2, 0);
        metrics.set("plain", 3, 0);
        // The step must change before send, since it is both written out and used as the rate
        // divisor.
        metrics.set_step(2);
        metrics.send();
        assertEquals("application stats\nstep 2\n"
                + "metric latency count 4 sum 10 min 1 max 4 rate 5 first 4 last 2 avg 2.5 median 2 p95 4\n"
                + "metric plain count 1 sum 3 min 3 max 3 avg 3\n", Files.readString(segment("stats")));
        assertFails("set step failed", () -> metrics.set_step(0));
    }

    @Test
    public void histograms() throws Exception {
        MonMetrics metrics = open("histograms");
        // Bounds are inclusive upper limits: 0.5 and 1 fall in 1, nothing in 5, 7 and 10 in 10,
        // and 11 in inf.
        metrics.defineHistogram("size", 0, new double[] {1, 5, 10});
        for (double value : new double[] {0.5, 1, 7, 10, 11}) {
            metrics.set("size", value, 0);
        }
        metrics.send();
        assertEquals("application histograms\nstep 60\nmetric size histogram 1:2 5:0 10:2 inf:1\n",
                Files.readString(segment("histograms")));
        // Thirty-three bounds are over the limit, and the length error is the one reported.
        assertFails("Number of elements in the array exceeds the maximum allowed",
                () -> metrics.defineHistogram("size", 0, new double[33]));
        assertFails("The array elements should be in increasing order",
                () -> metrics.defineHistogram("size", 0, new double[] {1, 1}));

        SWIGTYPE_p__mon_msg_t m = mon_msg_create("histograms", MON_SHM);
        // The expected dump shows bounds 1.5, 3 and 6 from these arguments, with the value 2
        // landing in 3.
        mon_define_histogram(m, "doubling", 0, 1.5, 3);
        mon_increment(m, "doubling", 2, 0);
        assertEquals("application histograms\nstep 60\nmetric doubling histogram 1.5:0 3:1 6:0 inf:0\n",
                mon_dump(m, 0));
        mon_msg_free(m);
    }

    @Test
    public void dimensions() throws Exception {
        MonMetrics metrics = open("dimensions");
        metrics.addDimension("host", "a");
        metrics.addDimension("dc", "x");
        // setDimension replaces an existing key and adds a missing one, so host becomes b and zone
        // appears.
        metrics.setDimension("host", "b");
        metrics.setDimension("zone", "z");
        metrics.removeDimension("dc");
        metrics.set("m", 1, 0);
        metrics.send();
        // resetDimensions clears every dimension, so the second block has none and the loop below
        // starts from an empty set.
        metrics.resetDimensions();
        metrics.set("m", 2, 0);
        metrics.send();
        assertEquals("application dimensions\nstep 60\ndimension host b\ndimension zone z\nmetric m value 1\n"
                + "application dimensions\nstep 60\nmetric m value 2\n", Files.readString(segment("dimensions")));

        assertFails("failed to remove dimension \"dc\"", () -> metrics.removeDimension("dc"));
        // Ten dimensions fill the set: the eleventh fails through both addDimension and
        // setDimension, and a repeated key fails with its own message.
        for (int i = 0; i < 10; i++) {
            metrics.addDimension("k" + i, "v");
        }
        assertFails("add dimension failed, dimension \"k0\" already exists", () -> metrics.addDimension("k0", "v"));
        assertFails("add dimension failed, reached maximum number of dimensions",
                () -> metrics.addDimension("k10", "v"));
        assertFails("set dimension failed, reached maximum number of dimensions",
                () -> metrics.setDimension("k10", "v"));
    }

    @Test
    public void lowLevelModule() {
        assertEquals(0, mon_static_init());
        // mon_msg_create(null) below takes its application name from this call.
        assertEquals(0, mon_static_init_app("lowlevel"));
        SWIGTYPE_p__mon_msg_t m = mon_msg_create(null, MON_SHM);
        assertNull(mon_msg_create("", MON_SHM));
        mon_set(m, "debug", 1, MON_DEBUG);
        mon_set(m, "high", 2, MON_HIGH);
        mon_set(m, "normal", 3, 0);
        mon_define(m, "idle", MON_FORCE);
        mon_define(m, "unset", 0);
        // MON_NORMAL leaves out the debug metric; idle, defined with MON_FORCE, is printed as 0
        // with no value, while unset is not printed.
        assertEquals("application lowlevel\nstep 60\nmetric high value 2\nmetric normal value 3\nmetric idle value 0\n",
                mon_dump(m, MON_NORMAL));
        mon_reset(m);
        // After reset only the forced metric remains.
        assertEquals("application lowlevel\nstep 60\nmetric idle value 0\n", mon_dump(m, 0));
        mon_stop(m, "unset");
        // A failed stop leaves -3 in mon_errno, and the next successful call resets it to 0.
        assertEquals(-3, mon_errno(m));
        mon_set(m, "unset", 1, 0);
        assertEquals(0, mon_errno(m));
        mon_msg_free(m);
        mon_static_finish();
        // Once mon_static_finish has run there is no default name, so creation from null fails.
        assertNull(mon_msg_create(null, MON_SHM));
    }

    @Test
    public void delivery() throws Exception {
        SWIGTYPE_p__mon_msg_t udp = mon_msg_create("delivery", MON_MSG);
        // Port 0 takes a free loopback port; the five-second timeout makes a lost datagram fail
        // the test instead of hanging it.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(5000);
            mon_set_dest(udp, InetAddress.getLoopbackAddress().getHostAddress(), socket.getLocalPort());
            mon_set(udp, "x", 3, 0);
            assertEquals(0, mon_send(udp));
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            assertEquals("application delivery\nstep 60\nmetric x value 3\n",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
        mon_msg_free(udp);

        SWIGTYPE_p__mon_msg_t m = mon_msg_create("delivery", MON_SHM);
        // Before any mon_set_path, a low-level shared-memory send writes to a path ending in the
        // process id.
        Path own = Path.of("/dev/shm/mon_metrics_delivery." + ProcessHandle.current().pid());
        Files.deleteIfExists(own);
        mon_set(m, "x", 1, 0);
        assertEquals(0, mon_send(m));
        assertTrue(Files.readString(own).contains("metric x value 1\n"));

        Path first = Files.createTempFile("segment", ""), second = Files.createTempFile("segment", "");
        // mon_set_path sends later blocks to the given file instead.
        assertEquals(0, mon_set_path(m, first.toString()));
        mon_set(m, "x", 2, 0);
        mon_send(m);
        assertEquals("application delivery\nstep 60\nmetric x value 2\n", Files.readString(first));

        Path conf = Files.createTempFile("mon", ".conf");
        // The config file's comment and blank lines are accepted, and it switches both the path
        // and the step.
        Files.writeString(conf, "# settings\n\npath " + second + "\nstep 5\nmax_send_frequency 60000\n");
        mon_load_conf(m, conf.toString());
        assertEquals(0, mon_errno(m));
        mon_set(m, "x", 4, 0);
        // With max_send_frequency 60000 loaded right after a send, mon_send returns 1 and the
        // block is written only by mon_force_send.
        assertEquals(1, mon_send(m));
        assertEquals(0, mon_force_send(m));
        assertEquals("application delivery\nstep 5\nmetric x value 4\n", Files.readString(second));
        mon_load_conf(m, conf + ".missing");
        // A missing config file leaves -3 in mon_errno.
        assertEquals(-3, mon_errno(m));
        mon_msg_free(m);
        for (Path file : new Path[] {own, first, second, conf}) {
            Files.delete(file);
        }
    }

    @Test(timeout = 30000)
    public void nativeLifecycle() throws Exception {
        // Every freed MonMsg prints this way, with its deallocator already zeroed.
        String freed = "MonMsg [swigCPtr=0, swigCMemOwn=false, deallocator=0:false]";
        MonMsg closed = new MonMsg("lifecycle", MonMetrics.SHM);
        closed.close();
        assertTrue(closed.isClosed());
        assertEquals(freed, closed.toString());
        // A second close is allowed; only getOpaque fails afterwards.
        closed.close();
        assertThrows(IllegalStateException.class, closed::getOpaque);

        MonMsg deleted = new MonMsg("lifecycle", MonMetrics.SHM);
        deleted.delete();
        assertEquals(freed, deleted.toString());
        WeakReference<MonMsg> collected = new WeakReference<>(deleted);
        // The MonMsg is dropped at once and only its Deallocator is kept, which holds no reference
        // back to it.
        Deallocator left = new MonMsg("lifecycle", MonMetrics.SHM).deallocator;
        deleted = null;
        // Loops until the collector has cleared the deleted object and the Cleaner has zeroed the
        // other pointer; the test timeout bounds the wait.
        while (collected.get() != null || left.swigCPtr != 0) {
            System.gc();
            Thread.sleep(10);
        }
    }
}
