// Stand-in for the MPI runtime (package mpi): only the calls this program makes. Processes started
// by stubs/mpirun pass messages to each other over loopback TCP, with rank 0 as the hub.
package mpi;

public class MPI {

    /** Joins the processes that stubs/mpirun started; without it this process is rank 0 of 1. */
    public static void Init(String[] args) throws Exception {
        Comm.WORLD.connect();
    }

    /** Waits until every peer has finalized too, then closes the connections. */
    public static void Finalize() throws Exception {
        Comm.WORLD.close();
    }
}
