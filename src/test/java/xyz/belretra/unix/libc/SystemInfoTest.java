/*
 * Compares ProcessInfo and ResourcesInfo with the kernel's own text in /proc. The status, meminfo
 * and loadavg files are read into maps or number arrays, then checked against what the library
 * returns.
 */
package xyz.belretra.unix.libc;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import xyz.belretra.unix.utils.FileUtil;
import xyz.belretra.unix.utils.TextUtil;

/**
 * The current process and the machine's resources, compared with what /proc says.
 */
public class SystemInfoTest {
    /**
     * Each "Key: value" line becomes an entry. The split limit of 2 keeps any later colons in the
     * value, and lines without a colon are dropped. An unreadable file gives null text, which
     * splitNewLines turns into no lines, so the map is empty.
     */
    private static Map<String,String> procFile(String path){
        Map<String,String> values = new HashMap<String,String>();
        for( String line : TextUtil.splitNewLines(FileUtil.readAsString(path)) ){
            String[] kv = line.split(":\\s*", 2);
            if( kv.length==2 )values.put(kv[0], kv[1].trim());
        }
        return values;
    }

    private static int[] numbers(String text){
        // Whitespace-separated integers, e.g. "1000 1000 1000 1000" gives four ints. An empty
        // value gives an empty array.
        return text.isEmpty() ? new int[0] : Arrays.stream(text.split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    @Test
    public void describesCurrentProcess() {
        Map<String,String> status = procFile("/proc/self/status");
        assertEquals(Integer.parseInt(status.get("Pid")), ProcessInfo.getPID());
        assertEquals(Integer.parseInt(status.get("PPid")), ProcessInfo.getParentPID());
        int[] uids = numbers(status.get("Uid"));
        int[] gids = numbers(status.get("Gid"));
        // Uid and Gid list the real, effective, saved and filesystem IDs. Only the first two are
        // compared.
        assertArrayEquals(new int[]{uids[0], uids[1], gids[0], gids[1]},
            new int[]{ProcessInfo.getUID(), ProcessInfo.getEUID(), ProcessInfo.getGID(), ProcessInfo.getEGID()});

        int[] groups = ProcessInfo.getGroupsID();
        // The library's group order is not relied on, so the array is sorted before it is compared
        // with the /proc line.
        Arrays.sort(groups);
        assertArrayEquals(numbers(status.get("Groups")), groups);

        assertEquals(System.getProperty("user.name"), ProcessInfo.getLogin());
        // the second call goes through the source the first one chose
        assertEquals(System.getProperty("user.name"), ProcessInfo.getLogin());
    }

    @Test
    public void describesResources() {
        assertTrue(ResourcesInfo.getAvailableProcessors()>0);
        assertTrue(ResourcesInfo.getAvailableProcessors()<=ResourcesInfo.getProcessors());

        // MemTotal is in kB, e.g. "16303636 kB" gives 16303636*1024 bytes.
        long memTotalKB = Long.parseLong(procFile("/proc/meminfo").get("MemTotal").split(" ")[0]);
        assertEquals(BigInteger.valueOf(memTotalKB*1024), ResourcesInfo.getTotalPhysBytes());
        // Total bytes must also equal page size times page count.
        assertEquals(BigInteger.valueOf(ResourcesInfo.getPageSize()*ResourcesInfo.getTotalPhysPages()),
            ResourcesInfo.getTotalPhysBytes());
        BigInteger available = ResourcesInfo.getAvailablePhysBytes();
        assertTrue(available.signum()>0 && available.compareTo(ResourcesInfo.getTotalPhysBytes())<=0);

        String[] proc = FileUtil.readAsString("/proc/loadavg").split(" ");
        ResourcesInfo.LoadAVG load = ResourcesInfo.getLoadAvg();
        // Load can change between the two reads, so a 0.5 tolerance is allowed.
        assertEquals(Double.parseDouble(proc[0]), load.oneMinute, 0.5);
        assertEquals(Double.parseDouble(proc[1]), load.fiveMinutes, 0.5);
        assertEquals(Double.parseDouble(proc[2]), load.fifteenMinutes, 0.5);
    }
}
