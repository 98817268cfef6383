package xyz.belretra.unix.linux;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import xyz.belretra.unix.libc.StdErr;

/**
 * Список процессов, владелец своих процессов
 */
public class ProcessList extends ArrayList<Process> {
    private static Pattern procFileNamePattern = Pattern.compile("^\\d+$");

    /**
     * Empties the list and reads every /proc/&lt;PID&gt; directory again. Each process gets this
     * list as its owner. A process that ends while it is being read is left out.
     */
    public void refresh(){
        clear();
        File[] procDirs = new File("/proc").listFiles();
        if( procDirs==null )return;
        for( File procDir : procDirs ){
            if( !procFileNamePattern.matcher(procDir.getName()).matches() )continue;
            try{
                Process proc = Process.createFrom(this, procDir);
                if( procDir.exists() )add(proc);
            }catch( StdErr ex ){
                // the process ended between the checks and the reads in Process
            }
        }
    }
}
