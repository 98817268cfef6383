/*
 * Builds TCP socket records from the kernel's IPv4 and IPv6 TCP tables. createTcpSnapshot gives
 * Socket.createSnapshot a factory that wraps each parsed line in a TcpSocket, then narrows the
 * result to that type. getState turns the parsed st value into a TcpState.
 */
package xyz.belretra.unix.linux;

import java.util.ArrayList;
import java.util.List;

import xyz.belretra.unix.utils.Func1;

/**
 * TCP сокет из /proc/net/tcp и /proc/net/tcp6
 */
public class TcpSocket extends Socket {
    protected TcpSocket(Socket.ParsedSocketLine parsedLine){
        super(parsedLine);
    }

    /**
     * Состояние соединения
     * @return состояние
     */
    public TcpState getState(){
        return TcpState.get(st);
    }

    /**
     * Возвращает снимок TCP сокетов
     * @return сокеты
     */
    public static List<TcpSocket> createTcpSnapshot(){
        List<Socket> sockets = createSnapshot(new Func1<Socket, Socket.ParsedSocketLine>() {
            @Override public Socket apply(Socket.ParsedSocketLine parsedLine) {
                return new TcpSocket(parsedLine);
            }
        }, "/proc/net/tcp", "/proc/net/tcp6");

        List<TcpSocket> res = new ArrayList<TcpSocket>();
        // The cast cannot fail, since the factory above creates only TcpSocket objects.
        for( Socket s : sockets )res.add((TcpSocket)s);
        return res;
    }
}
