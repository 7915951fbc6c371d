package http;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.DocService;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PostTest {
    final List<DocService> services = new ArrayList<>();

    /**
     * Port 0 lets the system choose a free port; a port already taken makes the HttpServer
     * creation throw BindException, which the multi-server test catches so it can retry.
     */
    DocService service(int port) throws Exception {
        DocService service = new DocService(port);
        services.add(service);
        return service;
    }

    static String url(DocService service) {
        return "http://127.0.0.1:" + service.server.getAddress().getPort() + "/ws/";
    }

    /**
     * Accepted bodies summed over all users: user0 with 2 and user1 with 1 give 3.
     */
    static int documents(DocService service) {
        return service.docs.values().stream().mapToInt(docs -> docs.size()).sum();
    }

    @AfterEach
    void stopServices() {
        services.forEach(service -> service.server.stop(0));
    }

    /**
     * The trailing newline keeps the match exact, so a count of 40 does not pass for 4.
     */
    static void assertSummary(String output, int proceeded, int errors) {
        assertTrue(output.contains("Выполнено операций " + proceeded + "\n"), output);
        assertTrue(output.contains("Ошибок " + errors + "\n"), output);
    }

    @Test
    void singleCallRunSendsOnePostPerThreadAndWritesTheLog() throws Exception {
        DocService service = service(0);
        // Four threads from start id DOC000100: user0..user3 each store one body, whose id is the
        // user name, an underscore and the start id plus the thread index (user3_DOC000103).
        String output = Programs.run(Post.class, url(service), "purchasempz", "DOC000100", "-c", "4");
        assertSummary(output, 4, 0);
        // The same summary is expected in test-<test name>.log in the working directory.
        assertSummary(Files.readString(Path.of("test-purchasempz.log")), 4, 0);
        assertEquals(List.of("user0", "user1", "user2", "user3"), service.docs.keySet().stream().sorted().toList());
        assertEquals("[{\"action\": \"purchasempz\", \"id\": \"user3_DOC000103\"}]", service.docs.get("user3").toString());

        // a start ID with Cyrillic letters: the body is longer in bytes than in chars
        assertSummary(Programs.run(Post.class, url(service), "all", "ДОК000100"), 1, 0);
        assertTrue(service.docs.get("user0").contains("{\"action\": \"all\", \"id\": \"user0_ДОК000100\"}"));
    }

    @Test
    void countersKeepTheIncrementsOfConcurrentThreads() throws Exception {
        // These static counters belong to the Post class loaded by the test's own loader, which
        // Programs.run never uses, so only the change from these starting values is checked.
        int proceed = Post.proceed;
        long finished = Post.getNextFinished();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100000; i++) {
                    Post.incProceed();
                    Post.getNextFinished();
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads times 100000 increments give 400000; a lost update would leave the count
        // lower.
        assertEquals(proceed + 400000, (int) Post.proceed);
        // Each call yields one more than the last: the read above took one value and the threads
        // took 400000, so this call returns finished + 400001.
        assertEquals(finished + 400001, Post.getNextFinished());
    }

    @Test
    void stressRunGoesOnUntilTheDocumentCountIsReached() throws Exception {
        DocService service = service(0);
        // With -a 6 the run must report at least 6 operations, and that exact count must equal the
        // bodies stored.
        String output = Programs.run(Post.class, url(service), "makewiring", "W000", "-c", "2", "-a", "6");
        Matcher proceeded = Pattern.compile("Выполнено операций (\\d+)").matcher(output);
        assertTrue(proceeded.find(), output);
        int count = Integer.parseInt(proceeded.group(1));
        assertTrue(count >= 6, output);
        assertSummary(output, count, 0);
        assertEquals(count, documents(service));
    }

    @Test
    void severalServersFromAListFileOrByPortStepping(@TempDir Path dir) throws Exception {
        DocService first = service(0), second = null;
        while (second == null) {
            try {
                second = service(first.server.getAddress().getPort() + 1);
            } catch (BindException e) {
                first.server.stop(0);
                first = service(0);
            }
        }
        Path urls = Files.write(dir.resolve("urls.txt"), List.of(url(first), url(second)));
        // Four threads over a two-URL list file: each server ends with two users.
        assertSummary(Programs.run(Post.class, urls.toString(), "makeorder", "L100", "-c", "4"), 4, 0);
        assertEquals(2, first.docs.size());
        assertEquals(2, second.docs.size());

        // One URL with -o 1 and -b 2: both servers going from 2 to 4 documents show that two of
        // the four calls reached the port one above.
        assertSummary(Programs.run(Post.class, url(first), "makeorder", "S100", "-c", "4", "-o", "1", "-b", "2"), 4, 0);
        assertEquals(4, documents(first));
        assertEquals(4, documents(second));

        // a URL with no path after the port: the next thread goes to the next port, and is told it has no /ws
        String next = "http://127.0.0.1:" + second.server.getAddress().getPort();
        String output = Programs.run(Post.class, "http://127.0.0.1:" + first.server.getAddress().getPort(),
                "makeorder", "N100", "-c", "2", "-o", "1");
        assertTrue(output.contains("\n" + next + "\n"), output);
    }

    @Test
    void dryRunOnlyLogsTheRequests() throws Exception {
        // freePort closes its socket before returning, so nothing answers on this port.
        String url = "http://127.0.0.1:" + Programs.freePort() + "/ws/";
        String output = Programs.run(Post.class, url, "test", "E000100", "-c", "2");
        // Nothing listens here, yet the run reports 2 operations and no errors; user1's logged
        // body holds the start id plus one, E000101, without the user prefix seen in stored ids.
        assertTrue(output.contains("user1--->" + url + " {\"action\": \"test\", \"id\": \"E000101\"}"), output);
        assertSummary(output, 2, 0);
    }

    @Test
    void positionalFormStartsEachBatchAtTheFirstUrl() throws Exception {
        DocService service = service(0);
        // Five positional values follow the URL, test name and start id; the two users stored show
        // that two calls were made, one per user.
        assertSummary(Programs.run(Post.class, url(service), "makeinvoice", "P100", "2", "0", "15000", "0", "1"), 2, 0);
        assertEquals(2, service.docs.size());
    }

    @Test
    void failedCallsAreRetriedWithZ() throws Exception {
        DocService service = service(0);
        Programs.run(Post.class, url(service), "purchasempz", "R100");
        String output = Programs.run(Post.class, url(service), "purchasempz", "R100", "-z", "1");
        assertEquals(2, output.split("-> error: document exists", -1).length - 1, output);
        assertSummary(output, 0, 1);
    }

    @Test
    void warmupIsRerunWithNewUsersWithX() throws Exception {
        DocService service = service(0);
        Programs.run(Post.class, url(service), "warmup", "warmup", "-c", "2");
        // user0 and user1 were stored by the run above, so their calls fail as duplicates; -x 1
        // reruns them as user2 and user3, giving 2 done and no errors.
        String output = Programs.run(Post.class, url(service), "warmup", "warmup", "-c", "2", "-x", "1");
        assertSummary(output, 2, 0);
        assertEquals(List.of("user0", "user1", "user2", "user3"), service.docs.keySet().stream().sorted().toList());

        // user0..user3 fail, user4 and user5 succeed: the one still missing is rerun as user6
        assertSummary(Programs.run(Post.class, url(service), "warmup", "warmup", "-c", "3", "-x", "2"), 3, 0);
        assertTrue(service.docs.containsKey("user6"));
    }

    @Test
    void badArgumentsEndTheRunWithTheirMessage() throws Exception {
        String url = "http://127.0.0.1:" + Programs.freePort() + "/ws/";
        // A missing start id, an unknown test name, a non-numeric -c value and an unknown option
        // each end the run with the message shown.
        assertBadArguments("URL, testName and startID required", url, "test");
        assertBadArguments("Invalid test name nosuchtest", url, "nosuchtest", "DOC1");
        assertBadArguments("for -c invalid option value x", url, "test", "DOC1", "-c", "x");
        assertBadArguments("invalid option -q", url, "test", "DOC1", "-q", "1");
    }

    /**
     * The message must end a line, and the closing line "Тестирвание закончено" must be absent,
     * which shows no test ran.
     */
    static void assertBadArguments(String message, String... args) throws Exception {
        String output = Programs.run(Post.class, args);
        assertTrue(output.contains(message + "\n"), output);
        assertFalse(output.contains("Тестирвание закончено"), output);
    }

    @Test
    void withoutArgumentsItWarmsUpTheServerSetByTheSetting() throws Exception {
        DocService service = service(0);
        System.setProperty("server", "http://127.0.0.1:" + service.server.getAddress().getPort());
        try {
            Programs.run(Post.class);
        } finally {
            System.clearProperty("server");
        }
        // The default run is expected to store one body for each of 150 users, user0 through
        // user149.
        assertEquals(150, service.docs.size());
        assertTrue(service.docs.containsKey("user149"));
    }

    @Test
    void aServerThatIsDownCountsAsErrors() throws Exception {
        String url = "http://127.0.0.1:" + Programs.freePort() + "/ws/";
        // With nothing listening, each of the two threads counts one error and none succeeds.
        assertSummary(Programs.run(Post.class, url, "all", "DOC1", "-c", "2"), 0, 2);
        // a stress run by time ends when its time is up, though no call succeeds
        String output = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Programs.run(Post.class, url, "all", "DOC1", "-s", "1", "-p", "100"));
        assertSummary(output, 0, 1);
    }
}
