// Stand-in for the maker's batch library (com.PecosLibrary.Batch): sends UDP datagrams to the
// batch monitor, each one UTF-8 line: the job id, a tab, then the text.
package com.PecosLibrary.Batch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class g {

    private final String jobId;
    private final InetAddress address;
    private final int port;
    private final DatagramSocket socket;

    public g(String jobId, String address, int port) throws IOException {
        this.jobId = jobId;
        this.address = InetAddress.getByName(address);
        this.port = port;
        socket = new DatagramSocket();
        socket.setBroadcast(true);
    }

    /** Sends one datagram; a failed send is reported and dropped. */
    public void a(String text) {
        try {
            byte[] line = (jobId + "\t" + text).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(line, line.length, address, port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
