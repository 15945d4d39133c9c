// Stand-in for the maker's VNS tomography (com.PecosLibrary): one straight ray through a VnsModel,
// sampled every cellSize / subSample.
package com.PecosLibrary.refraction.tomo.vns;

public class RayProfile {

    /** The travel time from shot to receiver, in ms. */
    public double predictedTime;
    /** The receiver's sample index: the number of samples on the ray. */
    public int maxReceiverIndex;
    /** The number of samples inside the grid. */
    public int maxValidX;

    private final VnsModel model;
    private final double step;
    private double shotX, shotY, receiverX, receiverY, shotZ;

    int samples;
    double sampleLength;
    int[] cells = new int[0];
    double[] depths = new double[0];

    RayProfile(VnsModel model, double step) {
        this.model = model;
        this.step = step;
    }

    void lay(double shotX, double shotY, double receiverX, double receiverY) {
        this.shotX = shotX;
        this.shotY = shotY;
        this.receiverX = receiverX;
        this.receiverY = receiverY;
    }

    public void setShotElevation(float z) {
        shotZ = z;
    }

    /**
     * Traces the straight ray from the shot to the receiver at elevation z. A sample outside the
     * grid takes the nearest cell. pick is not used by this stand-in.
     */
    public void setReceiver(float z, float pick) {
        double dx = receiverX - shotX, dy = receiverY - shotY, dz = z - shotZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        samples = Math.max(1, (int) Math.ceil(length / step));
        sampleLength = length / samples;
        cells = new int[samples];
        depths = new double[samples];
        maxValidX = 0;
        double seconds = 0.0;
        for (int s = 0; s < samples; s++) {
            double t = (s + 0.5) / samples;
            depths[s] = model.top - (shotZ + t * dz);
            int i = (int) Math.floor((shotX + t * dx - model.originX) / model.cellSize);
            int j = (int) Math.floor((shotY + t * dy - model.originY) / model.cellSize);
            int k = (int) Math.floor(depths[s] / model.cellSize);
            if (i >= 0 && i < model.nx && j >= 0 && j < model.ny && k >= 0 && k < model.nz)
                maxValidX++;
            cells[s] = model.index(within(i, model.nx), within(j, model.ny), within(k, model.nz));
            seconds += sampleLength * model.slowness[cells[s]];
        }
        predictedTime = 1000.0 * seconds;
        maxReceiverIndex = samples;
    }

    private static int within(int index, int count) {
        return Math.min(Math.max(index, 0), count - 1);
    }
}
