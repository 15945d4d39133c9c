/*
 * Keeps, per bin index, a running count, a sum of absolute values, a sum of values and an
 * auxiliary sum, all in arrays of equal length. Values arrive through accumulate or are folded in
 * from another instance with mergeFrom. Those two and reset are synchronized, so several threads
 * can share one instance. writeTo and the DataBuffer constructor store and restore the raw arrays
 * in the same field order. toBinTable and saveToFile turn the sums into per-bin averages keyed by
 * the ids of a table whose row i describes bin i.
 */
package com.velsato.mpi;

import com.PecosCore.Data.DataBuffer;
import com.PecosCore.Data.DataTable;
import com.PecosCore.d.f;
import com.PecosLibrary.e.f.b.e.b;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 *
 * per-bin counts and sums of accumulated values
 *
 */
public class BinStatistics {

    protected int binCount ;
    protected double [] counts ;		// the count of each bin
    protected double [] absSums ;
    protected double [] sums ;
    protected double [] auxSums ;

    public BinStatistics( int binCount )
    {
        try {
            this.binCount = binCount;
            counts = new double[binCount];
            absSums = new double[binCount];
            sums = new double[binCount];
            auxSums = new double[binCount];
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    // build a table of bin records, keyed by the bin ids of the given table
    public f<b> toBinTable( DataTable table ) {
        try {
            String idColumn = table.e() + "ID";

            // Row i is paired with bin i, so the table must list its rows in bin-index order; a
            // size mismatch is only printed and the loop still runs over the table's rows.
            if( table.rowCount() != binCount )
                System.out.println("ERROR create_hash,  Rows:" + binCount + "   table.row_count() " + table.rowCount() + "  name " + table.e());

            int idField = table.columnIndex(idColumn);

            f<b> bins = new f<b>();

            // for each table entry
            for( int i = 0 ; i < table.rowCount() ; i++ )
            {
                // get the bin id which is indexed in the table
                int binId = table.getInt(i,idField) ;

                b bin = new b( binId );
                bin.b = counts[i];
                // Averages divide by the count: count 4 with sums -2 and absolute sums 6 gives 1.5
                // here and -0.5 below. Reset's tiny starting count makes an empty bin average
                // 0/1e-20 = 0.
                bin.c = absSums[i] / counts[i];
                bin.d = sums[i] / counts[i];
                bin.e = bin.d;
                bins.a( bin, binId );
            }
            return bins ;
        }
        catch( Exception e ) { e.printStackTrace(); }
        return null ;
    }

    // write the bin table to a file
    public void saveToFile( String filePath, DataTable inputTable )
    {
        try( RandomAccessFile file = new RandomAccessFile( filePath, "rw" ) ) {
            f<b> binTable = toBinTable( inputTable );
            // The three header ints come before the records, and each record write receives the
            // same version, so a reader must follow this order.
            int fileId = 244 ;
            int version = 1000 ;
            file.writeInt( fileId ) ;
            file.writeInt( version );
            file.writeInt( binTable.b() );

            for( b bin : binTable.a() )
                bin.a( file, version );
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    public BinStatistics( DataBuffer buffer )
    {
        try
        {
            int magic = buffer.e();
            int version = buffer.e();
            // Both values must match what writeTo writes; on a mismatch the exception is printed
            // and the arrays stay null with binCount 0.
            if( magic != 294455 )
                throw new Exception( "bad magic" );
            if( version != 1000 )
                throw new Exception( "bad version" );

            binCount = buffer.e();
            // Arrays are read in the order writeTo writes them: counts, absolute sums, sums,
            // auxiliary sums.
            counts = buffer.s();
            absSums = buffer.s();
            sums = buffer.s();
            auxSums = buffer.s();
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    public void writeTo( DataBuffer buffer )
    {
        try
        {
            int magic = 294455 ;
            int version = 1000 ;

            buffer.i( magic );
            buffer.i( version );
            if( version == 1000 )
            {
                buffer.i( binCount );
                buffer.c( counts );
                buffer.c( absSums );
                buffer.c( sums );
                buffer.c( auxSums );
            }
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    public double getCount( int i ) { return counts[i] ; }
    public double getAbsSum( int i ) { return absSums[i] ; }
    public double getSum( int i ) { return sums[i] ; }
    public double getAuxSum( int i ) { return auxSums[i] ; }

    /**
     * Adds the counts, absolute sums and sums of other bin by bin, so other must have at least
     * binCount bins.
     */
    public synchronized void mergeFrom( BinStatistics other )
    {
        try
        {
            for( int i = 0 ; i < binCount ; i++ )
            {
                counts[i] += other.getCount(i) ;
                absSums[i] += other.getAbsSum(i);
                sums[i] += other.getSum(i);
            }
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    public synchronized void reset()
    {
        try
        {
            // Counts start at 1e-20 instead of 0 so the averages in toBinTable stay finite for
            // bins that receive no values.
            Arrays.fill( counts, 1e-20 );
            Arrays.fill( absSums, 0.0 );
            Arrays.fill( sums, 0.0 );
            Arrays.fill( auxSums, 0.0 );
        }
        catch( Exception e ) { e.printStackTrace(); }
    }

    public synchronized void accumulate( int bin, double value )
    {
        try
        {
            // bin must lie in 0..binCount-1; an out-of-range index throws on the first array, is
            // printed, and leaves every array unchanged.
            counts[bin] += 1.0 ;
            absSums[bin] += Math.abs(value);
            sums[bin] += value ;
        }
        catch( Exception e ) { e.printStackTrace(); }
    }
}
