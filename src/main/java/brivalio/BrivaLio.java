package brivalio;

import com.velsato.mpi.MpiRunner;
import com.velsato.mpi.BasePickerConfig;
import com.velsato.mpi.ParallelTomography;
import com.velsato.mpi.RefractionTomography;

import mpi.MPI;

/**
 *
 * Execution class type main prepared to use multiprocessing with
 * Java standards and standard MPI messaging
 */
public class BrivaLio {
	
	/**
	 * Main Java class to be executed by MPI for multiprocessing
	 * 
	 * @param args System arguments get from the console
	 * 
	 * */
	public static void main(String[] args) {

		try {
			// Initialize
			MPI.Init(args);

			// Inicializate MPI process
			MpiRunner mpiRunner = new MpiRunner();
			
			// The match ignores case; any other process name skips picking and goes straight to
			// Finalize.
			if(mpiRunner.processName.equalsIgnoreCase("VNS")){
				
			    BasePickerConfig basePickerConfig;
			    
				// Rank 0 builds a RefractionTomography and every other rank a ParallelTomography,
				// so each rank runs computePicks in its own role.
				if (mpiRunner.rank == 0)
					basePickerConfig = new RefractionTomography(mpiRunner);
				else
					basePickerConfig = new ParallelTomography(mpiRunner);
	
				// Run VNS picker process
				basePickerConfig.computePicks();
				
			}

			// Finish MPI environment
			MPI.Finalize();

		} catch (Exception ex) {
			// Show and exception
			ex.printStackTrace();
		}

	}

}
