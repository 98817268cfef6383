package xyz.belretra.unix.linux;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class SocketTest {
    private static Socket find(Socket[] sockets, Class<?> type, int port){
        for( Socket socket : sockets ){
            if( type.isInstance(socket) && socket.getLocalAddress().getPort()==port )return socket;
        }
        return null;
    }

    @Test
    public void findsListeningTcpAndUdpSockets() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try( ServerSocket server = new ServerSocket(0, 5, loopback);
             DatagramSocket udp = new DatagramSocket(0, loopback) ){
            Socket[] own = Process.createSelf().getSockets();
            TcpSocket tcp = (TcpSocket)find(own, TcpSocket.class, server.getLocalPort());
            assertNotNull(tcp);
            assertEquals(TcpState.Listen, tcp.getState());
            assertEquals(0, tcp.getRemoteAddress().getPort());
            assertNotNull(find(own, UdpSocket.class, udp.getLocalPort()));

            List<Socket> all = Socket.createSnapshot();
            Socket[] snapshot = all.toArray(new Socket[0]);
            assertEquals(tcp.getInode(), find(snapshot, TcpSocket.class, server.getLocalPort()).getInode());
            assertNotNull(find(snapshot, UdpSocket.class, udp.getLocalPort()));
        }
    }
}
