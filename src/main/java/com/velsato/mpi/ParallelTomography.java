/*
 * Runs the worker-rank side of a distributed ray-tracing tomography. Rank 0 sends the shot and
 * receiver tables and a starting VnsModel. It then sends one pick table per local thread, and each
 * ShotProfile stages that table into its own RowStore. For each iteration the worker receives the
 * step number and the current model, starts one WorkerThread per profile, and polls until all of
 * them end. The threads share the model, the coordinate ValueArrays and two BinStatistics objects,
 * while each profile keeps its own residual sums. After each iteration the worker sends rank 0 a
 * marker long and a buffer of residual totals, the model and both statistics, then waits for a
 * closing long after the last step.
 */
package com.velsato.mpi;

import com.PecosCore.Data.ColumnType;
import com.PecosCore.Data.DataBuffer;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.Dataset;
import com.PecosCore.Data.MemoryTable;
import com.PecosCore.Data.storage.file.RowStore;
import com.PecosCore.log.ErrorLog;
import com.PecosLibrary.refraction.tomo.vns.RayProfile;
import com.PecosLibrary.refraction.tomo.vns.VnsModel;

import java.util.ArrayList;
import java.util.Arrays;

public class ParallelTomography extends BasePickerConfig {
    /**
     * Holds one thread's picks and the per-iteration state that traceRays reads; computePicks sets
     * the step, model, coordinate arrays and statistics fields from outside before each run.
     */
    protected class ShotProfile {

        /**
         * Staging table whose rows are appended to traceStore in batches, so it never holds more
         * than 50,001 rows at a time.
         */
        public DataTable picks = new MemoryTable();
        public int bigCol;
        public int smallCol;
        public int pickCol;
        public int hybridCol;
        public int predictCol;
        public int shotCol;
        public int receiverCol;

        /**
         * Splits time into a quotient and remainder of 1,000,000 so it fits two int columns; for
         * example 3,000,000,123 is stored as Big 3000 and Small 123. The Hybrid and Predict
         * columns are left for traceRays to fill. Exceptions are logged and the pick is dropped.
         */
        public void addPick(float pick, int shot, int receiver, long time) {
            try {
                long big = time / 1000000L;
                long small = time - big * 1000000L;
                int row = this.picks.addRow();
                this.picks.setInt(row, this.bigCol, (int) big);
                this.picks.setInt(row, this.smallCol, (int) small);
                this.picks.setInt(row, this.shotCol, shot);
                this.picks.setInt(row, this.receiverCol, receiver);
                this.picks.setFloat(row, this.pickCol, pick);
                // Rows pass to traceStore once the count exceeds 50,000; flush must still be
                // called afterwards to write the rest.
                if (this.picks.rowCount() > 50000) {
                    this.traceStore.append(this.picks);
                    this.picks.clear(false);
                }
            } catch (Exception ex) {
                ErrorLog.report(ex);
            }
        }

        /**
         * Must run after the last addPick and before traceRays, which reads only what has reached
         * traceStore. Exceptions are logged, not rethrown.
         */
        public void flush() {
            try {
                if (this.picks.rowCount() <= 0) {
                    // skip
                } else {
                    this.traceStore.append(this.picks);
                    this.picks.clear(true);
                }
                this.traceStore.close(null);
            } catch (Exception ex) {
                ErrorLog.report(ex);
            }
        }
        public Dataset dataset;

