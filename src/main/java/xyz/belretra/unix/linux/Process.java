package xyz.belretra.unix.linux;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.belretra.unix.libc.FileStat;
import xyz.belretra.unix.libc.ResourcesInfo;
import xyz.belretra.unix.libc.UnixFileIO;
import xyz.belretra.unix.utils.FileUtil;
import xyz.belretra.unix.utils.TextUtil;

/**
 * Процесс соответствующий linux
 */
public class Process {
    private static void logFine(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.FINE, message, args);
    }

    private static void logFiner(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.FINER, message, args);
    }

    private static void logFinest(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.FINEST, message, args);
    }

    private static void logInfo(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.INFO, message, args);
    }

    private static void logWarning(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.WARNING, message, args);
    }

    private static void logSevere(String message, Object ... args){
        Logger.getLogger(Process.class.getName()).log(Level.SEVERE, message, args);
    }

    private static void logException(Throwable ex){
        Logger.getLogger(Process.class.getName()).log(Level.SEVERE, null, ex);
    }

    public Process(){
    }

    /**
     * A null src leaves every field at its default. The environment is copied entry by entry into
     * this instance's own map. The cached descriptors, files and sockets are not copied and are
     * rebuilt on demand.
     */
    public Process(Process src){
        if( src!=null ){
            this.PID = src.PID;
            this.PPID = src.PPID;
            this.exe = src.exe;
            this.commandLine = src.commandLine;
            this.getEnvironment().clear();
            this.getEnvironment().putAll(src.getEnvironment());
            this.uid = src.uid;
            this.gid = src.gid;
            this.workDirectory = src.workDirectory;
            this.state = src.state;
            this.virtualSize = src.virtualSize;
            this.residentSize = src.residentSize;
            this.priority = src.priority;
            this.nice = src.nice;
            this.utime = src.utime;
            this.stime = src.stime;
            this.cutime = src.cutime;
            this.cstime = src.cstime;
            this.numThreads = src.numThreads;
            this.owner = src.owner;
        }
    }

    protected ProcessList owner = null;
    public ProcessList getOwner(){ return owner; }
    public void setOwner(ProcessList owner){this.owner = owner;}

    /**
     * Integer.MIN_VALUE marks a PID that has not been read. A refresh in that state looks for
     * "/proc/-2147483648" and returns false.
     */
    protected int PID = Integer.MIN_VALUE;
    public int getPID(){ return PID; }
    protected void setPID(int PID){ this .PID = PID; }

    protected int PPID = Integer.MIN_VALUE;
    public int getPPID(){ return PPID; }
    protected void setPPID(int PPID){ this.PPID = PPID; }

    protected String exe = null;
    public String getExe(){ return exe; }
    protected void setExe(String exe){ this.exe = exe; }

    protected String commandLine = null;
    public String getCommandLine(){ return commandLine; }
    protected void setCommandLine(String commandLine){ this.commandLine = commandLine; }

    /**
     * apply only adds or overwrites entries and never clears the map, so keys read earlier stay
     * after a refresh. TreeMap keeps keys sorted.
     */
    protected Map<String,String> environment = new TreeMap<String, String>();
    public Map<String,String> getEnvironment(){ return environment; }

    /**
     * Zero until apply reads the owner of the /proc directory.
     */
    protected int uid = 0;
    protected int gid = 0;
    public int getUID(){ return uid; }
    protected void setUID(int uid){ this.uid = uid; }
    public int getGID(){ return gid; }
    protected void setGID(int gid){ this.gid = gid; }

    protected String workDirectory = null;
    public String getWorkDirectory(){ return workDirectory; }
    protected void setWorkDirectory(String workDir){ this.workDirectory = workDir; }

    public enum State {
        NotExists,
	Running,
	Sleeping,
	Waiting,
	Zombie,
	Stopped,
	TracingStop,
	Paging,
	Dead,
	Wakekill,
	Waking,
	Parked,
        UNKNOW,
    }
    /**
     * Stays UNKNOW until the stat file is parsed. NotExists is set only when apply is given a
     * missing directory.
     */
    protected State state = State.UNKNOW;
    /**
     *
     * @return
     * Состояние процесса
     */
    public State getState(){ return state; }
    protected void setState(State state){ this.state = state; }

    /**
     * Long.MIN_VALUE means the matching stat field has not been read.
     */
    private long virtualSize = Long.MIN_VALUE;
    private long residentSize = Long.MIN_VALUE;

    public long getVirtualSize(){ return virtualSize; }
    protected void setVirtualSize(long virtualSize){ this.virtualSize = virtualSize; }

    /**
     * @return
     * The resident set size from /proc/[pid]/stat (in bytes)
     */
    public long getResidentSize(){ return residentSize; }
    protected void setResidentSize(long residentSize){ this.residentSize = residentSize; }

    protected int priority = 0;
    public int getPriority(){ return priority; }
    protected void setPriority( int priority ){ this.priority = priority; }

    protected int nice = 0;
    public int getNice(){ return nice; }
    protected void setNice(int nice){ this.nice = nice; }

    /**
     * Values are in clock ticks, as read from stat. Divide by sysconf(_SC_CLK_TCK) to get seconds.
     */
    protected long utime = 0L, stime = 0L, cutime = 0L, cstime = 0L;
    public long getUtime(){ return utime; }
    protected void setUtime(long utime){ this.utime = utime; }
    public long getStime(){ return stime; }
    protected void setStime(long stime){ this.stime = stime; }
    public long getCutime(){ return cutime; }
    protected void setCutime(long cutime){ this.cutime = cutime; }
    public long getCstime(){ return cstime; }
    protected void setCstime(long cstime){ this.cstime = cstime; }

    protected int numThreads = 0;
    /**
     * Количество потоков
     * @return Значение
     */
    public int getNumThreads(){ return numThreads; }
    protected void setNumThreads( int numThreads ){ this.numThreads = numThreads; }

    private static UnixFileIO io = new UnixFileIO();
    
    /**
     * Only all-digit names match. For "/proc/self" the PID comes from the status file instead.
     */
    private static Pattern procFileNamePattern = Pattern.compile("^(\\d+)$");
    /**
     * matches() requires the whole string to fit: an optional sign, digits and surrounding
     * whitespace.
     */
    private static Pattern numberPattern = Pattern.compile("^\\s*([\\+\\-]\\s*)?\\d+\\s*");

    private static boolean isNumber( String str ){
        // null and empty strings count as not numbers, so the matching field keeps its old value.
        if( str==null )return false;
        if( str.length()<1 )return false;

        Matcher m = numberPattern.matcher(str);
        return m.matches();
    }

    private static int parseInt( String str ){
        return Integer.parseInt(str);
    }

    private static long parseLong( String str ){
        return Long.parseLong(str);
    }

    private static BigInteger parseBigInt( String str ){
        return new BigInteger(str);
    }

    /**
     * Обновляет данные
     * @return
     * true - процесс существует и данные обновлены
     */
    public boolean refresh(){
        // The path is built from the current PID, not the directory first read. After createSelf
        // this is the real PID taken from status.
        File procInProcFS = new File("/proc/"+this.PID);

        if( procInProcFS.exists() ){
            // Caches are dropped before re-reading so the getters rebuild them from fresh data.
            fileDescriptors = null;
            files = null;
            sockets = null;

            apply(this, procInProcFS);
            return true;
        }

        // The directory is gone. apply is not called, so all fields, including state, keep their
        // last values.
        return false;
    }

    /**
     * Fills proc from one /proc/<pid> directory. Each source file is read on its own, and a
     * missing or unreadable file leaves the matching fields as they were. The order matters:
     * status is read after stat, so its Pid and PPid override earlier values.
     */
    private static void apply(Process proc, File procInProcFS){
        if( procInProcFS==null )throw new IllegalArgumentException("procInProcFS==null");
        if( proc==null )throw new IllegalArgumentException("proc==null");

        // Only the state changes. Every other field is left untouched.
        if( !procInProcFS.exists() ){
            proc.state = State.NotExists;
            return;
        }

        // извлекаю PID из начального файла
        Matcher m;
        m = procFileNamePattern.matcher(procInProcFS.getName());
        if( m.matches() ){
            String pidStr = m.group(1);
            try{
                // Digits that overflow int leave the PID unchanged.
                int pidInt = Integer.parseInt(pidStr);
                proc.setPID(pidInt);
            }catch(NumberFormatException ignore){}
        }

        // извлекаю читаю exe
        {
            File exeSymLinkFile = new File(procInProcFS, "exe");
            if( exeSymLinkFile.exists() ){
                String exeTarget = io.readlink(exeSymLinkFile.getAbsolutePath());
                proc.setExe(exeTarget);
            }
        }

        // извлекаю commandLine
        {
            File cmdLineFile = new File(procInProcFS, "cmdline");
            if( cmdLineFile.exists() && cmdLineFile.canRead() ){
                String cmdl = FileUtil.readAsString(cmdLineFile);
                if( cmdl!=null )proc.setCommandLine(cmdl);
            }
        }

        // извлекаю environment
        {
            File environFile = new File(procInProcFS, "environ");
            if( environFile.exists() && environFile.canRead() ){
                String envText = FileUtil.readAsString(environFile);
                if( envText!=null ){
                    // Entries in environ are separated by NUL bytes.
                    String[] envLines = envText.split("\\x00");
                    for( String envLine : envLines ){
                        // Limit 2 keeps '=' inside values: "A=b=c" gives key "A" and value "b=c".
                        // Entries with no '=' are skipped.
                        String[] envKeyVal = envLine.split("=", 2);
                        if( envKeyVal!=null && envKeyVal.length==2 ){
                            String envKey = envKeyVal[0];
                            String envVal = envKeyVal[1];
                            proc.getEnvironment().put(envKey,envVal);
                        }
                    }
                }
            }
        }

        // извлекаю uid gid
        {
            // The owner of the /proc entry is taken as the process's UID and GID.
            FileStat fstat = io.lstat(procInProcFS.getAbsolutePath());
            int uid = fstat.getUID();
            int gid = fstat.getGID();
            proc.setGID(gid);
            proc.setUID(uid);
        }

        // извлекаю данные из файла stat
        {
            File statFile = new File(procInProcFS, "stat");
            if( statFile.exists() && statFile.canRead() ){
                // читаю файл и разбиваю на поля
                String statStr = FileUtil.readAsString(statFile);

                if( statStr!= null ){
                    // The command name sits in parentheses and may hold spaces, so it is cut out
                    // up to the last ')' before the fields are split.
                    String[] fields = statStr.replaceFirst("(?s)\\(.*\\)", "()").split("\\s+");
                    // With fewer than 37 fields the whole stat block is skipped and earlier values
                    // remain.
                    if( fields.length >= 37 ){
                        String state = fields[2];
                        if( state!=null ){
                            // Unlisted state letters map to UNKNOW.
                            if( state.equals("R") )proc.setState(State.Running);
                            else if( state.equals("S") )proc.setState(State.Sleeping);
                            else if( state.equals("D") )proc.setState(State.Waiting);
                            else if( state.equals("Z") )proc.setState(State.Zombie);
                            else if( state.equals("T") )proc.setState(State.Stopped);
                            else if( state.equals("t") )proc.setState(State.TracingStop);
                            else if( state.equals("W") )proc.setState(State.Paging);
                            else if( state.equals("X") )proc.setState(State.Dead);
                            else if( state.equals("x") )proc.setState(State.Dead);
                            else if( state.equals("K") )proc.setState(State.Wakekill);
                            else if( state.equals("W") );
                            else if( state.equals("P") )proc.setState(State.Parked);
                            else proc.setState(State.UNKNOW);
                        }

                        /* %d The PID of the parent. */
                        String ppid = fields[3];
                        // Non-numeric fields in this block leave the previous value in place.
                        if( isNumber(ppid) )proc.setPPID( parseInt(ppid) );

                        /* %d The process group ID of the process. */
                        String pgrp = fields[4];

                        /* %d The session ID of the process. */
                        String session = fields[5];

                        /* %d tty_nr The controlling terminal of the process. (The minor device number is contained in the combination of bits 31 to 20 and 7 to 0; the major device number is in bits 15 to 8.) */
                        String tty_nr = fields[6];

                        /* %d The ID of the foreground process group of the controlling terminal of the process. */
                        String tpgid = fields[7];

                        /* %lu The number of minor faults the process has made which have not required loading a memory page from disk. */
                        String minflt = fields[9];

                        /* %lu The number of minor faults that the process's waited-for children have made. */
                        String cminflt = fields[10];

                        /* %lu The number of major faults the process has made which have required loading a memory page from disk. */
                        String majflt = fields[11];

                        /* %lu The number of major faults that the process's waited-for children have made. */
                        String cmajflt = fields[12];

                        /* %lu Amount of time that this process has been scheduled in user mode, measured in clock ticks (divide by sysconf(_SC_CLK_TCK)). The time includes the time spent executing in guest mode */
                        String utime = fields[13];
                        if( isNumber(utime) )proc.setUtime( parseLong(utime) );

                        /* %lu Amount of time that this process has been scheduled in kernel mode, measured in clock ticks (divide by sysconf(_SC_CLK_TCK)). */
                        String stime = fields[14];
                        if( isNumber(stime) )proc.setStime( parseLong(stime) );

                        /* %ld Amount of time that this process's waited-for children have been scheduled in user mode, measured in clock ticks (divide by sysconf(_SC_CLK_TCK)). This includes guest time */
                        String cutime = fields[15];
                        if( isNumber(cutime) )proc.setCutime( parseLong(cutime) );

                        /* %ld Amount of time that this process's waited-for children have been scheduled in kernel mode, measured in clock ticks (divide by sysconf(_SC_CLK_TCK)). */
                        String cstime = fields[16];
                        if( isNumber(cstime) )proc.setCstime( parseLong(cstime) );

                        /* %ld For processes running a real-time scheduling policy (policy below; see sched_setscheduler(2)), this is the negated scheduling priority
                        minus one; that is, a number in the range -2 to -100, corresponding to real-time priorities 1 to 99.
                        For processes running under a non-real-time scheduling policy, this is the raw nice value (setpriority(2)) as represented in the kernel.
                        The kernel stores nice values as numbers in the range 0 (high) to 39 (low), corresponding to the
                        user-visible nice range of -20 to 19.*/
                        String priority = fields[17];
                        if( isNumber(priority) )proc.setPriority( parseInt(priority) );

                        /* %ld The nice value (see setpriority(2)), a value in the range 19 (low priority) to -20 (high priority).*/
                        String nice = fields[18];
                        if( isNumber(nice) )proc.setNice( parseInt(nice) );

                        /* %ld Число потоков */
                        String num_threads = fields[19];
                        if( isNumber(num_threads) )proc.setNumThreads( parseInt(num_threads) );

                        /* %ld The time in jiffies before the next SIGALRM is sent to the process due to an interval timer. */
                        String itrealvalue = fields[20];

                        /* %llu The time in jiffies the process started after system boot. */
                        String starttime = fields[21];

                        /* %lu сколько памяти выделил */
                        String vsize = fields[22];
                        // Stored as read from stat, without conversion.
                        if( isNumber(vsize) )proc.setVirtualSize( parseLong(vsize) );

                        /*
                        %ld
                        RSS: Resident Set Size: number of pages the process has in real memory.
                        This is just the pages which count towards text, data, or stack space.
                        This does not include pages which have not been demand-loaded in, or which are swapped out.
                        */
                        String rss = fields[23];
                        // RSS is counted in pages and converted to bytes. For example, 1500 pages
                        // × 4096-byte pages = 6,144,000 bytes.
                        if( isNumber(rss) )proc.setResidentSize( parseLong(rss)*ResourcesInfo.getPageSize() );

                        /* %lu Текущий soft limit (в байтах) resident set size процесса; смотрите setrlimit(2) */
                        String s = fields[24];
                    }
                }
            }
        }

        // извлекаю данные из status
        {
            File statusFile = new File(procInProcFS, "status");
            if( statusFile.exists() ){
                String statusStr = FileUtil.readAsString(statusFile);
                String[] lines = TextUtil.splitNewLines(statusStr);
                for( String line : lines ){
                    // Splits at the first colon and trims around it: "PPid:\t1" gives key "PPid"
                    // and value "1". Keys are compared ignoring case.
                    String kv[] = line.split("\\s*:\\s*",2);
                    if( kv!=null && kv.length==2 ){
                        String key = kv[0].trim();
                        String value = kv[1].trim();

                        // Так как числа в данном файле идут как есть,
                        // их возможно запарсить
                        try{
                            // These values override the PID from the directory name and the PPID
                            // from stat.
                            if( key.equalsIgnoreCase("pid") ){
                                int pid = Integer.parseInt(value);
                                proc.setPID(pid);
                            }
                            if( key.equalsIgnoreCase("ppid") ){
                                int ppid = Integer.parseInt(value);
                                proc.setPPID(ppid);
                            }
                        }catch(NumberFormatException numEx){
                        }
                    }
                }
            }
        }

        // извлекаю текущую папку работы
        {
            File cwdFile = new File(procInProcFS, "cwd");
            if( cwdFile.exists() ){
                String cwdTarget = io.readlink(cwdFile.getAbsolutePath());
                proc.setWorkDirectory(cwdTarget);
            }
        }
    }

    /**
     * Заполняет данными о процессе
     * @param processes список процессов - владелец
     * @param procInProcFS /proc/PID директория в дереве /proc/
     * @return Процесс
     */
    public static Process createFrom(ProcessList processes, File procInProcFS){
        // processes may be null. It is only stored as the owner.
        if( procInProcFS==null )throw new IllegalArgumentException("procInProcFS==null");
        Process proc = new Process();
        proc.setOwner(processes);
        apply(proc, procInProcFS);
        return proc;
    }

    /**
     * Заполняет данными о процессе
     * @param procInProcFS /proc/PID директория в дереве /proc/
     * @return Процесс
     */
    public static Process createFrom(File procInProcFS){
        if( procInProcFS==null )throw new IllegalArgumentException("procInProcFS==null");
        Process proc = new Process();
        apply(proc, procInProcFS);
        return proc;
    }

    /**
     * Относится к самому процессу в котором находится код
     * @return Процесс
     */
    public static Process createSelf(){
        Process proc = new Process();
        // The name "self" does not match the digit pattern, so the PID is set from the status
        // file.
        apply(proc, new File("/proc/self"));
        return proc;
    }

    /**
     * Cached after the first call until refresh clears it.
     */
    private FileDescriptor[] fileDescriptors = null;
    /**
     * Возвращает файловые дескрипторы
     * @return дескрипторы
     */
    public FileDescriptor[] getFileDescriptors(){
        if( fileDescriptors!=null )return fileDescriptors;

        ArrayList<FileDescriptor> fdList = new ArrayList<FileDescriptor>();

        // Uses the stored PID, so a process that was never read looks in "/proc/-2147483648" and
        // yields an empty array.
        File procInProcFS = new File("/proc/"+this.PID);
        File fd = new File(procInProcFS,"fd");
        if( fd.exists() ){
            // null, если каталог не удалось прочитать (например, нет прав)
            File[] fdFiles = fd.listFiles();
            if( fdFiles!=null ){
                for( File fdesc : fdFiles ){
                    boolean exists = fdesc.exists();
                    if( exists ){
                        FileStat fstat = io.lstat(fdesc.getPath());
                        int mode = fstat.getMode();
                        // Only entries whose lstat mode is non-zero are kept.
                        if( mode!=0 ){
                            fdList.add(new FileDescriptor(fdesc));
                        }
                    }
                }
            }
        }

        // An empty result is cached too, and stays until refresh.
        fileDescriptors = fdList.toArray(new FileDescriptor[0]);

        return fileDescriptors;
    }

    protected File[] files = null;
    /**
     * Возвращает список файлов открытых процессом
     * @return файлы
     */
    public File[] getFiles(){
        // Pipes, sockets and descriptors with no target are left out. The result is cached until
        // refresh.
        if( files!=null )return files;
        ArrayList<File> lfiles = new ArrayList<File>();
        for( FileDescriptor fd : getFileDescriptors() ){
            if( fd.isPipe() )continue;
            if( fd.isSocket() )continue;

            String target = fd.getTarget();
            if( target!=null ){
                File f = new File(fd.getTarget());
                lfiles.add(f);
            }
        }
        files = lfiles.toArray(new File[0]);
        return files;
    }

    protected Socket[] sockets = null;
    /**
     * Возвращает сокеты которые использует процесс
     * @return сокеты
     */
    public Socket[] getSockets(){
        if( sockets!=null )return sockets;
        List<Socket> lres = new ArrayList<Socket>();

        // A fresh system-wide snapshot is taken on each uncached call. Every snapshot entry whose
        // inode equals a socket descriptor's inode is added.
        List<Socket> sockSnapShot = Socket.createSnapshot();
        for( FileDescriptor fd : getFileDescriptors() ){
            if( fd.isSocket() ){
                long socketInode = fd.getSocketInode();
                for( Socket soc : sockSnapShot ){
                    if( soc.getInode()==socketInode ){
                        lres.add(soc);
                    }
                }
            }
        }

        // Cached until refresh, so later socket changes are not seen.
        sockets = lres.toArray(new Socket[0]);
        return sockets;
    }
}
