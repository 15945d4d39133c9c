/*
 * Wraps the world communicator of an MPI job. The constructor learns this process's rank and the
 * job size, loads a parameter table that rank 0 reads from a file and broadcasts to the other
 * ranks, and sets up status reporting on rank 0. The broadcast and receive pairs are collectives
 * rooted at rank 0, so rank 0 calls the broadcast side while every other rank calls the matching
 * receive side, in the same order. The send and recv pairs are point-to-point and move a length
 * first and then the bytes under one tag. Tables, buffers and strings are all turned into byte
 * arrays before they travel.
 */
package com.velsato.mpi;

import com.PecosCore.Data.m;
import com.PecosCore.Data.DataTable;
import com.PecosCore.Data.MemoryTable;
import com.PecosCore.j.g;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mpi.Collective;
import mpi.Comm;
import mpi.Datatype;
import mpi.PTP;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MpiRunner {

    /**
     * Stay -999 if the communicator queries in the constructor fail.
     */
    public int rank = -999 ;
    public int size = -999 ;
    public int threadsPerNode = 16 ;
    public String processName ;
    public m params = new m();
    public com.PecosLibrary.Batch.f progressReporter = null;

    public MpiRunner() {
        try {
            
            rank = Comm.WORLD.getRank();
            size = Comm.WORLD.getSize();
            System.out.println( "hello from rank " + rank + " of " + size );

            if( rank == 0 ) {
                // rank 0 reads the parameter file 
                String paramFile = System.getenv("FLATIRONS_PARAMETER_FILE" );
                System.out.println( "param_file " + paramFile );
                // The path comes from the FLATIRONS_PARAMETER_FILE environment variable. The raw
                // bytes are both parsed here and sent unparsed, so every rank builds its table
                // from identical text.
                byte [] paramBytes = Files.readAllBytes( java.nio.file.Path.of( paramFile ) );
                Document doc = g.a( paramBytes );

                // Rank 0 must reach this while the other ranks are in receiveBytes in the else
                // branch, because both sides issue the same two broadcasts.
                broadcastBytes( paramBytes );

                // Only the document's first child node is loaded. If that node is not an Element,
                // the cast throws, the outer catch prints it, and the rest of the setup is
                // skipped.
                params.a( (Element)doc.getFirstChild() );
            }
            else {
                // other ranks receive the parameter table from rank 0
                Document doc = g.a( receiveBytes() );
                params.a( (Element)doc.getFirstChild() );
            }

            // If this variable is unset or not numeric, the default of 16 threads per node stays.
            try { threadsPerNode = Integer.parseInt( System.getenv("FLATIRONS_THREADS_PER_NODE" ) ); }
            catch( NumberFormatException e ) { e.printStackTrace(); }
            // Read with "ERROR" passed to getString as the fallback.
            processName = params.getString( "Process", "ERROR" );
            System.out.println( "Process = " + processName );

            // set up progress reporting on rank 0
            if( rank == 0 )
            {
                try
                {
                    String jobId = params.getString( "batch.jobId", "unknown" );
                    String broadcastAddress = params.getString( "batch.broadcastAddress", "255.255.255.255" );
                    // Job id, broadcast address and port each come with fallbacks; any failure
                    // here is only printed and leaves progressReporter null.
                    int statusPort = params.b( "batch.statusPort", 56123 );

                    com.PecosLibrary.Batch.g statusSender = new com.PecosLibrary.Batch.g( jobId, broadcastAddress, statusPort );
                    statusSender.a( params.getString("batch.description",processName) );
                    progressReporter = new com.PecosLibrary.Batch.f( statusSender );

                    System.out.println( "MPI_Base rank 0 progress reporting -> jobID=" + jobId + " addr=" + broadcastAddress + " port=" + statusPort );
                }
                catch( Exception e ) { e.printStackTrace(); }
            }

        } catch( Exception e ) { e.printStackTrace(); }        
    }

    public void reportProgress( double fraction, String progressString )
    {
        // Only rank 0 with a reporter reports, and every other call does nothing, so callers may
        // call this on any rank.
        if( rank == 0 && progressReporter != null )
        progressReporter.a( fraction, progressString );
    }

    public void reportStatus( String statusString )
    {
        if( rank == 0 && progressReporter != null )
            progressReporter.a( statusString );
    }

    public void logRank( String text )
    {
        System.out.println( "Rank " + rank + ": " + text );
    }

    public void broadcastBuffer( com.PecosCore.Data.DataBuffer buffer )
    {
        try {
            // Uses the same two-step broadcast as broadcastBytes, so the other ranks must call
            // receiveBuffer or receiveBytes at this point.
            broadcastBytes( buffer.y() );
        } catch(Exception e) { e.printStackTrace(); }
    }

    public com.PecosCore.Data.DataBuffer receiveBuffer()
    {
        try {
            byte [] bytes = receiveBytes();
            return new com.PecosCore.Data.DataBuffer( ByteBuffer.wrap(bytes) );
        } catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    public void broadcastTable( DataTable table )
    {
        try {
            com.PecosCore.Data.DataBuffer buffer = new com.PecosCore.Data.DataBuffer();
            // receiveTable mirrors these steps on the other ranks, passing the received buffer to
            // b on a new MemoryTable.
            table.a( buffer );
            broadcastBytes( buffer.y() );
        } catch(Exception e) { e.printStackTrace(); }
    }

    public DataTable receiveTable()
    {
        try {
            byte [] bytes = receiveBytes();
            com.PecosCore.Data.DataBuffer buffer = new com.PecosCore.Data.DataBuffer( ByteBuffer.wrap(bytes) );
            DataTable table = new MemoryTable();
            table.b( buffer );
            return table;
        } catch(Exception e) { e.printStackTrace(); }  
        return null;      
    }

    public void broadcastBytes( byte [] bytes )
    {
        try {
            long [] length = new long[1];
            length[0] = bytes.length;
            // The length travels first so receivers can size their array; it is sent as a long but
            // cast to int, so payloads must stay under 2^31 bytes.
            Collective.bcast( length, 1, Datatype.LONG, 0, Comm.WORLD );
            Collective.bcast( bytes, (int)length[0], Datatype.BYTE, 0, Comm.WORLD );
        } catch( Exception e ) { e.printStackTrace(); }
    }

    public byte [] receiveBytes()
    {
        try {
            long [] length = new long[1];
            Collective.bcast( length, 1, Datatype.LONG, 0, Comm.WORLD );
            // Sized from the broadcast length. On failure null is returned: receiveString turns
            // that into "", while receiveBuffer and receiveTable throw on it, print the trace and
            // return null.
            byte [] bytes = new byte[(int)length[0]];
            Collective.bcast( bytes, (int)length[0], Datatype.BYTE, 0, Comm.WORLD );            
            return bytes;
        } catch( Exception e ) { e.printStackTrace(); }
        return null ;
    }

    public void broadcastLong( long value )
    {
        try {
            long [] buffer = new long[1];
            buffer[0] = value ;
            Collective.bcast( buffer, 1, Datatype.LONG, 0, Comm.WORLD );
        } catch( Exception e ) { e.printStackTrace(); }
    }

    public long receiveLong()
    {
        try{
            long [] buffer = new long[1];
            Collective.bcast( buffer, 1, Datatype.LONG, 0, Comm.WORLD );
            return buffer[0];
        } catch(Exception e) { e.printStackTrace(); }
        // -9999 signals failure and cannot be told apart from a broadcast value of -9999.
        return -9999;
    }

    public void broadcastString( String s )
    {
        broadcastBytes( s.getBytes(StandardCharsets.UTF_8) );
    }

    public String receiveString()
    {
        byte [] bytes = receiveBytes();
        if( bytes != null )
            return new String(bytes,StandardCharsets.UTF_8);
        return "" ;
    }

    public void sendBuffer( com.PecosCore.Data.DataBuffer buffer, int destination, int tag )
    {
        try {
            sendBytes( buffer.y(), destination, tag );
        } catch(Exception e) { e.printStackTrace(); }
    }

    public com.PecosCore.Data.DataBuffer recvBuffer( int source, int tag )
    {
        try {
            byte [] bytes = recvBytes( source, tag );
            return new com.PecosCore.Data.DataBuffer( ByteBuffer.wrap(bytes) );
        } catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    public void sendTable( DataTable table, int destination, int tag )
    {
        try {
            com.PecosCore.Data.DataBuffer buffer = new com.PecosCore.Data.DataBuffer();
            table.a( buffer );
            sendBuffer( buffer, destination, tag );
        } catch(Exception e) { e.printStackTrace(); }
    }

    public DataTable recvTable( int source, int tag )
    {
        try {
            com.PecosCore.Data.DataBuffer buffer = recvBuffer( source, tag );
            DataTable table = new MemoryTable();
            table.b( buffer );
            return table;
        } catch(Exception e) { e.printStackTrace(); }  
        return null;      
    }

    public byte [] recvBytes( int source, int tag )
    {
        try {
            // MPI keeps messages from one source with one tag in order, so this length pairs with
            // the payload that sendBytes sends next. A failed length read gives -9999, the array
            // allocation then throws, and null is returned.
            long length = recvLong( source, tag );
            byte [] bytes = new byte[(int)length];
            PTP.recv( bytes, (int)length, Datatype.BYTE, source, tag, Comm.WORLD );
            return bytes;
        } catch( Exception e ) { e.printStackTrace(); }
        return null ;
    }

    public void sendBytes( byte [] bytes, int destination, int tag )
    {
        try {
            // Length and payload share the tag, so the receiver must call recvBytes with this rank
            // as source and the same tag.
            sendLong( bytes.length, destination, tag );
            PTP.send( bytes, bytes.length, Datatype.BYTE, destination, tag, Comm.WORLD );
        } catch( Exception e ) { e.printStackTrace(); }
    }
    
    public String recvString( int source, int tag )
    {
        try {
            byte [] bytes = recvBytes( source, tag );
            // A null from recvBytes makes the String constructor throw, which is printed and
            // answered with "".
            return new String(bytes,StandardCharsets.UTF_8);
        }
        catch(Exception e) { e.printStackTrace(); }
        return "" ;
    }

    public void sendString( String s, int destination, int tag )
    {
        try {
            sendBytes( s.getBytes(StandardCharsets.UTF_8), destination, tag );
        } catch(Exception e) { e.printStackTrace(); }
    }

    public long recvLong( int source, int tag )
    {
        try {
            long [] buffer = new long[1];
            PTP.recv( buffer, 1, Datatype.LONG, source, tag, Comm.WORLD );
            return buffer[0];
        }
        catch(Exception e) { e.printStackTrace(); }
        return -9999 ;
    }

    public void sendLong( long value, int destination, int tag )
    {
        try {
            long [] buffer = new long[1];
            buffer[0] = value ;
            PTP.send( buffer, 1, Datatype.LONG, destination, tag, Comm.WORLD );
        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Set only by createTempDir; they stay "" and false until it succeeds.
     */
    public String tempDirPath = "" ;
    public boolean tempDirCreated = false ;

    public boolean createTempDir()
    {
        try {
            // Creates a new, uniquely named directory with this prefix under the default temporary
            // directory; nothing in this class deletes it.
            tempDirPath = Files.createTempDirectory( "flatirons-mpi-" ).toString();
            tempDirCreated = true ;
            return true ;
        } catch( Exception e ) { e.printStackTrace(); }
        return false ;
    }

    public String makeTempDirPath()
    {
        try {
            // Each call makes another directory and leaves tempDirPath and tempDirCreated
            // untouched; "" means creation failed.
            return Files.createTempDirectory( "flatirons-mpi-" ).toString();
        } catch( Exception e ) { e.printStackTrace(); }
        return "" ;
    }

}