        /**
         * The seven columns are added before traceStore is built over picks, so the store's layout
         * follows this order. subSample is clamped to 2..5, so 1 becomes 2 and 7 becomes 5.
         * Exceptions are only printed, so later fields such as model may stay unset.
         */
        public ShotProfile(Dataset dataset, int threadIndex, VnsModel model, int subSample) {
            try
            {
                this.dataset = dataset;
                projectName = dataset.getName();
                this.bigCol = this.picks.addColumn("Big", ColumnType.Int);
                this.smallCol = this.picks.addColumn("Small", ColumnType.Int);
                this.pickCol = this.picks.addColumn("Pick", ColumnType.Float);
                this.hybridCol = this.picks.addColumn("Hybrid", ColumnType.Int);
                this.predictCol = this.picks.addColumn("Predict", ColumnType.Int);
                this.shotCol = this.picks.addColumn("Shot", ColumnType.Int);
                this.receiverCol = this.picks.addColumn("Receiver", ColumnType.Int);
                this.traceStore = new RowStore(this.projectName, "Trace", this.picks, 1);

                this.threadIndex = threadIndex;
                this.model = model;
                this.rayProfile = model.createProfile(Math.min(Math.max(subSample, 2), 5));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        public VnsModel model;
        public RayProfile rayProfile;
        public long rowCount = 0L;
        public String projectName;
        public int iteration = 0;
        public int step;
        public int totalSteps;
        public int threadIndex;
        /**
         * Coordinate arrays shared by every profile and indexed by the shot or receiver row
         * numbers stored in the Shot and Receiver columns.
         */
        public ValueArray shotX;
        public ValueArray shotY;
        public ValueArray shotZ;
        public ValueArray shotDepth;
        public ValueArray recX;
        public ValueArray recY;
        public ValueArray recZ;
        public ValueArray recDepth;
        /**
         * The same two statistics objects are passed to every profile, so all threads accumulate
         * into them.
         */
        public BinStatistics shotStats;
        public BinStatistics recStats;
        public RowStore traceStore;
        /**
         * These three are reset at the start of traceRays. computePicks sums sumAbsResidual and
         * residualCount across profiles after the threads finish.
         */
        public double sumAbsResidual;
        public double meanResidual;
        public double residualCount;

        /**
         * Reads every row of traceStore and writes a predicted time into it. Near pairs use the
         * model's fixed near prediction; other pairs are ray-traced, and their residual can be
         * back-projected and is added to the shared statistics. An exception is logged and ends
         * the loop early, leaving later rows unprocessed.
         */
        public void traceRays() {
            try {
                // smallerK stays 1 through step 5 and becomes 0 from step 6; for example step 4
                // gives 1 and step 7 gives 0.
                int smallerK = 1;
                if (this.step >= 4) {
                    smallerK = 1;
                }
                if (this.step >= 6) {
                    smallerK = 0;
                }
                // horizontalWeight is 0.5 for steps 1 to 3 and 0.4 from step 4 on.
                float horizontalWeight = 0.5F;
                if (this.step >= 4) {
                    horizontalWeight = 0.4F;
                }
                this.meanResidual = 0.0D;
                this.sumAbsResidual = 0.0D;
                // Starting at 1e-10 keeps the mean's divisor nonzero even before any row is
                // counted.
                this.residualCount = 1.0E-10D;
                long countPicksAdded = 0L;
                long countPicksTraced = 0L;
                // The near cutoff is three model cells; a cell size of 10 gives 30.
                double nearCutoff = 3.0D * this.model.getCellSize();
                int verboseCount = 0;
                for (long row = 0L; row < this.traceStore.rowCount(); row += 1L) {
                    // Unlike the residual sums, this counter is never reset, so it totals rows
                    // across all iterations.
                    this.rowCount += 1L;
                    boolean verbose = false;
                    if (this.iteration == 1) {
                        if (this.threadIndex == 0) {
                            if ((row > 10000L) && (row % 1000L == 0L)) {
                                if (verboseCount < 5) {
                                    verbose = false;
                                    verboseCount++;
                                }
                            }
                        }
                    }
                    // The stored row numbers index the shared arrays, so each must be below its
                    // table's row count or get throws.
                    int shotRow = this.traceStore.getInt(row, this.shotCol);
                    int receiverRow = this.traceStore.getInt(row, this.receiverCol);
                    float pickTime = this.traceStore.getFloat(row, this.pickCol);
                    double shotX = this.shotX.get(shotRow);
                    double shotY = this.shotY.get(shotRow);
                    double shotZ = this.shotZ.get(shotRow);
                    double pointDepthS = this.shotDepth.get(shotRow);

                    double recX = this.recX.get(receiverRow);
                    double recY = this.recY.get(receiverRow);
                    double recZ = this.recZ.get(receiverRow);
                    double pointDepthR = this.recDepth.get(receiverRow);
                    // Negative point depths are treated as 0, so the elevations set below are
                    // never raised above the surface elevation.
                    if (pointDepthS < 0.0D) {
                        pointDepthS = 0.0D;
                    }
                    if (pointDepthR < 0.0D) {
                        pointDepthR = 0.0D;
                    }
                    double dxM = shotX - recX;
                    double dyM = shotY - recY;
                    // Adding 0.01 under the root keeps offset at least 0.1; for example dx 3 and
                    // dy 4 give sqrt(25.01), about 5.001.
                    double off = Math.sqrt(dxM * dxM + dyM * dyM + 0.01D);
                    // Weight is 100·s/(s+off), floored at 0.01; spacing 25 and offset 75 give 25,
                    // and offsets near zero give close to 100. Only the plain backProject path
                    // uses it.
                    double offsetWeight = Math.max(100.0D * ParallelTomography.this.traceSpacing / (ParallelTomography.this.traceSpacing + off), 0.01D);

                    double pred = 0.0D;

                    // Near pairs skip ray tracing, back-projection and the shot and receiver
                    // statistics, but they still enter the residual sums below.
                    if (off < nearCutoff) {
                        pred = this.model.nearPrediction;
                        this.traceStore.setInt(row, this.predictCol, (int) pred);
                    } else {
                        // The ray is traced first, then the shot and receiver elevations (surface
                        // minus depth) and the pick are set. predictedTime is read only after all
                        // three calls.
                        this.model.traceProfile(this.rayProfile, shotX, shotY, recX, recY, false);
                        this.rayProfile.setShotElevation((float) (shotZ - pointDepthS));
                        this.rayProfile.setReceiver((float) (recZ - pointDepthR), pickTime);
                        if (verbose) {
                            System.out.println("-------------------------- Profile.MaxValidX " + this.rayProfile.maxValidX);
                            System.out.println("-------------------------- Profile.MaxReceiverIndex " + this.rayProfile.maxReceiverIndex);
                            System.out.println("-------------------------- shotRow " + shotRow);
                            System.out.println("-------------------------- recRow " + receiverRow);
                            System.out.println("-------------------------- pick " + pickTime);
                            System.out.println("-------------------------- sx " + shotX);
                            System.out.println("-------------------------- sy " + shotY);
                            System.out.println("-------------------------- sz " + shotZ);
                            System.out.println("-------------------------- rx " + recX);
                            System.out.println("-------------------------- ry " + recY);
                            System.out.println("-------------------------- rz " + recZ);
                            System.out.println("-------------------------- off " + off);
                            System.out.println("-------------------------- offsetWeight " + offsetWeight);
                        }
                        pred = this.rayProfile.predictedTime;
                        // The predicted time is truncated to int when stored, so 123.9 becomes
                        // 123.
                        this.traceStore.setInt(row, this.predictCol, (int) pred);
                        // Back-projection runs only while step < totalSteps, so the last iteration
                        // only measures residuals. It also needs a maxReceiverIndex of at least 3.
                        if ((this.step < this.totalSteps)
                                && (this.rayProfile.maxReceiverIndex >= 3)) {
                            // Either depth-weighting flag selects the depth-weighted
                            // back-projection, which ignores offsetWeight and verbose.
                            if ((ParallelTomography.this.depthWeighted) || (ParallelTomography.this.depthWeightedSq)) {
                                this.model.backProjectDepthWeighted(this.rayProfile, pickTime, ParallelTomography.this.depthWeighted, ParallelTomography.this.depthWeightedSq, smallerK, horizontalWeight);
                                countPicksAdded += 1L;
                            } else {
                                this.model.backProject(this.rayProfile, pickTime, (float) offsetWeight, smallerK, horizontalWeight, verbose);
                                countPicksTraced += 1L;
                            }
                        }
                        // The residual is signed, predicted minus picked, so a positive value
                        // means the prediction is later than the pick.
                        this.shotStats.accumulate(shotRow, pred - pickTime);
                        this.recStats.accumulate(receiverRow, pred - pickTime);
                    }
                    if (ParallelTomography.this.hybridCompute) {
                        // Example: shift 0, offset 1500 and hybridVel 3000 give 500, and a
                        // residual of 2 makes 502, stored as int. Near pairs use the near
                        // prediction in the residual term.
                        double hybridPred = ParallelTomography.this.hybridTimeShift + 1000.0D * off / ParallelTomography.this.hybridVel + (pred - pickTime);
                        this.traceStore.setInt(row, this.hybridCol, (int) hybridPred);
                    }
                    this.sumAbsResidual += Math.abs(pred - pickTime);
                    this.residualCount += 1.0D;
                    this.meanResidual = (this.sumAbsResidual / this.residualCount);
                }
            } catch (Exception ex) {
                ErrorLog.report(ex);
            }
        }
    }

    /**
     * Runs one profile's traceRays on its own thread. A new instance is made every iteration,
     * since a Java thread cannot be started twice.
     */
    protected class WorkerThread extends Thread {

        protected ParallelTomography.ShotProfile profile;

        public WorkerThread(ParallelTomography.ShotProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            try {
                this.profile.traceRays();
            } catch (Exception ex) {
                ErrorLog.report(ex);
            }
        }
    }

    /**
     * Copies its input at construction, so later writes to the source array do not show here.
     */
    public class ValueArray {

        public final double[] values;

        public ValueArray(double[] input) {
            this.values = Arrays.copyOf(input, input.length);
        }

        /**
         * An out-of-range row throws ArrayIndexOutOfBoundsException.
         */
        public double get(int row) {
            return this.values[row];
        }
    }

    public ParallelTomography(MpiRunner runner) {
        super(runner);
    }

    /**
     * Fills every slot with defaultValue first, so a missing column yields an all-default array;
     * for example, no PointDepth column gives all zeros. On an exception it logs and returns null.
     */
    protected ValueArray loadArray(DataTable table, String column, double defaultValue) {
        try {
            int size = table.rowCount();
            double[] output = new double[size];
            Arrays.fill(output, defaultValue);
            if (table.hasColumn(column)) {
                int colIndex = table.columnIndex(column);
                for (int i = 0; i < size; i++) {
                    output[i] = table.getDouble(i, colIndex);
                }
            }
            return new ValueArray(output);
        } catch (Exception ex) {
            ErrorLog.report(ex);
        }
        return null;
    }

    /**
     * The receive order must match what rank 0 sends: the shot table, the receiver table, the
     * model buffer, one pick table per thread on tag 100, then a step long and a model buffer for
     * each iteration.
     */
    @Override
    public void computePicks() {
        try {
            this.shotTable = this.runner.receiveTable();
            this.receiverTable = this.runner.receiveTable();
            System.out.println("Rank "+this.runner.rank+" Shot rows " + this.shotTable.rowCount() + " Receiver rows " + this.receiverTable.rowCount());

            this.model = new VnsModel(this.runner.receiveBuffer());

            this.runner.logRank("Model received");

            ValueArray shotX = loadArray(this.shotTable, "Easting", 0.0D);
            ValueArray shotY = loadArray(this.shotTable, "Northing", 0.0D);
            ValueArray shotZ = loadArray(this.shotTable, "Elevation", 0.0D);
            ValueArray shotDepth = loadArray(this.shotTable, "PointDepth", 0.0D);

            ValueArray recX = loadArray(this.receiverTable, "Easting", 0.0D);
            ValueArray recY = loadArray(this.receiverTable, "Northing", 0.0D);
            ValueArray recZ = loadArray(this.receiverTable, "Elevation", 0.0D);
            ValueArray recDepth = loadArray(this.receiverTable, "PointDepth", 0.0D);

            this.shotStats = new BinStatistics(this.shotTable.rowCount());
            this.receiverStats = new BinStatistics(this.receiverTable.rowCount());

            ArrayList<ShotProfile> profiles = new ArrayList<ShotProfile>();
            for (int threadIndex = 0; threadIndex < this.runner.threadsPerNode; threadIndex++) {
                // Each thread gets its own Dataset and RowStore. iteration is set to this worker's
                // rank number.
                ShotProfile profile = new ShotProfile(new Dataset("flatirons_vns"), threadIndex, this.model, subSample);
                profiles.add(profile);
                profile.iteration = this.runner.rank;
                profile.shotX = shotX;
                profile.shotY = shotY;
                profile.shotZ = shotZ;
                profile.shotDepth = shotDepth;
                profile.recX = recX;
                profile.recY = recY;
                profile.recZ = recZ;
                profile.recDepth = recDepth;
                profile.shotStats = this.shotStats;
                profile.recStats = this.receiverStats;

                // One table per thread arrives from rank 0 on tag 100, in thread order. Its
                // columns are looked up through addColumn with the names and order rank 0 uses
                // when building it.
                DataTable pickTable = this.runner.recvTable(0, 100);
                int shotCol = pickTable.addColumn("ShotRow", ColumnType.Int);
                int recCol = pickTable.addColumn("RecRow", ColumnType.Int);
                int pickCol = pickTable.addColumn("Pick", ColumnType.Float);
                for (int row = 0; row < pickTable.rowCount(); row++) {
                    float pickTime = pickTable.getFloat(row, pickCol);
                    // Passing time 0 makes Big and Small zero for every pick.
                    profile.addPick(pickTime, pickTable.getInt(row, shotCol), pickTable.getInt(row, recCol), 0);
                }
                // Writes the remaining staged picks before any iteration reads the store.
                profile.flush();
                System.out.println("Child Rank " + this.runner.rank + " Thread " + threadIndex + " picks " + pickTable.rowCount());
            }
            for (this.step = 1; this.step <= this.numIter; this.step++) {
                long iteration = this.runner.receiveLong();
                // A step number that differs from the local count throws, and the outer catch
                // prints it and ends this method.
                if (iteration != this.step)
                    throw new Exception("Incorrect iteration from controlled");
                // The model is rebuilt from rank 0's buffer each step and given to every profile
                // below. initWorker, resetUpdate and initUpdate all run before any thread starts.
                this.model = new VnsModel(this.runner.receiveBuffer());
                this.model.initWorker();
                this.model.resetUpdate(false);
                this.model.initUpdate();

                // updatePercent is 100 − 10·step with a floor of 10: step 1 gives 90, step 5 gives
                // 50, and step 9 or later gives 10.
                this.model.updatePercent = (100.0F - 10.0F * this.step);
                this.model.updatePercent = Math.max(this.model.updatePercent, 10.0F);
                this.shotStats.reset();
                this.receiverStats.reset();

                // The sub-sample is 2, except 3 on the step equal to 2·numIter/3 (integer
                // division) when subSample < 3; with numIter 9 that is step 6. It replaces the
                // constructor's ray profile on every iteration.
                int realSubSample = 2;
                if ((this.step == 2 * this.numIter / 3) && (subSample < 3)) {
                    realSubSample = 3;
                }
                ArrayList<ParallelTomography.WorkerThread> threads = new ArrayList<ParallelTomography.WorkerThread>();
                for (ParallelTomography.ShotProfile profile : profiles) {
                    profile.totalSteps = this.numIter;
                    profile.step = this.step;
                    profile.model = model;
                    profile.rayProfile = profile.model.createProfile(realSubSample);
                    threads.add(new ParallelTomography.WorkerThread(profile));
                }
                for (ParallelTomography.WorkerThread thread: threads) {
                    thread.start();
                }
                for (ParallelTomography.WorkerThread thread: threads) {
                    if (!thread.isAlive()) {
                        System.out.println("THREAD NOT ALIVE!?!?!?");
                    }
                }
                boolean stillAlive = true;
                long lastTime = System.currentTimeMillis();
                // Polls every 100 ms until no worker thread is alive, so the totals below are read
                // only after all traceRays calls have returned.
                while (stillAlive) {
                    stillAlive = false;
                    for (ParallelTomography.WorkerThread thread : threads) {
                        stillAlive = stillAlive || thread.isAlive();
                    }
                    if (stillAlive) {
                        Thread.sleep(100L);
                    }
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastTime > 1000L) {
                        lastTime = nowTime;
                    }
                }
                // Rank 0 reads a long on tag 100 and then this buffer on tag 1000, taking two
                // doubles, the model, then the shot and receiver statistics in this order.
                this.runner.sendLong(1000L, 0, 100);
                double totalResidual = 0.0D;
                double residualCount = 0.0D;
                // Each profile's residualCount carries its 1e-10 starting value into the total.
                for (ParallelTomography.ShotProfile profile : profiles) {
                    totalResidual += profile.sumAbsResidual;
                    residualCount += profile.residualCount;
                }
                DataBuffer totalsBuf = new DataBuffer();
                totalsBuf.putDouble(totalResidual);
                totalsBuf.putDouble(residualCount);
                this.model.writeTo(totalsBuf);
                this.shotStats.writeTo(totalsBuf);
                this.receiverStats.writeTo(totalsBuf);
                this.runner.sendBuffer(totalsBuf, 0, 1000);
            }
            // Blocks until rank 0's closing broadcast after its last iteration.
            this.runner.receiveLong();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
