// Stand-in for the MPI runtime (package mpi): broadcast, rooted at rank 0 (the hub).
package mpi;

public class Collective {

    /** The tag of broadcast messages, apart from every tag a caller can give. */
    static final int BCAST_TAG = Integer.MIN_VALUE;

    public static void bcast(Object buf, int count, Datatype type, int root, Comm comm) throws Exception {
        // MPI lets any rank be the root of a broadcast, but this stub throws unless root is 0.
        if (root != 0)
            throw new UnsupportedOperationException("this MPI stand-in broadcasts from rank 0 only");
        if (comm.getRank() == 0) {
            for (int peer = 1; peer < comm.getSize(); peer++)
                comm.link(peer).send(BCAST_TAG, type.pack(buf, count));
        } else {
            type.unpack(comm.link(0).receive(BCAST_TAG), buf, count);
        }
    }
}
