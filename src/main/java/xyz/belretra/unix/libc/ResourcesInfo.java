/*
 * Queries processor counts, page size, physical memory and load averages through LibC. Each call
 * holds the LibC.class monitor that ProcessInfo also uses. Byte totals are page size times page
 * count, computed in BigInteger. getLoadAvg turns a failed native call into a StdErr that carries
 * errno and its message.
 */
package xyz.belretra.unix.libc;

import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.unix.libc.jna.LibC;

public class ResourcesInfo {
    private static void logFine(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object ... args){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(ResourcesInfo.class.getName()).log(Level.SEVERE, null, ex);
    }

    private static final Object syncObj = LibC.class;
    
    /**
     * get_nprocs reports the processors currently online, while get_nprocs_conf below counts those
     * configured, which can be more.
     */
    public static int getAvailableProcessors(){
        synchronized(syncObj){
            return LibC.get_nprocs();
        }
    }
    
    public static int getProcessors(){
        synchronized(syncObj){
            return LibC.get_nprocs_conf();
        }
    }
    
    public static int getPageSize(){
        synchronized(syncObj){
            return LibC.getpagesize();
        }
    }
    
    public static long getTotalPhysPages(){
        synchronized(syncObj){
            return LibC.get_phys_pages();
        }
    }
    
    public static long getAvailablePhysPages(){
        synchronized(syncObj){
            return LibC.get_avphys_pages();
        }
    }
    
    public static BigInteger getTotalPhysBytes(){
        synchronized(syncObj){
            // Java monitors are reentrant, so the nested getPageSize and getTotalPhysPages calls
            // take the same lock again and both values are read in one hold. BigInteger keeps the
            // product exact: 4096 × 4,194,304 pages gives 17,179,869,184 bytes.
            return BigInteger.valueOf( getPageSize() )
                    .multiply(  BigInteger.valueOf(getTotalPhysPages()) );                    
        }
    }
    
    public static BigInteger getAvailablePhysBytes(){
        synchronized(syncObj){
            // Same computation with the available page count, which can differ from call to call
            // as memory is used and freed.
            return BigInteger.valueOf( getPageSize() )
                    .multiply(  BigInteger.valueOf(getAvailablePhysPages()) );
        }
    }
    
    /**
     * Информация о загрузки системы
     */
    public static class LoadAVG {        
        /**
         * Среднее значение загруженности системы за последнюю минуту
         */
        public double oneMinute = 0.0D;
        
        /**
         * Среднее значение загруженности системы за последние 5 минут
         */
        public double fiveMinutes = 0.0D;
        
        /**
         * Среднее значение загруженности системы за последние 15 минут
         */
        public double fifteenMinutes = 0.0D;
    }
    
    /**
     * Возвращает информацию о загрузке системы
     * @return информация о загрузке
     */
    public static LoadAVG getLoadAvg(){
        synchronized(syncObj){
            // The array starts at zero, and any sample the call does not fill stays zero.
            // getloadavg returns how many samples it wrote, so a return of 1 leaves fiveMinutes
            // and fifteenMinutes at 0.0.
            double loadavg[] = new double[]{0D,0D,0D};
            int r = LibC.getloadavg(loadavg, loadavg.length);
            if( r==-1 ) {
                // errno is read immediately after the failed call, before strerror or any other
                // LibC call could change it, so the code and message describe this failure.
                int err = LibC.errno();
                String mes = LibC.strerror( err );
                throw new StdErr(err, mes);
            }
            
            LoadAVG load = new LoadAVG();                
            load.oneMinute = loadavg[0];
            load.fiveMinutes = loadavg[1];
            load.fifteenMinutes = loadavg[2];
            return load;
        }
    }
}
