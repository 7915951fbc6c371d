/*
 * Checks that Post2, run with no arguments, reaches the server named by the server system property
 * and prints each user's stored body count, then result= and the number of users: here user7 2,
 * user8 1, result=2.
 */
package http;

import org.junit.jupiter.api.Test;
import stubs.DocService;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertTrue;

class Post2Test {
    @Test
    void mainListsTheUsersOfTheServerSetByTheSetting() throws Exception {
        DocService service = new DocService(0);
        service.docs.put("user7", Set.of("{\"id\": 1}", "{\"id\": 2}"));
        service.docs.put("user8", Set.of("{\"id\": 3}"));
        System.setProperty("server", "http://127.0.0.1:" + service.server.getAddress().getPort());
        try {
            String output = Programs.run(Post2.class);
            assertTrue(output.contains("user7 2\nuser8 1\nresult=2\n"), output);
        } finally {
            System.clearProperty("server");
            service.server.stop(0);
        }
    }
}
