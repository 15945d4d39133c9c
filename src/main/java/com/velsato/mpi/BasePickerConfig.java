/*
 * Reads the shared settings of a pick computation from the runner's parameter table into public
 * fields, and leaves the pick step itself to subclasses through computePicks. The constructor
 * stores the runner and then reads every setting from its params, so the runner must have loaded
 * its parameters before a subclass is built. If a read throws, the catch only prints the trace,
 * and every field after the failing read keeps its initializer value.
 */
package com.velsato.mpi;

import com.PecosCore.Data.m;
import com.PecosCore.Data.DataTable;

public abstract class BasePickerConfig{

/**
 * Held so subclasses can reach the runner's parameter table and its messaging and progress
 * methods.
 */
protected MpiRunner runner ;
public DataTable shotTable;

public DataTable receiverTable;
public String traceTablePath;
public com.PecosCore.Data.storage.file.RowStoreFile traceTableFile;
public com.PecosCore.Data.storage.file.RowStore traceTable;
public com.PecosLibrary.refraction.tomo.vns.VnsModel model ;

/**
 * Package-private and never assigned in this class, so they start null.
 */
BinStatistics shotStats;
BinStatistics receiverStats;

// generic computation parameters

public boolean applyBlend = false;
public int numIter = 10;
    public int step = 1;
public double velocityBias = 0;
public boolean limitVel = false;
public double maxVel = 19000;
public double minVel = 2500;
public double maxOffset = 12000;
    public double minOffset = 0;
    public double traceSpacing = 1000;

// attribute computation parameters
public int smoothRadiusZ = 0;
    public int smoothRadiusH = 3;
    public double smoothDecay = 0.2;

public boolean debugOutput = false;

    public String pickVersion = "FBP_User" ;
    public double pickShift = 0.0 ;
    public boolean allowInversions = false ;
    public boolean applyAzimuth = false ;
    public boolean depthWeighted = false ;
    public boolean depthWeightedSq = false ;
    public double azimuthCenter = 0.0 ;
    /**
     * Kept in radians: 45 degrees times PI/180 is about 0.785.
     */
    public double azimuthRadius = 45.0 * Math.PI / 180.0 ;
    public String outputPrefix = "" ;

    public boolean hybridReady = false ;
    public boolean hybridCompute = false;
    public double hybridVel = 20000.0;
    public double hybridTimeShift = 200;

    public boolean decimatePick = false ;
    public int decimation = 1 ;

    public boolean useNewInterpolation = false ;
    public boolean useUpholeVelocity = false ;
    public boolean refineModel = false ;
    public String modelPath = "" ;
    public String velocityPath = "" ;
    public String auxPath = "" ;
    public String logPath = "" ;
    public String headerPath = "" ;
    public String fileSuffix = "" ;

    public boolean forceShallow = false;
    public double forceDepth = 100.0;
    public double forceVelocity = 100.0;

    public int subSample = 2 ;

    public BasePickerConfig( MpiRunner runner )
{
    this.runner = runner ;

    // read general computation parameters
    try
    {
        m params = runner.params;

        applyBlend = params.b("m_chkApplyBlend", false);
        depthWeighted = params.b("m_radRaypathDepthWeight", false);
        depthWeightedSq = params.b("m_radRaypathDepthWeightSq", false);
        allowInversions = params.b("m_chkAllowInversions", false);

        useNewInterpolation = params.b("m_chkUseNewInterpolation", false);

        limitVel = params.b("m_chkLimitVel", false);
        forceShallow = params.b("m_chkForceShallow", false);
        forceDepth = params.a("m_txtForceDepth", 0.0, 0.0, 5000.0);
        forceVelocity = params.a("m_txtForceVelocity", 0.0, 0.0, 5000.0);
        subSample = params.a("m_txtSubSample", 2, 2, 6);

        decimatePick = params.b("m_chkDecimatePick", false);
        decimation = params.a("m_txtDecimation", 2, 1, 50);
        pickShift = params.a("m_txtPickShift", 0.0, -500.0, 500.0);

        // Reset to false on every construction; it is not read from the parameters.
        hybridReady = false;
        hybridCompute = params.b("m_chkHybridCompute", false);
        hybridVel = params.a("m_txtHybridVel", 2000.0, 500.0, 20000.0);
        hybridTimeShift = params.a("m_txtHybridTimeShift", 200.0, 100.0, 20000.0);

        applyAzimuth = params.b("m_chkApplyAzimuth", false);
        // The parameter is in degrees and is converted to radians, so 90 becomes PI/2, about
        // 1.571.
        azimuthCenter = params.a("m_txtAzimuthCenter", 0.0, -180.0, 180.0) * Math.PI / 180.0;
        azimuthRadius = params.a("m_txtAzimuthRadius", 0.0, 0.0, 90.0) * Math.PI / 180.0;

        numIter = params.a("m_txtNumIter", 10, 1, 50);
        smoothRadiusZ = params.a("m_txtSmoothRadiusZ", 3, 0, 100);
        smoothRadiusH = params.a("m_txtSmoothRadiusH", 3, 0, 100);
        smoothDecay = params.a("m_txtSmoothDecay", 0.2, 0.01, 1.0);

        // Fixed at 25.0 whatever the parameters say, replacing the initial 1000.
        traceSpacing = 25.0;
        minOffset = params.a("m_txtMinOffset", 0.0, 0.0, 10000.0);
        // Must come after minOffset because two of its numbers derive from it: with minOffset 500
        // they are 1500 and 510.
        maxOffset = params.a("m_txtMaxOffset", minOffset + 1000.0, minOffset + 10.0, 100000.0);
        minVel = params.a("m_txtMinVel", 2000.0, 10.0, 40000.0);
        maxVel = params.a("m_txtMaxVel", 20000.0, 10.0, 40000.0);

        // Read as text, with "FBP_User" passed to getString as the fallback.
        pickVersion = params.getString("m_pickVersionCombo", "FBP_User");
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

/**
 * Each subclass supplies the pick computation, which can rely on the constructor having already
 * filled every setting.
 */
public abstract void computePicks();

}
