/*
 * Replays a recorded log of JSON requests against an HTTP endpoint or, when no log file is given,
 * runs a small local HTTP server that answers such requests. main parses flags into the shared
 * static fields, then either starts the server or reads the log. In client mode, findUserName
 * picks the recorded user, readJsonLog collects that user's request blocks, and findLastLogin
 * trims them to start at the last login. runClient then posts each block through sendPost and can
 * finish with a delete request on the sys path. Every method reads the static configuration, so
 * flag parsing has to run first.
 */
package http;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;

public class ServertTest {
    static final String   api  = "api";
    static final String   sys  = "sys";

    /**
     * When this stays null after parsing, main starts the server instead of replaying.
     */
    static String         jsonFile    = null;
    static String         url         = "http://localhost:8080";
    /**
     * With false, readJsonLog keeps the lines under "request" markers; with true it would keep the
     * lines under "response" markers instead.
     */
    static boolean        isServer    = false;
    /**
     * Used only by startServer; the client side goes through url.
     */
    static int            port        = 4523;
    static String         username    = "testuser";

    static ArrayList<String>   jsons;

    static int            timeOut     = 15000;
    /**
     * When false, runClient skips every logged login request.
     */
    static boolean        login       = true;
    /**
     * When true, runClient sends a delete for the replay user after the loop, even if the loop
     * stopped on an error.
     */
    static boolean        logout      = true;

    static boolean        skipSend    = false;
    static boolean        findLastLogin = true;
    static boolean        autoMode    = true;
    static boolean        changeUser  = true;
    /**
     * The count and delay values are only reported back by the server's "params" action.
     */
    static int            count       = 5;
    static int            delay       = 1000;

    /**
     * Lines are joined with no separator, so line breaks in the response body are lost.
     */
    static String getResponse(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String response = "", line;
        while ((line = rd.readLine()) != null) response += line;
        return response;
    }

