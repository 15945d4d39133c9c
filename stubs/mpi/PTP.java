// Stand-in for the MPI runtime (package mpi): point-to-point messages between rank 0 and a worker.
package mpi;

public class PTP {

    public static void send(Object buf, int count, Datatype type, int destination, int tag, Comm comm) throws Exception {
        comm.link(destination).send(tag, type.pack(buf, count));
    }

    /** Takes the next message from source with this tag; messages with other tags wait their turn. */
    public static void recv(Object buf, int count, Datatype type, int source, int tag, Comm comm) throws Exception {
        // MPI accepts wildcard sources and tags when receiving, but here source must be a
        // connected rank and the tag must match exactly.
        type.unpack(comm.link(source).receive(tag), buf, count);
    }
}
