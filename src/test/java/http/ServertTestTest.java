/*
 * Starts ServertTest as a server on a free port through Programs.run, then checks the answers its
 * static sendPost gets. It also checks what a client run prints when it replays session.log from
 * the working directory. The server keeps answering after the main call that started it has
 * returned, because the later calls reach it. Option errors and a client whose server is down are
 * checked too.
 */
package http;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServertTestTest {
    static String startServer() throws Exception {
        int port = Programs.freePort();
        // The -c 5 and -d 1000 values come back as count and delay from the params action.
        Programs.run(ServertTest.class, "-p", String.valueOf(port), "-c", "5", "-d", "1000", "-t", "100");
        return "http://127.0.0.1:" + port;
    }

    @Test
    void serverModeAnswersParamsProcessAndUnknownActions() throws Exception {
        // url is set on the copy of ServertTest in the test's own loader, which is the copy these
        // sendPost calls use; the server run used another copy.
        ServertTest.url = startServer();
        assertEquals("{\"count\":\"5\", \"delay\":\"1000\"}", ServertTest.sendPost("{\"action\":\"params\"}", "api"));
        assertTrue(ServertTest.sendPost("{\"action\":\"process\"}", "api").endsWith(": ok\"}"));
        assertTrue(ServertTest.sendPost("{\"action\":\"other\"}", "api").endsWith(": error\"}"));
    }

    @Test
    void clientReplaysTheRecordedSessionFromItsLastLoginAsTheGivenUser() throws Exception {
        String output = Programs.run(ServertTest.class, "-f", "session.log", "-u", startServer(), "-n", "user7");
        assertTrue(output.contains("request  {\"action\":\"login\",\"data\":{\"username\":\"user7\"}}\n"), output);
        assertEquals(2, output.split("\\{\"action\":\"params\"}", -1).length - 1, output); // sent once, printed by both
        assertTrue(output.contains("response {\"count\":\"5\", \"delay\":\"1000\"}\n"), output);
        assertTrue(output.contains("\"comment\":\"проверка\"}\nresponse {\"status\":\""), output); // a body longer in bytes than in chars
        assertTrue(output.contains("request {\"action\": \"delete\", \"username\": \"user7\"}\n"), output);
    }

    @Test
    void badOptionsStopItAndAClientWhoseServerIsDownStillSendsTheDelete() throws Exception {
        String output = Programs.run(ServertTest.class, "-q", "1");
        assertTrue(output.contains("invalid option -q\n"), output);
        output = Programs.run(ServertTest.class, "-p");
        assertTrue(output.contains("invalid option -p\n"), output);
        assertFalse(output.contains("Server started"), output);

        // With nothing listening and no -n given, the client prints the error line, still sends
        // the delete for testuser, and ends with a null response.
        output = Programs.run(ServertTest.class, "-f", "session.log", "-u", "http://127.0.0.1:" + Programs.freePort());
        assertTrue(output.contains("stpped with error\nrequest {\"action\": \"delete\", \"username\": \"testuser\"}\n"), output);
        assertTrue(output.endsWith("response null\n"), output);
    }
}