    /**
     * Returns the response body, or null on any failure such as a timeout or an error status;
     * runClient stops replaying on null.
     */
    static String sendPost(String request, String api) {
        try {
            URL url = new URL(ServertTest.url + "/" + api + "/");
            HttpURLConnection http = (HttpURLConnection)url.openConnection();
            http.setReadTimeout(timeOut);
            http.setConnectTimeout(timeOut);
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);
            byte[] body = request.getBytes();
            // The fixed length is the byte count of the request, and it has to be set before
            // connect.
            http.setFixedLengthStreamingMode(body.length);
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Basic credentials are built from the current username with a fixed password part.
            String userpass = username + ":" + "guest";
            String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
            http.setRequestProperty("Authorization", basicAuth);
            http.connect();
            try(OutputStream os = http.getOutputStream()) {
                os.write(body);
            }
            // getInputStream throws for an error status, which lands in the catch and yields null.
            return getResponse(http.getInputStream());
        } catch(Exception ex) {
            System.out.println( ex.getMessage());
            return null;
        }
    }

    /**
     *  find username in json file
     */
    static String findUserName(String filename) {
        // The shared list is cleared here too, even when no file is given.
        jsons = new ArrayList<>();
        if (filename == null) return null;  // nothing to do
        String username = null;
        try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = bufferreader.readLine()) != null) {
                // Each match overwrites the last one, so the value after the last "username " line
                // wins; 9 is the length of that prefix.
                if (line.startsWith("username ")) username = line.substring(9);
            }
            return username;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return null;
    }

    /**
     * read log file with json requests and responses
     */
    static boolean readJsonLog(String filename) {
        jsons = new ArrayList<>();
        // With skipSend set, the list stays empty and runClient sends only the optional delete.
        if (filename == null || skipSend) return true;
        String  current  = "";
        boolean isRequest = true;
        try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = bufferreader.readLine()) != null) {
                // The block gathered so far is stored only when a later "username " line names the
                // current user. If username is null, nothing is stored, because equals(null) is
                // false.
                if (line.startsWith("username ") && line.substring(9).equals(username)) {
                    if (!current.equals(""))  jsons.add(current);
                }
                // Marker lines start a new block and decide whether the lines that follow are
                // kept.
                switch(line) {
                    case "request":
                        isRequest = true;
                        current = "";
                        break;
                    case "response":
                        isRequest = false;
                        current = "";
                        break;
                    default:
                        // The condition is true when isServer differs from isRequest. Each kept
                        // line is appended after a space, so every stored block begins with a
                        // space.
                        if ((isServer && !isRequest) || (!isServer && isRequest)) current += " " + line;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        }
        if (findLastLogin) findLastLogin();
        return true;
    }

    /**
     * remove all entries before the last login
     */
    static void findLastLogin() {
        int lastLogin = 0;
        for (int n  = 0; n < jsons.size(); n++) {
            // Blocks begin with a space, so trim is needed before the prefix test.
            if (jsons.get(n).trim().startsWith("{\"action\":\"login\"")) {
                lastLogin = n;
            }
        }
        // Removing index 0 lastLogin times leaves the last login as the first entry.
        if (lastLogin > 0) for (int i = 0; i < lastLogin; i++) {
            jsons.remove(0);
        }
    }

    /**
     *  parse one named param
     */

    static int parseOneParam(String[] args, int i) {
        // The return value is how many arguments were used: 1 for -h, 2 for a flag with a value, 0
        // for an error, which stops parsing.
        int movedCount = 0;
        switch (args[i]) {
            case "-h":
                System.out.println("JsonPlay [parameters] [options]");
                System.out.println("parameters");
                System.out.println("   -f jsonFile");
                System.out.println("   -u url");
                System.out.println("   -n username");
                System.out.println("options");
                System.out.println("   -h help");
                System.out.println("   -p port");
                System.out.println("   -c- count");
                System.out.println("   -d delay");
                System.out.println("   -t timeout");
                return 1;
            default:
                if (i + 1 < args.length) {
                    try {
                        switch(args[i]) {
                            case "-c": count = Integer.valueOf(args[i + 1]); break;
                            case "-d": delay = Integer.valueOf(args[i + 1]); break;
                            case "-t": timeOut = Integer.valueOf(args[i + 1]); break;
                            case "-p": port = Integer.valueOf(args[i + 1]); break;
                            case "-f": jsonFile = args[i + 1]; break;
                            case "-u": url = args[i + 1]; break;
                            case "-n": username = args[i + 1]; break;
                            // An unknown flag is rejected only when a value follows it; a trailing
                            // unknown flag takes the else branch below.
                            default :  System.out.println("invalid option " + args[i]); return 0;
                        }
                    } catch (Exception e) {
                        // A bad number is reported but still consumes two arguments. For example,
                        // "-c x" prints this message and leaves count at 5.
                        System.out.println("for " + args[i] + " invalid option value " + args[i + 1]);
                    }
                    movedCount = 2;
                } else {
                    System.out.println("invalid option " + args[i]);
                    movedCount = 0;
                }
                break;
        }
        return movedCount;
    }

    static boolean parseNamedParams(String[] args) {
        int  i = 0;
        while (i < args.length) {
            int movedCount = parseOneParam(args, i);
            // After a 0, main returns without doing anything else.
            if (movedCount == 0) return false;
            i += movedCount;
        }
        return true;
    }

    /**
     * Send every request from the log file
     */
    static void runClient() {
        System.out.println("Client mode");
        String response;
        for (String str : jsons) {
            if (!login && str.trim().startsWith("{\"action\":\"login\"")) continue;
            if (changeUser && str.trim().startsWith("{\"action\":\"login\"")) {
                // The first 39 characters of the untrimmed block are kept, including its leading
                // space. Everything from index 39 up to the first quote found at or after index 40
                // is replaced by the replay username.
                str = str.substring(0,39) + username + str.substring(40).substring(str.substring(40).indexOf("\""));
            }
            System.out.println("request " + str);
            // The block is sent trimmed, so the leading space added while reading is not sent.
            if ((response = sendPost(str.trim(),api)) == null) {
                System.out.println("stpped with error");
                break;
            }
            System.out.println("response " + response);
        }
        if (logout) {
            String str = "{\"action\": \"delete\", \"username\": \"" + username + "\"}";
            System.out.println("request " + str);
            System.out.println("response " + sendPost(str,sys));
        }
    }


    /**
     * start server to validate
     */

    static void startServer() throws IOException {
        System.out.println("Server started on port "+ port);
        // A backlog of 0 lets the system pick its default. start returns at once while the server
        // threads keep serving after main ends.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        HttpContext context = server.createContext("/");
        context.setHandler(ServertTest::handleRequest);
        server.start();
    }

    /**
     * on receiving request from client
     */
    private static void handleRequest(HttpExchange exchange) throws IOException {
        InputStream request = exchange.getRequestBody();
        String str = new String(request.readAllBytes());
        System.out.println(Instant.now() + " request:"); System.out.println( str);
        // Splitting on braces, colons, spaces, newlines and quotes leaves the bare words. The
        // first non-empty word after "action" is taken, so {"action": "params"} yields "params".
        String[] parsed = str.split("[{}: \n\"]");
        boolean actionSeen = false;
        String action = "";
        for (String s : parsed) {
            if (s.equals("action")) actionSeen = true; else {
                if (!s.isEmpty() && actionSeen) {
                    action = s;
                    break;
                }
            }
        }
        String response = "";
        // A body with no "action" word leaves action empty and gets the error reply.
        switch (action) {
            case "params":
                response = "{\"count\":\"" + count  + "\", \"delay\":\"" + delay + "\"}";
                break;
            case "process":
                response = "{\"status\":\"" + Instant.now() + ": ok\"}";
                // The reply is held back by timeOut milliseconds, and its timestamp is taken
                // before the wait.
                try { Thread.sleep(timeOut); } catch (InterruptedException e) { e.printStackTrace();}
                break;
            default:
                response = "{\"status\":\"" + Instant.now() + ": error\"}";
                System.out.println("unknown request");
                break;
        }
        // The length has to be the byte count of the body and has to be sent before the body is
        // written.
        exchange.sendResponseHeaders(200, response.getBytes().length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(response.getBytes());
        stream.close();
    }


    public static void main(String[] args) throws InterruptedException, IOException {
        if (!parseNamedParams(args)) return;
        if (jsonFile == null) {
            startServer();
            return;
        }
        // the log is read as the recorded user, and replayed as the -n user
        String newUser = username;
        // The log is filtered by the user recorded in the file, so the -n value is set aside until
        // reading is done.
        username = findUserName(jsonFile);
        if (!readJsonLog(jsonFile)) return;
        // The -n user is restored for the login rewrite in runClient and for the final delete.
        if (changeUser) username = newUser;
        runClient();
    }
}
