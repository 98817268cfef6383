/*
 * Builds UDP socket records from the kernel's IPv4 and IPv6 UDP tables. Socket.createSnapshot
 * parses each line, the factory wraps it in a UdpSocket, and the list is narrowed to that type.
 */
package xyz.belretra.unix.linux;

import java.util.ArrayList;
import java.util.List;

import xyz.belretra.unix.utils.Func1;

/**
 * UDP сокет из /proc/net/udp и /proc/net/udp6
 */
public class UdpSocket extends Socket {
    protected UdpSocket(Socket.ParsedSocketLine parsedLine){
        super(parsedLine);
    }

    /**
     * Возвращает снимок UDP сокетов
     * @return сокеты
     */
    public static List<UdpSocket> createUdpSnapshot(){
        List<Socket> sockets = createSnapshot(new Func1<Socket, Socket.ParsedSocketLine>() {
            @Override public Socket apply(Socket.ParsedSocketLine parsedLine) {
                return new UdpSocket(parsedLine);
            }
        }, "/proc/net/udp", "/proc/net/udp6");

        List<UdpSocket> res = new ArrayList<UdpSocket>();
        // Safe cast: the factory above creates only UdpSocket objects.
        for( Socket s : sockets )res.add((UdpSocket)s);
        return res;
    }
}
