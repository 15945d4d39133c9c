/*
 * Drives BrivaLio end to end. Each test copies the example tree into a temporary folder and
 * rewrites the copied params.xml. It then launches three ranks through stubs/mpirun and checks the
 * merged console log, the files written under the project and the UDP datagrams the run sent. The
 * setup leaves out the TomoVNS/Tomo output folder, so any model found there was written by the run
 * under test. run waits for the process to end before datagrams is called, and datagrams stops at
 * the first 500 ms of silence.
 */
package brivalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The README start, on a copy of the example, with the batch monitor on a loopback socket. */
public class BrivaLioTest {

    /**
     * JUnit deletes the folder and everything in it after each test, so no run sees another test's
     * outputs or moved files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bound to the loopback address at port 0, so the system picks a free port; run writes that
     * port into params.xml in place of the text 56123.
     */
    private DatagramSocket monitor;
    private Path project;

    @Before
    public void copyExample() throws Exception {
        monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Path source = Path.of("example");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists each folder before what it holds, so Files.copy creates the (empty)
            // folder before its files arrive. Each relative path is kept, so the copy lands under
            // root/example.
            for (Path file : (Iterable<Path>) files::iterator)
                if (!file.toString().contains("TomoVNS/Tomo"))
                    Files.copy(file, folder.getRoot().toPath().resolve(file.toString()));
        }
        project = folder.getRoot().toPath().resolve("example/RefractionProjects/Demo.xtref");
    }

    @After
    public void closeMonitor() {
        monitor.close();
    }

    /** Runs 3 ranks with 2 threads each under the example's parameters, Process set as given. */
    private String run(String process) throws Exception {
        // Two threads per rank; the Process line is expected three times, once for each of the 3
        // ranks.
        String output = run(process, "2", 0);
        assertEquals(output, 3, count(output, "Process = " + process + "\n"));
        return output;
    }

    /** As above, with FLATIRONS_THREADS_PER_NODE as given (null: unset); checks mpirun's exit code. */
    private String run(String process, String threads, int exitCode) throws Exception {
        Path root = folder.getRoot().toPath();
        Path params = root.resolve("example/params.xml");
        // Every >VNS< becomes the given process and every 56123 becomes the monitor's port. A
        // second call in the same test finds the port already in place, but once >VNS< has been
        // replaced by another name, a later call cannot switch it back.
        Files.writeString(params, Files.readString(params).replace(">VNS<", ">" + process + "<").replace("56123", Integer.toString(monitor.getLocalPort())));
        Path log = root.resolve("run.log");
        // Each rank is a new JVM from this test's java.home on target/classes, so the classes must
        // be compiled first. Paths are made absolute because the working folder is the temporary
        // root.
        ProcessBuilder builder = new ProcessBuilder(Path.of("stubs/mpirun").toAbsolutePath().toString(), "-np", "3",
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", Path.of("target/classes").toAbsolutePath().toString(), "brivalio.BrivaLio");
        // The temporary root as working folder makes the relative example/params.xml resolve to
        // the copy. Merging stderr into run.log puts stack traces into the assertion messages.
        builder.directory(root.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("FLATIRONS_PARAMETER_FILE", "example/params.xml");
        // Removed first so that an inherited value cannot leak in; null must mean unset, which the
        // sixteen-thread test relies on.
        builder.environment().remove("FLATIRONS_THREADS_PER_NODE");
        if (threads != null)
            builder.environment().put("FLATIRONS_THREADS_PER_NODE", threads);
        Process mpirun = builder.start();
        // On a 120 s timeout the rank processes are killed before mpirun, while they are still
        // listed as its descendants.
        if (!mpirun.waitFor(120, TimeUnit.SECONDS)) {
            mpirun.descendants().forEach(ProcessHandle::destroyForcibly);
            mpirun.destroyForcibly();
        }
        String output = Files.readString(log);
        assertEquals(output, exitCode, mpirun.exitValue());
        return output;
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, "a\nb\n" split on "\n" gives 3 pieces, hence 2 matches; without -1 the result
        // would be 1. quote makes the part literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** The picks each worker thread got, rank 1's threads first. */
    private static List<Integer> picks(String output) {
        List<Integer> picks = new ArrayList<>();
        // Rank 0 is not scanned; with 2 threads per rank the list holds 4 picks, in output order
        // within each rank.
        for (int rank = 1; rank <= 2; rank++) {
            Matcher received = Pattern.compile("Child Rank " + rank + " Thread \\d+ picks (\\d+)").matcher(output);
            while (received.find())
                picks.add(Integer.parseInt(received.group(1)));
        }
        return picks;
    }

    private List<String> datagrams() throws Exception {
        List<String> received = new ArrayList<>();
        // The run has already ended, so its datagrams are queued on the socket; the loop stops at
        // the first 500 ms with nothing new.
        monitor.setSoTimeout(500);
        // One buffer is reused for every packet, and only the packet's length is decoded; a
        // datagram over 2048 bytes would come out cut short.
        byte[] bytes = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                monitor.receive(packet);
                received.add(new String(bytes, 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException end) {
            return received;
        }
    }

    /**
     * The header is three big-endian ints, the third being the row count, followed by 36 bytes per
     * row, which fits an int id plus four doubles. For example, 7 rows make 12 + 252 = 264 bytes.
     */
    private static void assertStatics(Path file, int rows) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            assertEquals(244, in.readInt());
            assertEquals(1000, in.readInt());
            assertEquals(rows, in.readInt());
            assertEquals(12 + 36 * rows, in.length());
        }
    }

    @Test
    public void vnsRunFitsThePicksAndReportsEachIteration() throws Exception {
        String output = run("VNS");

        List<Double> errors = new ArrayList<>();
        Matcher error = Pattern.compile("Average error = (\\S+) ms").matcher(output);
        while (error.find())
            errors.add(Double.parseDouble(error.group(1)));
        // Five iterations are expected, and the fit must at least halve the average error from the
        // first report to the last.
        assertEquals(output, 5, errors.size());
        assertTrue(errors.toString(), errors.get(4) < errors.get(0) / 2);

        // 132 trace rows; 110 pass buildPicks' rules (the others exercise each rejection)
        assertEquals(List.of(29, 31, 28, 22), picks(output));

        Path model = project.resolve("TomoVNS/Tomo");
        // The written model must differ from the start model that the run began from.
        assertNotEquals(Files.readString(project.resolve("TomoVNS/Start/Model.txt")), Files.readString(model.resolve("Model.txt")));
        // 7 and 22 are the record counts expected in the shot and receiver statics files.
        assertStatics(model.resolve("ShotStatics.bin"), 7);
        assertStatics(model.resolve("ReceiverStatics.bin"), 22);
        String history = Files.readString(model.resolve("History.txt"));
        // The history gains one batch entry per iteration.
        assertEquals(5, count(history, "Begin batch update"));
        assertTrue(history, history.contains("Weight at max radius = 1.0\n"));

        List<String> reports = datagrams();
        // Every datagram starts with the job id demo and a tab.
        List<String> expected = new ArrayList<>(List.of("demo\tVNS tomography of the Demo project", "demo\tstatus\tMPI VNS: Start --> Tomo"));
        // Each fraction is (step - 1) / 5.0, the share done as an iteration starts: 0.0, 0.2, 0.4,
        // 0.6 and 0.8, then 1.0 with Finished.
        for (int step = 1; step <= 5; step++)
            expected.add("demo\tprogress\t" + (step - 1) / 5.0 + "\tIteration " + step + " of 5");
        expected.add("demo\tprogress\t1.0\tFinished");
        // containsAll ignores order and any extra datagrams; only the last datagram's position is
        // checked, and it must be the Finished report.
        assertTrue(reports.toString(), reports.containsAll(expected));
        assertEquals(expected.get(expected.size() - 1), reports.get(reports.size() - 1));
    }

    @Test
    public void otherProcessOnlyStartsAndFinalizes() throws Exception {
        String output = run("Other");
        // Setup skipped the Tomo folder, so its absence shows that no model was written.
        assertFalse(output, output.contains("Average error"));
        assertFalse(Files.exists(project.resolve("TomoVNS/Tomo")));
    }

    @Test
    public void withoutAThreadCountEachWorkerRunsSixteenThreads() throws Exception {
        String output = run("VNS", null, 0);
        // chunks of 3 + 132 / 32 rows fill 19 of the 32 threads; the others get empty tables
        List<Integer> picks = picks(output);
        // With the variable unset, 32 entries means 16 threads on each of ranks 1 and 2.
        assertEquals(output, 32, picks.size());
        // Spreading the rows over more threads changes no pick: the total is the same 110 as in
        // the two-thread run.
        assertEquals(110, picks.stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    public void anUnreadableInputEndsTheJob() throws Exception {
        // rank 0 reads each before the workers get what it sends: the tables, the pick chunks
        for (String input : List.of("Versions/V1/CSV/SHOT.csv", "TraceTable")) {
            // Each input is renamed to moved in its own folder, so the run cannot read it and
            // mpirun must exit with 1 before any iteration. It is moved back before the next
            // input, so only one input is missing at a time.
            Path file = project.resolve(input);
            Path moved = file.resolveSibling("moved");
            Files.move(file, moved);
            String output = run("VNS", "2", 1);
            assertFalse(output, output.contains("Average error"));
            Files.move(moved, file);
        }
    }
}
