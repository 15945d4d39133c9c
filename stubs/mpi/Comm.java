// Stand-in for the MPI runtime (package mpi): the world communicator. stubs/mpirun gives each
// process MPI_RANK, MPI_SIZE and MPI_DIR; rank 0 listens on a free loopback port, writes it to
// MPI_DIR/port, and every other rank connects to it.
package mpi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Comm {

    public static final Comm WORLD = new Comm();

    private static final int CONNECT_TIMEOUT_MS = 60000;

    private int rank = 0;
    private int size = 1;
    private Link[] links = new Link[1];

    public int getRank() {
        return rank;
    }

    public int getSize() {
        return size;
    }

    void connect() throws Exception {
        String givenRank = System.getenv("MPI_RANK");
        if (givenRank == null)
            return;
        rank = Integer.parseInt(givenRank);
        size = Integer.parseInt(System.getenv("MPI_SIZE"));
        links = new Link[size];
        Path portFile = Path.of(System.getenv("MPI_DIR"), "port");
        if (rank == 0) {
            try (ServerSocket server = new ServerSocket(0, size, InetAddress.getLoopbackAddress())) {
                server.setSoTimeout(CONNECT_TIMEOUT_MS);
                Path written = Files.createTempFile(portFile.getParent(), "port", "");
                Files.writeString(written, Integer.toString(server.getLocalPort()));
                Files.move(written, portFile, StandardCopyOption.ATOMIC_MOVE);
                for (int peer = 1; peer < size; peer++) {
                    Link link = new Link(server.accept());
                    links[link.in.readInt()] = link;
                }
            }
        } else {
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (!Files.exists(portFile)) {
                if (System.currentTimeMillis() > deadline)
                    throw new IOException("rank 0 did not start listening");
                Thread.sleep(20);
            }
            links[0] = new Link(new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile))));
            links[0].out.writeInt(rank);
            links[0].out.flush();
        }
    }

    Link link(int peer) throws IOException {
        // In MPI any rank can message any other. In this stub only rank 0 holds a link to each
        // worker, and a worker holds a link to rank 0 alone, so a message between two workers
        // throws here.
        Link link = peer >= 0 && peer < size ? links[peer] : null;
        if (link == null)
            throw new IOException("rank " + rank + " has no connection to rank " + peer + " (rank 0 is the hub)");
        return link;
    }

    void close() throws IOException {
        for (Link link : links)
            if (link != null)
                link.close();
    }

    /** One connection: frames of tag, length and bytes, kept in order. */
    static class Link {
        private record Held(int tag, byte[] data) {}

        private final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        private final List<Held> held = new ArrayList<>();

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void send(int tag, byte[] data) throws IOException {
            out.writeInt(tag);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        /** A peer that has gone makes this throw (EOFException) instead of waiting. */
        byte[] receive(int tag) throws IOException {
            for (Iterator<Held> it = held.iterator(); it.hasNext(); ) {
                Held message = it.next();
                if (message.tag() == tag) {
                    it.remove();
                    return message.data();
                }
            }
            while (true) {
                int messageTag = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (messageTag == tag)
                    return data;
                held.add(new Held(messageTag, data));
            }
        }

        /** Ends this side's output, then reads until the peer has ended its own. */
        void close() throws IOException {
            socket.shutdownOutput();
            while (in.read() >= 0) {
            }
            socket.close();
        }
    }
}
