/*
 * Opens real TCP and UDP sockets on loopback. It checks that the process's own socket list and the
 * system-wide Socket.createSnapshot both report them with the right type, local port, state,
 * inode, peer and IPv4/IPv6 address.
 */
package xyz.belretra.unix.linux;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class SocketTest {
    /**
     * Returns the first socket of the given class whose local port matches, or null if there is
     * none.
     */
    private static Socket find(Socket[] sockets, Class<?> type, int port){
        for( Socket socket : sockets ){
            if( type.isInstance(socket) && socket.getLocalAddress().getPort()==port )return socket;
        }
        return null;
    }

    @Test
    public void findsListeningTcpAndUdpSockets() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the OS pick a free port, and 5 is the backlog. Binding to loopback keeps the
        // test local.
        try( ServerSocket server = new ServerSocket(0, 5, loopback);
             DatagramSocket udp = new DatagramSocket(0, loopback) ){
            Socket[] own = Process.createSelf().getSockets();
            TcpSocket tcp = (TcpSocket)find(own, TcpSocket.class, server.getLocalPort());
            assertNotNull(tcp);
            assertEquals(TcpState.Listen, tcp.getState());
            // A listening socket has no peer, so its remote port is 0.
            assertEquals(0, tcp.getRemoteAddress().getPort());
            assertNotNull(find(own, UdpSocket.class, udp.getLocalPort()));

            List<Socket> all = Socket.createSnapshot();
            Socket[] snapshot = all.toArray(new Socket[0]);
            // The same socket seen through the process and through the global snapshot must have
            // the same inode.
            assertEquals(tcp.getInode(), find(snapshot, TcpSocket.class, server.getLocalPort()).getInode());
            assertNotNull(find(snapshot, UdpSocket.class, udp.getLocalPort()));
        }
    }

    @Test
    public void readsIpv4AndIpv6Addresses() throws Exception {
        InetAddress ipv4 = InetAddress.getByName("127.0.0.1");
        InetAddress ipv6 = InetAddress.getByName("::1");
        try( ServerSocket server4 = new ServerSocket(0, 5, ipv4);
             ServerSocket server6 = new ServerSocket(0, 5, ipv6);
             java.net.Socket client = new java.net.Socket(ipv4, server4.getLocalPort()) ){
            Socket[] own = Process.createSelf().getSockets();
            assertEquals(ipv4, find(own, TcpSocket.class, server4.getLocalPort()).getLocalAddress().getAddress());
            assertEquals(ipv6, find(own, TcpSocket.class, server6.getLocalPort()).getLocalAddress().getAddress());

            // Looks the client up by its own local port, not the server's.
            TcpSocket connected = (TcpSocket)find(own, TcpSocket.class, client.getLocalPort());
            assertEquals(TcpState.Established, connected.getState());
            // The client's peer is the IPv4 server's address and port.
            assertEquals(new InetSocketAddress(ipv4, server4.getLocalPort()), connected.getRemoteAddress());
        }
    }
}
