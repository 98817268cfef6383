package xyz.belretra.unix.linux;

/**
 * Состояние соединения
 */
public enum TcpState {

    Established,
    SynSent,
    SynRecv,
    FinWait1,
    FinWait2,
    TimeWait,
    Close,
    CloseWait,
    LastAck,
    Listen,
    Closing,
    Unknow;
	
    /**
     * Возвращает состояние статуса исходя из единицы состоянияния которая содержится в /proc/net/tcp
     * @param stateNumber Номер / единица состояния
     * @return Состояние
     */
    public static TcpState get( int stateNumber ){
        // stateNumber is the st field from /proc/net/tcp, already parsed from hex. For example,
        // "0A" is 10, which maps to Listen.
        switch( stateNumber ){
            case 0x01: return Established;
            case 0x02: return SynSent;
            case 0x03: return SynRecv;
            case 0x04: return FinWait1;
            case 0x05: return FinWait2;
            case 0x06: return TimeWait;
            case 0x07: return Close;
            case 0x08: return CloseWait;
            case 0x09: return LastAck;
            case 0x0A: return Listen;
            case 0x0B: return Closing;
        }
        // Any other value, including 0, maps to Unknow.
        return Unknow;
    }
}
