import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the j2play leaderboard server, which can't be had. A small
 * HTTP server on this machine that speaks the j2play packets the client code
 * writes (login, update, join, create, poll, send score, fetch scores) and
 * keeps what it is sent in memory. Port: the first argument, or 8642.
 */
public final class J2PlayServer implements HttpHandler {

    private int sessionCounter = 0;

    /** Session id to the session name given at create ("" after a login). */
    private Hashtable sessions = new Hashtable();

    /** Session id to the next upload index it expects (Integer). */
    private Hashtable uploads = new Hashtable();

    /** Registered net ids to their passwords. */
    private Hashtable players = new Hashtable();

    /** Board name to a Vector of entries { name, client version, int[] values }, best first. */
    private Hashtable boards = new Hashtable();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new J2PlayServer());
        server.start();
        System.out.println("j2play stand-in listening on http://localhost:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(readAll(exchange.getRequestBody()));
        } catch (IOException e) {
            answer = new byte[] { 0 };
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized byte[] answer(byte[] packet) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (in.readByte() != 62 || in.readByte() != 9) {
            return new byte[] { 0 };
        }
        byte method = in.readByte();
        if (method == 11) { // login
            out.writeByte(1);
            out.writeUTF(newSession());
        } else if (method == 3) { // update
            String sessionId = in.readUTF();
            if (!sessions.containsKey(sessionId)) {
                return new byte[] { 0 };
            }
            int offset = in.readInt();
            int count = in.readInt();
            Vector downloads = new Vector();
            for (int i = 0; i < count; i++) {
                int index = in.readInt();
                int requestId = in.readInt();
                byte[] request = new byte[in.readShort()];
                in.readFully(request);
                // a record sent again (two client threads) is answered once
                if (index >= ((Integer) uploads.get(sessionId)).intValue()) {
                    uploads.put(sessionId, new Integer(index + 1));
                    downloads.addElement(new Object[] { new Integer(requestId), request(sessionId, request) });
                }
            }
            out.writeByte(1);
            out.writeInt(downloads.size());
            for (int i = 0; i < downloads.size(); i++) {
                Object[] download = (Object[]) downloads.elementAt(i);
                byte[] data = (byte[]) download[1];
                out.writeInt(offset + i);
                out.writeInt(((Integer) download[0]).intValue());
                out.writeShort(data.length);
                out.write(data);
            }
        } else {
            out.writeByte(0);
        }
        out.close();
        return bytes.toByteArray();
    }

    private String newSession() {
        String id = "S" + (++sessionCounter);
        sessions.put(id, "");
        uploads.put(id, new Integer(0));
        return id;
    }

    private byte[] request(String sessionId, byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (in.readByte()) {
            case 41: { // join: registers the net id, or checks its password
                String name = in.readUTF();
                String password = in.readUTF();
                if (!players.containsKey(name)) {
                    players.put(name, password);
                }
                out.writeByte(players.get(name).equals(password) ? 1 : 0);
                break;
            }
            case 42: { // create session: names the session it came in on
                String name = readOptional(in);
                readOptional(in); // password
                in.readUTF(); // game data: the nickname
                out.writeByte(1);
                out.writeUTF("");
                out.writeUTF("");
                sessions.put(sessionId, name == null ? "" : name);
                out.writeUTF(sessionId);
                out.writeInt(1);
                out.writeUTF("server.time");
                out.writeUTF(String.valueOf(System.currentTimeMillis()));
                out.writeInt(0); // no messages
                break;
            }
            case 43: // poll
                out.writeByte(1);
                break;
            case 15: { // send score
                String board = in.readUTF();
                in.readBoolean(); // anonymous
                in.readInt(); // score
                readOptional(in); // game id
                readOptional(in); // session name
                String clientVersion = readOptional(in);
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                String name = (String) sessions.get(sessionId);
                if (name.length() == 0) {
                    out.writeByte(0);
                    break;
                }
                Vector entries = board(board);
                Object[] entry = new Object[] { name, clientVersion == null ? "" : clientVersion, values };
                int at = 0;
                while (at < entries.size() && value((Object[]) entries.elementAt(at)) >= value(entry)) {
                    at++;
                }
                entries.insertElementAt(entry, at);
                out.writeByte(1);
                break;
            }
            case 14: { // fetch scores, from a rank or from the first entry of a name
                Vector entries = board(in.readUTF());
                in.readBoolean();
                int first = 0;
                if (in.readBoolean()) {
                    String name = in.readUTF();
                    while (first < entries.size() && !name.equals(((Object[]) entries.elementAt(first))[0])) {
                        first++;
                    }
                } else {
                    first = Math.max(0, in.readInt() - 1);
                }
                int count = in.readInt();
                int last = count < 0 ? entries.size() : Math.min(entries.size(), first + count);
                out.writeByte(1);
                out.writeInt(Math.max(0, last - first));
                out.writeInt(first + 1);
                for (int i = first; i < last; i++) {
                    Object[] entry = (Object[]) entries.elementAt(i);
                    int[] values = (int[]) entry[2];
                    out.writeUTF((String) entry[0]);
                    out.writeUTF((String) entry[1]);
                    out.writeUTF("");
                    out.writeInt(values.length);
                    for (int j = 0; j < values.length; j++) {
                        out.writeInt(values[j]);
                    }
                }
                break;
            }
            default:
                out.writeByte(0);
        }
        out.close();
        return bytes.toByteArray();
    }

    private Vector board(String name) {
        if (!boards.containsKey(name)) {
            boards.put(name, new Vector());
        }
        return (Vector) boards.get(name);
    }

    private static int value(Object[] entry) {
        int[] values = (int[]) entry[2];
        return values.length > 0 ? values[0] : 0;
    }

    private static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
