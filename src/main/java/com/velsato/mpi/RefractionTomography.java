package com.velsato.mpi;

import com.PecosCore.Data.ColumnType;
import com.PecosCore.Data.DataBuffer;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryTable;
import com.PecosCore.Data.storage.file.RowStoreFile;
import com.PecosCore.index.IdIndex;
import com.PecosLibrary.refraction.RefractionProject;
import com.PecosLibrary.refraction.tomo.vns.VnsModel;

/**
 * Rank 0 controller. It loads the project tables, broadcasts them and the model, and splits the
 * picks across all worker threads. On each iteration it merges the worker updates, applies them,
 * and saves the model and its history.
 */
public class RefractionTomography extends BasePickerConfig {
    protected VnsModel baseModel;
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

    protected void loadTables() {
        try
        {
            this.projectName = this.runner.params.getString("project", "");
            this.versionName = this.runner.params.getString("version", "");
            this.canonPath = this.runner.params.getString("canon", "");
            // With canon "/d" and project "A", the project directory is
            // "/d/RefractionProjects/A.xtref". ".xtref" is added only when it is missing.
            this.canonRoot = (this.canonPath + "/RefractionProjects");
            this.projectDir = (this.canonRoot + "/" + this.projectName);
            if (!this.projectDir.endsWith(".xtref")) {
                this.projectDir += ".xtref";
            }
            this.versionsDir = (this.projectDir + "/Versions");
            this.versionDir = (this.versionsDir + "/" + this.versionName);




            this.project = new RefractionProject(true, this.projectName, this.canonPath);




            this.inputTable = MemoryTable.readCsv(this.versionDir+"/CSV/SHOT.csv");
            this.inputTable.setName("Shot");

            this.outputTable = MemoryTable.readCsv(this.versionDir+"/CSV/RECEIVER.csv");
            this.outputTable.setName("Receiver");

            System.out.println("Rank "+this.runner.rank+" Shot rows " + this.inputTable.rowCount() + " Receiver rows " + this.outputTable.rowCount());







            // The shot table must be broadcast before the receiver table, because that is the
            // order workers receive them.
            this.runner.broadcastTable(this.inputTable);
            this.runner.broadcastTable(this.outputTable);



        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The workers wait for what this step sends, so rank 0 ends with a failure, which
            // makes mpirun end the other ranks.
            System.exit(1);
        }
    }

