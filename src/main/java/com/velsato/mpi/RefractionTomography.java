/*
 * Runs the rank-0 side of the distributed tomography. It reads the shot and receiver CSV tables of
 * a project version, broadcasts them and a starting VnsModel, then filters the trace table's picks
 * and sends one pick table to each worker-thread slot. Each iteration it broadcasts the step and
 * current model, then collects from each worker rank a marker and a buffer holding residual
 * totals, a model and shot and receiver statistics. It merges these, applies the step's smoothing
 * and blending settings, saves the model and appends a history entry. The order of sends and
 * receives mirrors the worker's computePicks, and a final broadcast of 1234 ends the workers'
 * wait.
 */
package com.velsato.mpi;

import com.PecosCore.Data.ColumnType;
import com.PecosCore.Data.DataBuffer;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryTable;
import com.PecosCore.Data.storage.file.RowStoreFile;
import com.PecosCore.index.IdIndex;
import com.PecosLibrary.refraction.RefractionProject;
import com.PecosLibrary.refraction.tomo.vns.VnsModel;

public class RefractionTomography extends BasePickerConfig {
    protected VnsModel baseModel;
    /**
     * Replaced in buildModel by the m_txt_output_model_name parameter, which defaults to the same
     * value.
     */
    protected String modelName = "MPI";
    protected String tomoOutputDir = "";

    public RefractionProject project;
    public String canonRoot;
    public String canonPath;
    public String projectName;
    public String versionName;
    public String projectDir;
    public String versionDir;
    public String versionsDir;



    public RefractionTomography(MpiRunner runner) {
        super(runner);
    }

    /**
     * Builds the paths canon/RefractionProjects/project, adding ".xtref" when missing, then
     * Versions/version. For example, canon "/data", project "A" and version "v1" give
     * "/data/RefractionProjects/A.xtref/Versions/v1". The shot table is broadcast before the
     * receiver table, the order in which workers receive them.
     */
    protected void loadTables() {
        try
        {
            this.projectName = this.runner.params.getString("project", "");
            this.versionName = this.runner.params.getString("version", "");
            this.canonPath = this.runner.params.getString("canon", "");
            this.canonRoot = (this.canonPath + "/RefractionProjects");
            this.projectDir = (this.canonRoot + "/" + this.projectName);
            if (!this.projectDir.endsWith(".xtref")) {
                this.projectDir += ".xtref";
            }
            this.versionsDir = (this.projectDir + "/Versions");
            this.versionDir = (this.versionsDir + "/" + this.versionName);




            this.project = new RefractionProject(true, this.projectName, this.canonPath);




            // Row positions in these tables become the shot and receiver row numbers sent with
            // every pick, and workers index the broadcast copies by them.
            this.shotTable = MemoryTable.readCsv(this.versionDir+"/CSV/SHOT.csv");
            this.shotTable.setName("Shot");

            this.receiverTable = MemoryTable.readCsv(this.versionDir+"/CSV/RECEIVER.csv");
            this.receiverTable.setName("Receiver");

            System.out.println("Rank "+this.runner.rank+" Shot rows " + this.shotTable.rowCount() + " Receiver rows " + this.receiverTable.rowCount());







            this.runner.broadcastTable(this.shotTable);
            this.runner.broadcastTable(this.receiverTable);



        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The workers wait for what this step sends, so rank 0 ends with a failure, which
            // makes mpirun end the other ranks.
            System.exit(1);
        }
    }

