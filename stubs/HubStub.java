/*
 * Hub stand-in, for trying the app on this machine: the real hub, a server that commands phones, is
 * not rebuilt. Run: java stubs/HubStub.java PORT WORKFLOWS.json. It answers each POST /sync with the
 * workflows of the file, the kill switch and the commands typed since the last sync, and prints each
 * thing that the phone sends (its power status, events, runs, command answers) as one line. Lines on
 * standard input: "resume" queues that command, "kill on" / "kill off" sets the kill switch.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class HubStub {
    static volatile boolean kill;
    static final List<String> commands = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String workflows = Files.readString(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/sync", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            printItems(body);
            String cmds;
            synchronized (commands) {
                cmds = commands.isEmpty() ? "" : "\"" + String.join("\",\"", commands) + "\"";
                commands.clear();
            }
            byte[] answer = ("{\"workflows\":" + workflows + ",\"kill\":" + kill + ",\"commands\":[" + cmds + "]}")
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        System.out.println("hub stand-in on port " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "resume" -> { synchronized (commands) { commands.add("resume"); } }
                case "kill on" -> kill = true;
                case "kill off" -> kill = false;
                default -> System.out.println("? resume | kill on | kill off");
            }
        }
    }

    /** Prints the body's power status and each of its items, found by their nesting in the JSON. */
    static void printItems(String body) {
        int p = body.indexOf("\"power\":");
        if (p >= 0) System.out.println("power " + body.substring(p + 8, body.indexOf('}', p) + 1));
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = body.indexOf("\"items\":[") + 9; i < body.length() && depth >= 0; i++) {
            char c = body.charAt(i);
            if (quoted) { if (c == '\\') i++; else if (c == '"') quoted = false; }
            else if (c == '"') quoted = true;
            else if (c == '{' || c == '[') { if (depth++ == 0) start = i; }
            else if (c == '}' || c == ']') { if (--depth == 0) System.out.println(body.substring(start, i + 1)); }
        }
    }
}
