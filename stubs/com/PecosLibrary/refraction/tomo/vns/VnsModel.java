// Stand-in for the maker's VNS tomography (com.PecosLibrary): a plain model, not the maker's
// engine. A grid of cubic cells (nx x ny x nz below a flat top) with a velocity each; rays are
// straight, and the update is the weighted mean slowness correction of each cell, smoothed and
// bounded. Model.txt: line 1 "nx ny nz originX originY topElevation cellSize", line 2 "vtiDelta
// vtiEpsilon nearPrediction", then the velocities layer by layer from the top, x fastest.
package com.PecosLibrary.refraction.tomo.vns;

import com.PecosCore.Data.DataBuffer;
import com.PecosCore.d.f;
import com.PecosLibrary.e.f.b.e.b;
import com.PecosLibrary.refraction.RefractionProject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.IntToDoubleFunction;

public class VnsModel {

    /** The share of each back-projected correction that is kept, in percent. */
    public float updatePercent = 100.0F;
    /** While true, every velocity change rebuilds the slowness grid that tracing reads. */
    public boolean autoUpdate = false;
    /** The time given to pairs too close to trace, in ms. */
    public double nearPrediction;
    public f<b> shotStatics;
    public f<b> receiverStatics;

    int nx, ny, nz;
    double originX, originY, top, cellSize;
    private double vtiDelta, vtiEpsilon;
    private double[] velocity;
    /** What tracing reads: built by initWorker() and flush(), from the velocities. */
    double[] slowness;
    private double[] updateSum, updateWeight;
    private ModelHistory history;

    /** Reads dir/name/Model.txt; project is not used by this stand-in. */
    public VnsModel(String name, String dir, RefractionProject project, boolean withHistory) throws IOException {
        try (Scanner in = new Scanner(Path.of(dir, name, "Model.txt")).useLocale(Locale.ROOT)) {
            nx = in.nextInt();
            ny = in.nextInt();
            nz = in.nextInt();
            originX = in.nextDouble();
            originY = in.nextDouble();
            top = in.nextDouble();
            cellSize = in.nextDouble();
            vtiDelta = in.nextDouble();
            vtiEpsilon = in.nextDouble();
            nearPrediction = in.nextDouble();
            velocity = new double[nx * ny * nz];
            for (int c = 0; c < velocity.length; c++)
                velocity[c] = in.nextDouble();
        }
        if (withHistory)
            history = new ModelHistory();
    }

    /** Reads a model that writeTo wrote; it has no history. */
    public VnsModel(DataBuffer buffer) {
        nx = buffer.e();
        ny = buffer.e();
        nz = buffer.e();
        originX = buffer.getDouble();
        originY = buffer.getDouble();
        top = buffer.getDouble();
        cellSize = buffer.getDouble();
        vtiDelta = buffer.getDouble();
        vtiEpsilon = buffer.getDouble();
        nearPrediction = buffer.getDouble();
        updatePercent = (float) buffer.getDouble();
        velocity = buffer.s();
        if (buffer.e() == 1) {
            updateSum = buffer.s();
            updateWeight = buffer.s();
        }
    }

    public void writeTo(DataBuffer buffer) {
        buffer.i(nx);
        buffer.i(ny);
        buffer.i(nz);
        for (double value : new double[] {originX, originY, top, cellSize, vtiDelta, vtiEpsilon, nearPrediction, updatePercent})
            buffer.putDouble(value);
        buffer.c(velocity);
        buffer.i(updateSum == null ? 0 : 1);
        if (updateSum != null) {
            buffer.c(updateSum);
            buffer.c(updateWeight);
        }
    }

    /** Writes dir/name/Model.txt, and ShotStatics.bin and ReceiverStatics.bin from the statics. */
    public void save(String name, String dir) throws IOException {
        Path folder = Files.createDirectories(Path.of(dir, name));
        StringBuilder text = new StringBuilder();
        text.append(nx + " " + ny + " " + nz + " " + originX + " " + originY + " " + top + " " + cellSize + "\n");
        text.append(vtiDelta + " " + vtiEpsilon + " " + nearPrediction + "\n");
        for (int c = 0; c < velocity.length; c++)
            text.append((float) velocity[c]).append(c % nx == nx - 1 ? "\n" : " ");
        Files.writeString(folder.resolve("Model.txt"), text);
        writeStatics(folder.resolve("ShotStatics.bin"), shotStatics);
        writeStatics(folder.resolve("ReceiverStatics.bin"), receiverStatics);
    }