    /**
     * Depends on loadTables for projectDir and project. The model is written to TomoVNS, and its
     * history file is TomoVNS/modelName/History.txt. The broadcast model buffer is the one workers
     * read right after the two tables. Exceptions here are only printed.
     */
    protected void buildModel()
    {
        try
        {
            tomoOutputDir = projectDir+"/TomoVNS";



            String vnsPath = this.runner.params.getString("vns", "");

            this.model = new VnsModel(vnsPath, this.tomoOutputDir, this.project, true);

            this.modelName = this.runner.params.getString("m_txt_output_model_name", "MPI");
            this.runner.reportStatus("MPI VNS: " + vnsPath + " --> " + this.modelName);
            this.runner.reportProgress(0.0, "Prepare tomo model");

            String modelDir = this.tomoOutputDir + "/" + this.modelName;
            String historyPathName = modelDir + "/History.txt";

            this.model.getHistory().setFile(historyPathName);
            DataBuffer modelBuf = new DataBuffer();
            this.model.writeTo(modelBuf);
            this.runner.broadcastBuffer(modelBuf);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a trace only if it is not killed, its shot and receiver ids exist and are not killed,
     * its shifted pick exceeds 2, and its offset lies strictly between minOffset and maxOffset.
     * Far picks can also be decimated. The trace table is cut into consecutive chunks of rowsPer
     * rows, and the kept picks of each chunk go to one worker-thread slot.
     */
    protected void buildPicks() {
        try {
            this.runner.reportProgress(0.0, "Prepare trace tables");
            this.traceTablePath = (this.projectDir + "/TraceTable");
            this.traceTableFile = new RowStoreFile(this.traceTablePath);
            this.traceTable = this.traceTableFile.getStore();

            // rowsPer is 3 + rows / (threads · workers). With 1000 rows, 4 threads and size 4 this
            // is 3 + 1000/12 = 86, giving 12 chunks, one per slot. The +3 keeps the number of
            // chunks from exceeding the number of slots.
            long rowsPer = 3L + this.traceTable.rowCount() / ((long)this.runner.threadsPerNode * (this.runner.size - 1));


            int shotIdCol = this.traceTable.columnIndex("ShotID");
            int receiverCol = this.traceTable.columnIndex("ReceiverID");
            int tracePickCol = this.traceTable.columnIndex(this.pickVersion);
            int killCol = this.traceTable.columnIndex("Killed");




            IdIndex shotIds = this.shotTable.idIndex();
            IdIndex recvIds = this.receiverTable.idIndex();




            int shotEasting = this.shotTable.columnIndex("Easting");
            int shotNorthing = this.shotTable.columnIndex("Northing");
            int shotElevation = this.shotTable.columnIndex("Elevation");
            int shotKill = this.shotTable.columnIndex("Killed");
            // -9999 marks a missing PointDepth column, and shot depth then stays 0.
            int shotPointDepth = -9999;
            if (this.shotTable.hasColumn("PointDepth")) {
                shotPointDepth = this.shotTable.columnIndex("PointDepth");
            }
            int receiverEasting = this.receiverTable.columnIndex("Easting");
            int receiverNorthing = this.receiverTable.columnIndex("Northing");
            int receiverElevation = this.receiverTable.columnIndex("Elevation");
            int receiverKill = this.receiverTable.columnIndex("Killed");

            this.model.resetUpdate(false);

            // Picks nearer than a quarter of maxOffset are never decimated; a maxOffset of 4000
            // gives 1000.
            double decimateLimit = this.maxOffset / 4.0D;
            // Raising decimation to at least 1 keeps the modulo below from dividing by zero.
            this.decimation = Math.max(this.decimation, 1);
            DataTable pickTable = new MemoryTable();
            int shotCol = pickTable.addColumn("ShotRow", ColumnType.Int);
            int recCol = pickTable.addColumn("RecRow", ColumnType.Int);
            int pickCol = pickTable.addColumn("Pick", ColumnType.Float);

            for (long row=0L; row < this.traceTable.rowCount(); row = row + 1L) {
                int shotId = this.traceTable.getInt(row, shotIdCol);
                int recId = this.traceTable.getInt(row, receiverCol);
                int killed = this.traceTable.getInt(row, killCol);

                // A trace whose shot or receiver id is absent from the tables is dropped, so
                // indexOf is called only for ids that exist.
                boolean found = shotIds.contains(shotId)
                        && recvIds.contains(recId);
                if (killed == 0)
                {
                    if (found)
                    {
                        int shotRow = shotIds.indexOf(shotId);
                        int recRow = recvIds.indexOf(recId);

                        boolean toKeep = true;
                        boolean keepShot = !this.shotTable.getBoolean(shotRow, shotKill);
                        boolean keepRec = !this.receiverTable.getBoolean(recRow, receiverKill);

                        // The shift is applied before the test; pick 1.5 with shift 1 gives 2.5
                        // and is kept. A NaN pick also fails !(timeVal > 2).
                        float timeVal = this.traceTable.getFloat(row, tracePickCol) + (float)this.pickShift;
                        if (!(timeVal > 2.0F))
                        {
                            toKeep = false;
                        }
                        if ((toKeep) && (!keepShot)) {
                            toKeep = false;
                        }
                        if ((toKeep) && (!keepRec)) {
                            toKeep = false;
                        }
                        if (toKeep)
                        {
                            double sx = this.shotTable.getDouble(shotRow, shotEasting);
                            double sy = this.shotTable.getDouble(shotRow, shotNorthing);
                            double sz = this.shotTable.getDouble(shotRow, shotElevation);
                            double pointDepthS = 0.0D;
                            if (shotPointDepth >= 0) {
                                pointDepthS = this.shotTable.getDouble(shotRow, shotPointDepth);
                            }
                            double rx = this.receiverTable.getDouble(recRow, receiverEasting);
                            double ry = this.receiverTable.getDouble(recRow, receiverNorthing);
                            double rz = this.receiverTable.getDouble(recRow, receiverElevation);

                            double dx = sx - rx;
                            double dy = sy - ry;
                            double off = Math.sqrt(dx * dx + dy * dy + 0.01D);
                            if (toKeep)
                            {
                                // Both bounds are exclusive: with maxOffset 4000, an offset of
                                // exactly 4000 is dropped.
                                if (!(off > this.minOffset) || !(off < this.maxOffset)) {
                                    toKeep = false;
                                }
                            }
                            if (toKeep)
                            {
                                boolean close = off < decimateLimit;
                                if ((this.decimatePick) && (!close))
                                {
                                    // Decimation goes by trace-table row, not per shot; decimation
                                    // 3 keeps far picks only on rows 0, 3, 6 and so on.
                                    toKeep = (row % this.decimation == 0L);
                                }
                            }
                            if (toKeep)
                            {
                                int pickRow = pickTable.addRow();
                                pickTable.setFloat(pickRow, pickCol, timeVal);
                                pickTable.setInt(pickRow, shotCol, shotRow);
                                pickTable.setInt(pickRow, recCol, recRow);
                            }
                        }
                    }
                }
                // A chunk ends at every row where row mod rowsPer = rowsPer − 1, and at the last
                // row. Clearing after each send leaves each table with only its own chunk.
                if ((row % rowsPer == rowsPer - 1L) || (row == this.traceTable.rowCount() - 1L))
                {
                    // Slots fill in thread-major order. With rowsPer 86 and 4 threads, row 85 is
                    // thread 0 on rank 1, row 343 is thread 3 on rank 1, and row 429 is thread 4
                    // on rank 2. Each rank therefore gets its tables in its own thread order.
                    int thread = (int)(row / rowsPer);
                    int rank = 1 + thread / this.runner.threadsPerNode;
                    System.out.println("row " + row + " thread " + thread + " rank " + rank + " rowsPerThread " + rowsPer + " picktable " + pickTable.rowCount());
                    this.runner.sendTable(pickTable, rank, 100);
                    pickTable.clear(true);
                }
            }
            // Every worker waits for one table per thread, so threads past the last chunk get the
            // emptied table.
            for (long thread = (this.traceTable.rowCount() + rowsPer - 1L) / rowsPer; thread < (long)this.runner.threadsPerNode * (this.runner.size - 1); thread++)
                this.runner.sendTable(pickTable, 1 + (int)thread / this.runner.threadsPerNode, 100);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Ends the job, as in loadTables.
            System.exit(1);
        }
    }

    /**
     * Setup must run as loadTables, buildModel, then buildPicks, mirroring the worker's receive
     * order before the iteration loop starts.
     */
    @Override
    public void computePicks() {
        try {
            this.loadTables();
            this.buildModel();
            this.buildPicks();

            this.shotStats = new BinStatistics(this.shotTable.rowCount());
            this.receiverStats = new BinStatistics(this.receiverTable.rowCount());
            this.step = 1;
            while (this.step <= this.numIter) {
                System.out.println("         ");
                System.out.println("         ");
                // Progress runs from (step−1)/numIter: step 1 of 10 reports 0.0 and step 10
                // reports 0.9, and 1.0 follows after the loop.
                double progress = (this.step-1.0) / this.numIter;
                this.runner.reportProgress(progress, "Iteration " + this.step + " of " + this.numIter);
                this.runner.broadcastLong(this.step);

                DataBuffer modelBuf = new DataBuffer();
                this.model.writeTo(modelBuf);
                this.runner.broadcastBuffer(modelBuf);
                this.shotStats.reset();
                this.receiverStats.reset();
                // The master model's update is reset and started before the workers' updates are
                // added into it.
                this.model.resetUpdate(false);
                this.model.initUpdate();



                double sumRes = 0.0D;
                double resCount = 0.0D;
                // Worker ranks are read one at a time in rank order. The tag-100 long is read and
                // discarded, and the buffer fields are read in the order the worker wrote them.
                for (int rank=1; rank<this.runner.size; rank=rank+1) {
                    this.runner.recvLong(rank, 100);
                    DataBuffer totalsBuf = this.runner.recvBuffer(rank, 1000);
                    sumRes += totalsBuf.getDouble();
                    resCount += totalsBuf.getDouble();
                    VnsModel workerModel = new VnsModel(totalsBuf);
                    BinStatistics workerShotStats = new BinStatistics(totalsBuf);
                    BinStatistics workerReceiverStats = new BinStatistics(totalsBuf);
                    this.model.addUpdate(workerModel);
                    this.shotStats.mergeFrom(workerShotStats);
                    this.receiverStats.mergeFrom(workerReceiverStats);
                }
                // The 1e-4 keeps the divisor nonzero; a sum of 5000 over 1000 residuals gives
                // about 5.0.
                double averageError = sumRes / (resCount + 1.0E-4D);
                System.out.println("Average error = " + averageError + " ms");
                applyInversionParams();
                this.model.autoUpdate = false;
                // The merged statistics become the model's statics tables before save, so each
                // saved model carries them.
                this.model.shotStatics = this.shotStats.toBinTable(this.shotTable);
                this.model.receiverStatics = this.receiverStats.toBinTable(this.receiverTable);
                this.model.save(this.modelName, this.tomoOutputDir);
                writeHistory();



                this.model.flush();
                this.model.autoUpdate = true;

                this.step++;
            }

            this.runner.reportProgress(1.0, "Finished");
            this.runner.broadcastLong(1234L);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns early without writing if the model has no history. Otherwise it adds one entry of
     * run settings and writes it. The decimation value is logged only when decimation is on and
     * greater than 1.
     */
    protected void writeHistory() {
        try
        {
            if (this.model.getHistory() == null)
            {
                System.out.println("add_history (Model.getHistory() == null)");
                return;
            }
            this.model.getHistory().beginEntry("Begin batch update");
            this.model.getHistory().addLine("Ray path depth weighting  = " + Boolean.toString(this.depthWeighted));
            this.model.getHistory().addLine("Ray path depth-squared weighting = " + Boolean.toString(this.depthWeightedSq));
            this.model.getHistory().addLine("Using new smoothing/interpolation = " + Boolean.toString(this.useNewInterpolation));
            this.model.getHistory().addLine("Minimum offset = " + Double.toString(this.minOffset));
            this.model.getHistory().addLine("Maximum offset = " + Double.toString(this.maxOffset));
            this.model.getHistory().addLine("Offset corner = " + Double.toString(this.traceSpacing));
            this.model.getHistory().addLine("Num threads = " + Integer.toString(this.runner.threadsPerNode));
            this.model.getHistory().addLine("Horizontal smooth radius = " + Integer.toString(this.smoothRadiusH));
            this.model.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.model.getHistory().addLine("Vertical smooth radius = " + Integer.toString(this.smoothRadiusZ));
            this.model.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.model.getHistory().addLine("Horizontal weight at max radius = " + Double.toString(this.smoothDecay));

            this.model.getHistory().addLine("Forward propagation accuracy = " + Integer.toString(this.subSample));

            this.model.getHistory().addLine("Horizontal smooth radius = " + Integer.toString(this.smoothRadiusH));
            this.model.getHistory().addLine("Allow velocity inversions = " + Boolean.toString(this.allowInversions));
            this.model.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.model.getHistory().addLine("Pick version = " + this.pickVersion);

            this.model.getHistory().addLine("Apply constraint = " + Boolean.toString(this.applyBlend));
            if ((this.decimatePick) && (this.decimation > 1))
            {
                this.model.getHistory().addLine("Decimation = " + Integer.toString(this.decimation));
            }
            else
            {
                this.model.getHistory().addLine("Picks not decimated");
            }
            if (this.model.hasConstantVti()) {
                this.model.getHistory().addLine("Constant VTI used  delta = " + Double.toString(this.model.getVtiDelta()) + " epsilon = " + Double.toString(this.model.getVtiEpsilon()));
            } else {
                this.model.getHistory().addLine("Constant VTI not used");
            }
            this.model.getHistory().write();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Blending and smoothing follow the step. Step 1 uses gradient 1.04, model 0.96, ratio 0.5 and
     * lateral limit 30. Steps 2 to 5 use 1.015, 0.985 and 25. From step 6 it uses ratio 0.05,
     * 1.005, 0.995, radius smoothRadiusH and 15.
     */
    protected void applyInversionParams()
    {
        try
        {
            float blendGradient = 1.04F;
            float blendModel = 0.96F;
            float blendRatio = 0.5F;
            int radius2D = 6;
            int radius3D = this.smoothRadiusZ;
            // radius3D is at least 1 for steps up to numIter/3; with numIter 9 that covers steps 1
            // to 3.
            if (this.step <= this.numIter / 3) {
                radius3D = Math.max(this.smoothRadiusZ, 1);
            }
            float lateralLimit = 30.0F;
            if (this.step >= 2)
            {
                blendGradient = 1.015F;
                blendModel = 0.985F;
                radius2D = 6;
                lateralLimit = 25.0F;
            }
            if (this.step >= 6)
            {
                blendRatio = 0.05F;
                blendGradient = 1.005F;
                blendModel = 0.995F;
                radius2D = this.smoothRadiusH;
                lateralLimit = 15.0F;
            }
            // flatten is the negation of allowInversions.
            boolean flatten = true;
            if (this.allowInversions) {
                flatten = false;
            }
            // The optional clamp, scaling, uphole and refine steps all run after applyUpdate and
            // before finishUpdate. The forced shallow velocity is applied only after finishUpdate.
            this.model.applyUpdate(this.baseModel, radius2D, this.smoothDecay, radius3D, blendGradient, blendModel, blendRatio, this.numIter, this.step, lateralLimit, flatten, this.useNewInterpolation);
            if (this.limitVel) {
                this.model.clampVelocity(this.minVel, this.maxVel);
            }
            // For steps 1 to 4 every velocity is scaled by 1.01 after the optional clamp, so
            // clamped values can end up to 1% above maxVel.
            if (this.step <= 4) {
                this.model.scaleVelocity(1.01F);
            }
            if (this.useUpholeVelocity) {
                this.model.applyUpholeVelocity("UpholeElevation", "UpholeVelocity");
            }
            if (this.refineModel) {
                this.model.refine();
            }
            this.model.finishUpdate();
            if (this.forceShallow) {
                this.model.forceShallowVelocity((float)this.forceDepth, (float)this.forceVelocity);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