    protected void buildModel()
    {
        try
        {
            tomoOutputDir = projectDir+"/TomoVNS";



            String vnsPath = this.runner.params.getString("vns", "");

            this.pickGrid = new VnsModel(vnsPath, this.tomoOutputDir, this.project, true);

            this.modelName = this.runner.params.getString("m_txt_output_model_name", "MPI");
            this.runner.reportStatus("MPI VNS: " + vnsPath + " --> " + this.modelName);
            this.runner.reportProgress(0.0, "Prepare tomo model");

            String modelDir = this.tomoOutputDir + "/" + this.modelName;
            String historyPathName = modelDir + "/History.txt";

            // The history file is set before broadcasting, so writeHistory after each iteration
            // writes into the model directory.
            this.pickGrid.getHistory().setFile(historyPathName);
            DataBuffer ptgBuf = new DataBuffer();
            this.pickGrid.writeTo(ptgBuf);
            this.runner.broadcastBuffer(ptgBuf);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void buildPicks() {
        try {
            this.runner.reportProgress(0.0, "Prepare trace tables");
            this.name = (this.projectDir + "/TraceTable");
            this.dataFormat = new RowStoreFile(this.name);
            this.seismicFile = this.dataFormat.getStore();

            // Rows per worker thread are 3 + rows / (threads per node * worker ranks). For
            // example, 1000 rows, 4 threads and 2 workers give 3 + 125 = 128, which makes 8
            // chunks. Chunk index row / 128 is 7 or less.
            long rowsPer = 3L + this.seismicFile.rowCount() / ((long)this.runner.threadsPerNode * (this.runner.size - 1));


            int shotIdCol = this.seismicFile.columnIndex("ShotID");
            int receiverCol = this.seismicFile.columnIndex("ReceiverID");
            int tracePickCol = this.seismicFile.columnIndex(this.pickVersion);
            int killCol = this.seismicFile.columnIndex("Killed");




            IdIndex shotIds = this.inputTable.idIndex();
            IdIndex recvIds = this.outputTable.idIndex();




            int shotEasting = this.inputTable.columnIndex("Easting");
            int shotNorthing = this.inputTable.columnIndex("Northing");
            int shotElevation = this.inputTable.columnIndex("Elevation");
            int shotKill = this.inputTable.columnIndex("Killed");
            int shotPointDepth = -9999;
            if (this.inputTable.hasColumn("PointDepth")) {
                shotPointDepth = this.inputTable.columnIndex("PointDepth");
            }
            int receiverEasting = this.outputTable.columnIndex("Easting");
            int receiverNorthing = this.outputTable.columnIndex("Northing");
            int receiverElevation = this.outputTable.columnIndex("Elevation");
            int receiverKill = this.outputTable.columnIndex("Killed");

            this.pickGrid.resetUpdate(false);

            // Picks with an offset under a quarter of the maximum offset are never decimated. With
            // a maximum of 4000, that means offsets under 1000.
            double decimateLimit = this.maxOffset / 4.0D;
            // A floor of 1 keeps the modulo below from dividing by zero.
            this.decimation = Math.max(this.decimation, 1);
            DataTable pickTable = new MemoryTable();
            int shotCol = pickTable.addColumn("ShotRow", ColumnType.Int);
            int recCol = pickTable.addColumn("RecRow", ColumnType.Int);
            int pickCol = pickTable.addColumn("Pick", ColumnType.Float);

            for (long row=0L; row < this.seismicFile.rowCount(); row = row + 1L) {
                int shotId = this.seismicFile.getInt(row, shotIdCol);
                int recId = this.seismicFile.getInt(row, receiverCol);
                int killTable = this.seismicFile.getInt(row, killCol);

                boolean found = shotIds.contains(shotId)
                        && recvIds.contains(recId);
                if (killTable == 0)
                {
                    if (found)
                    {
                        int shotRow = shotIds.indexOf(shotId);
                        int recRow = recvIds.indexOf(recId);

                        boolean toKeep = true;
                        boolean keepShot = !this.inputTable.getBoolean(shotRow, shotKill);
                        boolean keepRec = !this.outputTable.getBoolean(recRow, receiverKill);

                        float timeVal = this.seismicFile.getFloat(row, tracePickCol) + (float)this.pickShift;
                        // This also rejects NaN picks, because every comparison with NaN is false.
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
                            double sx = this.inputTable.getDouble(shotRow, shotEasting);
                            double sy = this.inputTable.getDouble(shotRow, shotNorthing);
                            double sz = this.inputTable.getDouble(shotRow, shotElevation);
                            double pointDepthS = 0.0D;
                            if (shotPointDepth >= 0) {
                                pointDepthS = this.inputTable.getDouble(shotRow, shotPointDepth);
                            }
                            double rx = this.outputTable.getDouble(recRow, receiverEasting);
                            double ry = this.outputTable.getDouble(recRow, receiverNorthing);
                            double rz = this.outputTable.getDouble(recRow, receiverElevation);

                            double dx = sx - rx;
                            double dy = sy - ry;
                            double off = Math.sqrt(dx * dx + dy * dy + 0.01D);
                            if (toKeep)
                            {
                                // Both bounds are exclusive. An offset equal to either limit is
                                // dropped.
                                if (!(off > this.minOffset) || !(off < this.maxOffset)) {
                                    toKeep = false;
                                }
                            }
                            if (toKeep)
                            {
                                boolean close = off < decimateLimit;
                                if ((this.decimatePick) && (!close))
                                {
                                    // Keeps store rows whose index is a multiple of the
                                    // decimation. With decimation 3, that is every third row, not
                                    // every third kept pick.
                                    toKeep = (row % (long)this.decimation == 0L);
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
                // Chunk boundaries count store rows, including rejected ones. Each chunk goes to
                // rank 1 + thread / threadsPerNode, so thread 5 with 4 threads per node goes to
                // rank 2. A chunk is also sent at the last row.
                if ((row % rowsPer == rowsPer - 1L) || (row == this.seismicFile.rowCount() - 1L))
                {
                    int thread = (int)(row / rowsPer);
                    int rank = 1 + thread / this.runner.threadsPerNode;
                    System.out.println("row " + row + " thread " + thread + " rank " + rank + " rowsPerThread " + rowsPer + " picktable " + pickTable.rowCount());
                    this.runner.sendTable(pickTable, rank, 100);
                    // The table is reused for the next chunk, so it must be sent before it is
                    // cleared.
                    pickTable.clear(true);
                }
            }
            // Every worker waits for one table per thread, so threads past the last chunk get the
            // emptied table.
            for (long thread = (this.seismicFile.rowCount() + rowsPer - 1L) / rowsPer; thread < (long)this.runner.threadsPerNode * (this.runner.size - 1); thread++)
                this.runner.sendTable(pickTable, 1 + (int)thread / this.runner.threadsPerNode, 100);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Ends the job, as in loadTables.
            System.exit(1);
        }
    }

    /**
     * Broadcasts and receives here mirror the worker's computePicks order. The steps are tables,
     * model, pick chunks, then per iteration the step number and model, then the final exit value.
     */
    @Override
    public void computePicks() {
        try {
            this.loadTables();
            this.buildModel();
            this.buildPicks();

            this.primaryStats = new BinStatistics(this.inputTable.rowCount());
            this.secondaryStats = new BinStatistics(this.outputTable.rowCount());
            this.stepSize = 1;
            while (this.stepSize <= this.numIter) {
                System.out.println("         ");
                System.out.println("         ");
                // Step 1 of 5 reports 0.0, and step 5 reports 0.8.
                double progress = (this.stepSize-1.0) / this.numIter;
                this.runner.reportProgress(progress, "Iteration " + this.stepSize + " of " + this.numIter);
                this.runner.broadcastLong(this.stepSize);

                DataBuffer ptgBuf = new DataBuffer();
                this.pickGrid.writeTo(ptgBuf);
                this.runner.broadcastBuffer(ptgBuf);
                this.primaryStats.reset();
                this.secondaryStats.reset();
                this.pickGrid.resetUpdate(false);
                this.pickGrid.initUpdate();



                double sumRes = 0.0D;
                double resCount = 0.0D;
                // Each rank is read in rank order, flag first and then totals. Fields are read in
                // the order the worker wrote them.
                for (int rank=1; rank<this.runner.size; rank=rank+1) {
                    long flag = this.runner.recvLong(rank, 100);
                    DataBuffer totalsBuf = this.runner.recvBuffer(rank, 1000);
                    sumRes += totalsBuf.getDouble();
                    resCount += totalsBuf.getDouble();
                    VnsModel ptg = new VnsModel(totalsBuf);
                    BinStatistics ps = new BinStatistics(totalsBuf);
                    BinStatistics pr = new BinStatistics(totalsBuf);
                    this.pickGrid.addUpdate(ptg);
                    this.primaryStats.mergeFrom(ps);
                    this.secondaryStats.mergeFrom(pr);
                }
                // The small constant keeps the average finite when no picks are counted.
                double cl = sumRes / (resCount + 1.0E-4D);
                System.out.println("Average error = " + cl + " ms");
                applyInversionParams();
                // Auto-update stays off while statics, save and history are written. It is turned
                // back on after the flush.
                this.pickGrid.autoUpdate = false;
                this.pickGrid.shotStatics = this.primaryStats.toBinTable(this.inputTable);
                this.pickGrid.receiverStatics = this.secondaryStats.toBinTable(this.outputTable);
                this.pickGrid.save(this.modelName, this.tomoOutputDir);
                writeHistory();



                this.pickGrid.flush();
                this.pickGrid.autoUpdate = true;

                this.stepSize++;
            }

            this.runner.reportProgress(1.0, "Finished");
            // Workers wait for this long before returning.
            this.runner.broadcastLong(1234L);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void writeHistory() {
        try
        {
            // Without a history, nothing is written and the iteration continues.
            if (this.pickGrid.getHistory() == null)
            {
                System.out.println("add_history (Model.getHistory() == null)");
                return;
            }
            this.pickGrid.getHistory().beginEntry("Begin batch update");
            this.pickGrid.getHistory().addLine("Ray path depth weighting  = " + Boolean.toString(this.depthWeighted));
            this.pickGrid.getHistory().addLine("Ray path depth-squared weighting = " + Boolean.toString(this.depthWeightedSq));
            this.pickGrid.getHistory().addLine("Using new smoothing/interpolation = " + Boolean.toString(this.useNewInterpolation));
            this.pickGrid.getHistory().addLine("Minimum offset = " + Double.toString(this.minOffset));
            this.pickGrid.getHistory().addLine("Maximum offset = " + Double.toString(this.maxOffset));
            this.pickGrid.getHistory().addLine("Offset corner = " + Double.toString(this.traceSpacing));
            this.pickGrid.getHistory().addLine("Num threads = " + Integer.toString(this.runner.threadsPerNode));
            this.pickGrid.getHistory().addLine("Horizontal smooth radius = " + Integer.toString(this.smoothRadiusH));
            this.pickGrid.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.pickGrid.getHistory().addLine("Vertical smooth radius = " + Integer.toString(this.smoothRadiusZ));
            this.pickGrid.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.pickGrid.getHistory().addLine("Horizontal weight at max radius = " + Double.toString(this.smoothDecay));

            this.pickGrid.getHistory().addLine("Forward propagation accuracy = " + Integer.toString(this.subSample));

            this.pickGrid.getHistory().addLine("Horizontal smooth radius = " + Integer.toString(this.smoothRadiusH));
            this.pickGrid.getHistory().addLine("Allow velocity inversions = " + Boolean.toString(this.allowInversions));
            this.pickGrid.getHistory().addLine("Weight at max radius = " + Double.toString(this.smoothDecay));

            this.pickGrid.getHistory().addLine("Pick version = " + this.pickVersion);

            this.pickGrid.getHistory().addLine("Apply constraint = " + Boolean.toString(this.applyBlend));
            if ((this.decimatePick) && (this.decimation > 1))
            {
                this.pickGrid.getHistory().addLine("Decimation = " + Integer.toString(this.decimation));
            }
            else
            {
                this.pickGrid.getHistory().addLine("Picks not decimated");
            }
            if (this.pickGrid.hasConstantVti()) {
                String vtiValue = "Constant VTI used  delta = " + Double.toString(this.pickGrid.getVtiDelta()) + " epsilon = " + Double.toString(this.pickGrid.getVtiEpsilon());
                this.pickGrid.getHistory().addLine(vtiValue);
            } else {
                this.pickGrid.getHistory().addLine("Constant VTI not used");
            }
            this.pickGrid.getHistory().write();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Blend schedule by step. Step 1 uses gradient 1.04, model 0.96, lateral limit 30. Steps 2 to
     * 5 use 1.015, 0.985 and 25. From step 6, the values are 1.005, 0.995 and 15, the blend ratio
     * is 0.05 and the horizontal radius comes from the settings.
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
            // In the first third of the iterations the vertical radius is at least 1. With 9
            // iterations, that covers steps 1 to 3.
            if (this.stepSize <= this.numIter / 3) {
                radius3D = Math.max(this.smoothRadiusZ, 1);
            }
            float lateralLimit = 30.0F;
            if (this.stepSize >= 2)
            {
                blendGradient = 1.015F;
                blendModel = 0.985F;
                radius2D = 6;
                lateralLimit = 25.0F;
            }
            if (this.stepSize >= 6)
            {
                blendRatio = 0.05F;
                blendGradient = 1.005F;
                blendModel = 0.995F;
                radius2D = this.smoothRadiusH;
                lateralLimit = 15.0F;
            }
            // Flattening is on unless velocity inversions are allowed.
            boolean flatten = true;
            if (this.allowInversions) {
                flatten = false;
            }
            this.pickGrid.applyUpdate(this.baseModel, radius2D, this.smoothDecay, radius3D, blendGradient, blendModel, blendRatio, this.numIter, this.stepSize, lateralLimit, flatten, this.useNewInterpolation);
            if (this.limitVel) {
                this.pickGrid.clampVelocity(this.minVel, this.maxVel);
            }
            if (this.stepSize <= 4) {
                // The scale runs after the clamp. For steps 1 to 4, velocities can end 1% past the
                // limits, so a maximum of 3000 becomes 3030.
                this.pickGrid.scaleVelocity(1.01F);
            }
            if (this.flagN) {
                this.pickGrid.applyUpholeVelocity("UpholeElevation", "UpholeVelocity");
            }
            if (this.flagO) {
                this.pickGrid.refine();
            }
            this.pickGrid.finishUpdate();
            // The shallow override runs after finishUpdate, so it overrides the applied update.
            if (this.forceShallow) {
                this.pickGrid.forceShallowVelocity((float)this.forceDepth, (float)this.forceVelocity);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