    /** Header 244, version 1000 and the count, then one record per bin. */
    private static void writeStatics(Path path, f<b> statics) throws IOException {
        if (statics == null)
            return;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
            file.setLength(0);
            file.writeInt(244);
            file.writeInt(1000);
            file.writeInt(statics.b());
            for (b bin : statics.a())
                bin.a(file, 1000);
        }
    }

    public ModelHistory getHistory() {
        return history;
    }

    public double getCellSize() {
        return cellSize;
    }

    public boolean hasConstantVti() {
        return vtiDelta != 0.0 || vtiEpsilon != 0.0;
    }

    public double getVtiDelta() {
        return vtiDelta;
    }

    public double getVtiEpsilon() {
        return vtiEpsilon;
    }

    int index(int i, int j, int k) {
        return (k * ny + j) * nx + i;
    }

    public RayProfile createProfile(int subSample) {
        return new RayProfile(this, cellSize / subSample);
    }

    /** Lays the profile on the straight line between the two map points. */
    public void traceProfile(RayProfile profile, double sx, double sy, double rx, double ry, boolean verbose) {
        profile.lay(sx, sy, rx, ry);
        if (verbose)
            System.out.println("profile (" + sx + ", " + sy + ") -> (" + rx + ", " + ry + ")");
    }

    /** Builds the slowness grid that tracing reads. */
    public void initWorker() {
        flush();
    }

    /** Rebuilds the slowness grid from the velocities. */
    public void flush() {
        double[] rebuilt = new double[velocity.length];
        for (int c = 0; c < rebuilt.length; c++)
            rebuilt[c] = 1.0 / velocity[c];
        slowness = rebuilt;
    }

    private void changed() {
        if (autoUpdate)
            flush();
    }

    /** Adds the ray's residual to the cells it crosses, weighted by weight and length. */
    public void backProject(RayProfile profile, float pick, float weight, int smallerK, float horizontalWeight, boolean verbose) {
        if (verbose)
            System.out.println("back project pick " + pick + " predicted " + profile.predictedTime + " weight " + weight);
        spread(profile, pick, sample -> weight, smallerK, horizontalWeight);
    }

    /** As backProject, weighted by each sample's depth below the top, or its square. */
    public void backProjectDepthWeighted(RayProfile profile, float pick, boolean depth, boolean depthSquared, int smallerK, float horizontalWeight) {
        spread(profile, pick, sample -> {
            double below = Math.max(profile.depths[sample], 0.0);
            return depthSquared ? below * below : below;
        }, smallerK, horizontalWeight);
    }

    /**
     * The residual (pick - predicted) as a slowness correction over the ray's length, times
     * updatePercent / 100. Cells within smallerK across get horizontalWeight of it.
     */
    private synchronized void spread(RayProfile profile, float pick, IntToDoubleFunction weight, int smallerK, float horizontalWeight) {
        double correction = (pick - profile.predictedTime) / 1000.0 / (profile.samples * profile.sampleLength) * updatePercent / 100.0;
        for (int s = 0; s < profile.samples; s++) {
            int cell = profile.cells[s];
            int i = cell % nx, j = cell / nx % ny, k = cell / (nx * ny);
            double sampleWeight = weight.applyAsDouble(s) * profile.sampleLength;
            for (int nj = Math.max(j - smallerK, 0); nj <= Math.min(j + smallerK, ny - 1); nj++) {
                for (int ni = Math.max(i - smallerK, 0); ni <= Math.min(i + smallerK, nx - 1); ni++) {
                    double share = ni == i && nj == j ? sampleWeight : sampleWeight * horizontalWeight;
                    updateSum[index(ni, nj, k)] += share * correction;
                    updateWeight[index(ni, nj, k)] += share;
                }
            }
        }
    }

    /** Allocates the update sums and weights when absent. */
    public void initUpdate() {
        if (updateSum == null) {
            updateSum = new double[velocity.length];
            updateWeight = new double[velocity.length];
        }
    }

    /** Zeroes the update sums and weights; release drops them. */
    public void resetUpdate(boolean release) {
        if (release) {
            finishUpdate();
        } else if (updateSum != null) {
            Arrays.fill(updateSum, 0.0);
            Arrays.fill(updateWeight, 0.0);
        }
    }

    public void addUpdate(VnsModel other) {
        if (other.updateSum == null)
            return;
        initUpdate();
        for (int c = 0; c < updateSum.length; c++) {
            updateSum[c] += other.updateSum[c];
            updateWeight[c] += other.updateWeight[c];
        }
    }

    /** Drops the update once it is applied. */
    public void finishUpdate() {
        updateSum = null;
        updateWeight = null;
    }

    /**
     * Applies the mean correction of each hit cell, smoothed over +-radius2D cells across and
     * +-radius3D down with weights falling to smoothDecay at the radius. Each change is kept within
     * blendModel..blendGradient times the velocity, blended toward base by blendRatio when a base
     * is given, kept within lateralLimit percent of its layer's mean, and, when flatten, no cell is
     * slower than the one above it. numIter, step and useNewInterpolation are not used by this
     * stand-in.
     */
    public void applyUpdate(VnsModel base, int radius2D, double smoothDecay, int radius3D, float blendGradient, float blendModel, float blendRatio, int numIter, int step, float lateralLimit, boolean flatten, boolean useNewInterpolation) {
        double[] next = velocity.clone();
        double[] correction = new double[velocity.length];
        for (int c = 0; c < correction.length; c++)
            correction[c] = updateWeight[c] > 0.0 ? updateSum[c] / updateWeight[c] : Double.NaN;
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    double sum = 0.0, weights = 0.0;
                    for (int nk = Math.max(k - radius3D, 0); nk <= Math.min(k + radius3D, nz - 1); nk++)
                        for (int nj = Math.max(j - radius2D, 0); nj <= Math.min(j + radius2D, ny - 1); nj++)
                            for (int ni = Math.max(i - radius2D, 0); ni <= Math.min(i + radius2D, nx - 1); ni++) {
                                int n = index(ni, nj, nk);
                                if (Double.isNaN(correction[n]))
                                    continue;
                                double w = falloff(Math.max(Math.abs(ni - i), Math.abs(nj - j)), radius2D, smoothDecay) * falloff(Math.abs(nk - k), radius3D, smoothDecay);
                                sum += w * correction[n];
                                weights += w;
                            }
                    if (weights <= 0.0)
                        continue;
                    int c = index(i, j, k);
                    double slow = 1.0 / velocity[c] + sum / weights;
                    double changed = slow > 0.0 ? 1.0 / slow : Double.POSITIVE_INFINITY;
                    next[c] = Math.min(Math.max(changed, velocity[c] * blendModel), velocity[c] * blendGradient);
                    if (base != null)
                        next[c] += blendRatio * (base.velocity[c] - next[c]);
                }
            }
        }
        for (int k = 0; k < nz; k++) {
            int first = index(0, 0, k), end = first + nx * ny;
            double mean = Arrays.stream(next, first, end).average().orElse(0.0);
            for (int c = first; c < end; c++) {
                next[c] = Math.min(Math.max(next[c], mean * (1.0 - lateralLimit / 100.0)), mean * (1.0 + lateralLimit / 100.0));
                if (flatten && k > 0)
                    next[c] = Math.max(next[c], next[c - nx * ny]);
            }
        }
        velocity = next;
        changed();
    }

    private static double falloff(int distance, int radius, double decay) {
        return radius == 0 ? 1.0 : 1.0 - (1.0 - decay) * distance / radius;
    }

    public void clampVelocity(double min, double max) {
        for (int c = 0; c < velocity.length; c++)
            velocity[c] = Math.min(Math.max(velocity[c], min), max);
        changed();
    }

    public void scaleVelocity(float factor) {
        for (int c = 0; c < velocity.length; c++)
            velocity[c] *= factor;
        changed();
    }

    /** Sets the velocity of every cell whose centre lies less than depth below the top. */
    public void forceShallowVelocity(float depth, float velocity) {
        for (int k = 0; k < nz && (k + 0.5) * cellSize < depth; k++)
            Arrays.fill(this.velocity, index(0, 0, k), index(0, 0, k + 1), velocity);
        changed();
    }

    public void applyUpholeVelocity(String elevationColumn, String velocityColumn) {
        throw new UnsupportedOperationException("this VNS model stand-in has no uphole velocities");
    }

    public void refine() {
        throw new UnsupportedOperationException("this VNS model stand-in cannot refine its grid");
    }
}
