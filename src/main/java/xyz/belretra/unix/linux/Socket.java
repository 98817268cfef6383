/*
 * Builds socket objects from kernel socket table text. The factory form of createSnapshot reads
 * each given file, skips its header line and matches every remaining line against one regex. It
 * then turns the captured columns into a ParsedSocketLine and passes that to a caller-supplied
 * function, which builds the concrete Socket. The no-argument createSnapshot joins the TCP and UDP
 * subclass snapshots into one list. Local and remote addresses stay as hex text until first asked
 * for, then are decoded once and cached.
 */
package xyz.belretra.unix.linux;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.belretra.unix.utils.FileUtil;
import xyz.belretra.unix.utils.Func1;
import xyz.belretra.unix.utils.TextUtil;

/**
 * Общий класс для сокета
 */
public class Socket {
    /**
     * Each helper fetches the class logger on every call and passes args as the message's format
     * parameters.
     */
    private static void logFine(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.FINE, message, args);
    }

    private static void logFiner(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.FINER, message, args);
    }

    private static void logFinest(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.FINEST, message, args);
    }

    private static void logInfo(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.INFO, message, args);
    }

    private static void logWarning(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.WARNING, message, args);
    }

    private static void logSevere(String message, Object ... args){
        Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, message, args);
    }

    private static void logException(Throwable ex){
        Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
    }

    /**
     * Column values are kept as the raw text of the table row; only sl, st, uid and inode are
     * converted to numbers, by createSnapshot.
     */
    protected int sl = 0;
    protected String f_local_address = null;
    protected String f_rem_address = null;
    protected int st = 0;
    protected String f_tx_queue = null;
    protected String f_rx_queue = null;
    protected String f_tr = null;
    protected String f_tm_when = null;
    protected String f_retrnsmt = null;
    protected int uid = 0;
    protected String f_timeout = null;
    protected long inode = 0;

    /**
     * Protected, so sockets are made through createSnapshot's factory callback by subclasses or
     * same-package code, not built directly by callers.
     */
    protected Socket(
            Socket.ParsedSocketLine parsedLine
        ){
        sl = parsedLine.sl;
        this.f_local_address = parsedLine.f_local_address;
        this.f_rem_address = parsedLine.f_rem_address;
        this.st = parsedLine.st;
        this.f_tx_queue = parsedLine.f_tx_queue;
        this.f_rx_queue = parsedLine.f_rx_queue;
        this.f_tr = parsedLine.f_tr;
        this.f_tm_when = parsedLine.f_tm_when;
        this.f_retrnsmt = parsedLine.f_retrnsmt;
        this.uid = parsedLine.uid;
        this.f_timeout = parsedLine.f_timeout;
        this.inode = parsedLine.inode;
    }

    protected InetSocketAddress localAddress = null;
    /**
     * Set to false once decoding fails, so later calls return null at once instead of retrying and
     * logging again.
     */
    protected boolean parseLocalAddr = true;
    public InetSocketAddress getLocalAddress(){
        if( localAddress!=null )return localAddress;
        if( !parseLocalAddr )return null;

        // 0100007F:0FC7 (hex)
        String strs[] = f_local_address.split(":",2);

        // Without a colon the split gives one element; null is returned and the flag stays true,
        // so the next call tries again.
        if( strs!=null && strs.length==2 ){
            byte[] ip = TextUtil.decodeHex(strs[0]);

            // The table prints the address as 32-bit words, each in the machine's little-endian
            // byte order, so the bytes are reversed within each word. "0100007F" becomes
            // 7F 00 00 01, which is 127.0.0.1.
            byte[] reord_ip = new byte[ip.length]; // little byte order fix
            for( int i=0; i<reord_ip.length; i++ ){
                // Index trace for a 16-byte address: i=0 reads ip[3], i=3 reads ip[0], i=5 reads
                // ip[6], i=7 reads ip[4], so each 4-byte group is reversed on its own. This covers
                // both 4-byte and 16-byte addresses.
                reord_ip[i] = ip[(i/4)*4 + 3 - i%4];
            }

            // The port is plain big-endian hex, for example "0FC7" gives 4039, so no reordering is
            // needed.
            int port = Integer.parseInt(strs[1], 16);

            try {
                // getByAddress rejects any length other than 4 or 16 bytes, which lands in the
                // catch below.
                InetAddress addr = InetAddress.getByAddress(reord_ip); // throws UnknownHostException
                localAddress = new InetSocketAddress(addr, port);
            } catch (UnknownHostException ex) {
                logException(ex);
                parseLocalAddr = false;
            }
        }
        return localAddress;
    }
    
    protected InetSocketAddress remoteAddress = null;
    protected boolean parseRemoteAddr = true;
    private static final String hex = "[0-9a-fA-F]";
    /**
     * Decodes the same way as getLocalAddress but from the remote column, with its own cache and
     * failure flag.
     */
    public InetSocketAddress getRemoteAddress(){
        if( remoteAddress!=null )return remoteAddress;
        if( !parseRemoteAddr )return null;

        // 0100007F:0FC7
        String strs[] = f_rem_address.split(":",2);

        if( strs!=null && strs.length==2 ){
            byte[] ip = TextUtil.decodeHex(strs[0]);

            byte[] reord_ip = new byte[ip.length]; // little byte order fix
            for( int i=0; i<reord_ip.length; i++ ){
                reord_ip[i] = ip[(i/4)*4 + 3 - i%4];
            }

            int port = Integer.parseInt(strs[1], 16);

            try {
                InetAddress addr = InetAddress.getByAddress(reord_ip); // throws UnknownHostException
                remoteAddress = new InetSocketAddress(addr, port);
            } catch (UnknownHostException ex) {
                logException(ex);
                parseRemoteAddr = false;
            }
        }
        return remoteAddress;
    }
    
    /**
     * Возвращает inode
     * @return номер inode
     */
    public long getInode(){ return inode; }

    /**
     * Capture groups: 1 slot number, 2 local address (3 and 4 its parts), 5 remote address (6 and
     * 7), 8 state, 9 tx:rx queues (10 and 11), 12 timer:when (13 and 14), 15 retransmits, 16 uid,
     * 17 timeout, 18 inode. Anything after the inode is accepted by the trailing pattern and
     * ignored.
     */
    private static final Pattern ptrn = Pattern.compile("(?is)^\\s*(\\d+):\\s+(([0-9a-fA-F]+):([0-9a-fA-F]+))\\s+(([0-9a-fA-F]+):([0-9a-fA-F]+))\\s+([0-9a-fA-F]+)\\s+((\\w+):(\\w+))\\s+((\\w+):(\\w+))\\s+(\\w+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*");

    /**
     * Plain carrier that moves parsed columns from the parser to the factory callback.
     */
    protected static class ParsedSocketLine {
        public int sl;
        public String f_local_address;
        public String f_rem_address;
        public int st;
        public String f_tx_queue;
        public String f_rx_queue;
        public String f_tr;
        public String f_tm_when;
        public String f_retrnsmt;
        public int uid;
        public String f_timeout;
        public long inode;
    }

    /**
     * Missing or unreadable files are skipped. If every file is skipped, the result is an empty
     * list.
     */
    protected static List<Socket> createSnapshot( Func1<Socket, Socket.ParsedSocketLine> createSocketObj, String ... fileNames ){
        ArrayList<Socket> sockets = new ArrayList<Socket>();

        ArrayList<String[]> matched = new ArrayList<String[]>();

        for( String fileName : fileNames ){
            File file = new File(fileName);

            if( file.exists() ){
                String socketTxt = FileUtil.readAsString(file);
                if( socketTxt != null ){
                    String[] flines = TextUtil.splitNewLines(socketTxt);
                    // Starts at 1 because the first line of each table is the column header.
                    for( int lineIdx=1; lineIdx<flines.length; lineIdx++ ){
                        String fline = flines[lineIdx];

                        Matcher mtch = ptrn.matcher(fline);
                        // Lines that do not fit the regex, such as blank trailing lines, are
                        // dropped without notice.
                        if( mtch.matches() ){
                            int grpCount = mtch.groupCount();
                            // Group 0 is the whole match, so the array needs grpCount+1 slots to
                            // keep indexes equal to group numbers.
                            String[] groups = new String[grpCount+1 /*0-е - общее выражение*/];
                            for( int g=0; g<=grpCount; g++ ){
                                groups[g] = mtch.group(g);
                            }
                            matched.add(groups);
                        }
                    }
                }
            }
        }

        // Parsing happens only after all files are read. A number too large for int or long throws
        // NumberFormatException out of the whole snapshot.
        for( String[] mtch : matched ){
            String f_sl = mtch[1];
            int sl = Integer.parseInt(f_sl);

            String f_local_address = mtch[2];

            String f_rem_address = mtch[5];

            String f_st = mtch[8];
            // The state column is hex. Leading zeros do not change its value, so "0A" parses as
            // 10, which TcpState.get maps to Listen.
            int st = Integer.parseInt( TextUtil.trimStart(f_st, "0"), 16);

            String f_tx_queue = mtch[10];
            String f_rx_queue = mtch[11];

            String f_tr = mtch[13];
            String f_tm_when = mtch[14];

            String f_retrnsmt = mtch[15];
            String f_uid = mtch[16];
            int uid = Integer.parseInt(f_uid);
            String f_timeout = mtch[17];
            String f_inode = mtch[18];
            long inode = Long.parseLong(f_inode);

            Socket.ParsedSocketLine pSocLine = new Socket.ParsedSocketLine();
            pSocLine.sl = sl;
            pSocLine.f_local_address = f_local_address;
            pSocLine.f_rem_address = f_rem_address;
            pSocLine.st = st;
            pSocLine.f_tx_queue = f_tx_queue;
            pSocLine.f_rx_queue = f_rx_queue;
            pSocLine.f_tr = f_tr;
            pSocLine.f_tm_when = f_tm_when;
            pSocLine.f_retrnsmt = f_retrnsmt;
            pSocLine.uid = uid;
            pSocLine.f_timeout = f_timeout;
            pSocLine.inode = inode;

            // The callback picks the concrete subclass; sockets keep the order of the files and of
            // the lines within them.
            sockets.add( createSocketObj.apply(pSocLine) );
        }

        return sockets;
    }

    /**
     * Возвращает снимок активных сокетов
     * @return сокеты
     */
    public static List<Socket> createSnapshot(){
        // TCP sockets come first in the merged list, then UDP.
        List<TcpSocket> tcpSockets = TcpSocket.createTcpSnapshot();
        List<UdpSocket> udpSockets = UdpSocket.createUdpSnapshot();

        List<Socket> res = new ArrayList<Socket>();

        for( TcpSocket ts : tcpSockets )res.add(ts);
        for( UdpSocket us : udpSockets )res.add(us);

        return res;
    }
}
