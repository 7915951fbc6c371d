package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Runs a program's main as its own start does: a fresh class, so no static field is left from another run. */
class Programs {
    static String run(Class<?> program, String... args) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, UTF_8));
        try {
            URL classes = program.getProtectionDomain().getCodeSource().getLocation();
            ClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
            loader.loadClass(program.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(console);
            console.print(out.toString(UTF_8));
        }
        return out.toString(UTF_8);
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
