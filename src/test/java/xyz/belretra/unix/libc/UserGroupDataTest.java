/*
 * Checks UserGroupData's cached lookups against UserGroupInfo's direct listings. It covers lookup
 * by ID and by name, group membership in both directions, loading on a fresh instance, reloading
 * when the cache time is 0, and that /etc/group is not left open after the groups are listed.
 */
package xyz.belretra.unix.libc;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import xyz.belretra.unix.linux.Process;

public class UserGroupDataTest {
    /**
     * Collects the names in a sorted set so comparisons ignore order.
     */
    private static Set<String> names(UserInfo[] users){
        Set<String> names = new TreeSet<String>();
        for( UserInfo user : users )names.add(user.getName());
        return names;
    }

    @Test
    public void looksUpUsersAndGroups() {
        UserGroupData data = new UserGroupData();
        assertEquals(UserGroupInfo.getUsers().length, data.getUserInfos().length);

        UserInfo root = data.getUserInfoByID(0);
        assertEquals("root", root.getName());
        assertEquals("/root", root.getDir());
        // Same object, not only an equal one: lookups by ID and by name share the cached entries.
        assertSame(root, data.getUserInfoByName("root"));
        assertSame(root, data.getUsersInfoByName("root")[0]);
        assertNull(data.getUserInfoByName("no-such-user"));
        // An unknown ID gives an empty array from the plural lookups and null from the single
        // ones.
        assertEquals(0, data.getUsersInfoByID(-5).length);

        GroupInfo rootGroup = data.getGroupInfoByName("root");
        assertEquals(0, rootGroup.getGID());
        assertSame(rootGroup, data.getGroupInfoByID(0));
        assertTrue(Arrays.asList(data.getUserGroups(root)).contains(rootGroup));
        assertNull(data.getGroupInfoByID(-5));
    }

    @Test
    public void matchesUsersAndGroupsByMemberNames() {
        UserGroupData data = new UserGroupData();
        for( GroupInfo group : data.getGroupInfos() ){
            Set<String> members = new TreeSet<String>();
            for( String name : group.getUsers() ){
                // Only members that exist as users are counted, because a group can name users
                // that have no user entry.
                if( data.getUserInfoByName(name)!=null )members.add(name);
            }
            assertEquals(group.getName(), members, names(data.getGroupUsers(group)));
            for( String name : members ){
                UserInfo user = data.getUserInfoByName(name);
                assertTrue(Arrays.asList(data.getUserGroups(user)).contains(group));
            }
        }
    }

    @Test
    public void loadsDataForMembershipLookupsOnFreshInstance() {
        UserInfo root = UserGroupInfo.getUsers()[0];
        // No lookup has run on this new instance, so getUserGroups must load the data by itself.
        GroupInfo[] groups = new UserGroupData().getUserGroups(root);
        assertTrue(groups.length>0);
        UserGroupData loaded = new UserGroupData();
        for( GroupInfo group : UserGroupInfo.getGroups() ){
            Set<String> members = new TreeSet<String>();
            for( String name : group.getUsers() ){
                if( loaded.getUserInfoByName(name)!=null )members.add(name);
            }
            // A new instance is made for each group, so getGroupUsers is also tested with no data
            // loaded beforehand.
            assertEquals(group.getName(), members, names(new UserGroupData().getGroupUsers(group)));
        }
    }

    @Test
    public void reloadsWhenCacheTimeIsZero() {
        UserGroupData data = new UserGroupData();
        // While the cache is valid, repeated lookups return the same object.
        assertSame(data.getUserInfoByID(0), data.getUserInfoByID(0));
        data.setMaxCahceTime(0);
        // With a maximum cache time of 0, every call reloads, so each call gives a new object.
        assertNotSame(data.getUserInfoByID(0), data.getUserInfoByID(0));
    }

    @Test
    public void closesGroupDatabaseAfterListing() {
        UserGroupInfo.getGroups();
        File[] open = Process.createSelf().getFiles();
        // After the listing, /etc/group must not be among this process's open files.
        assertFalse(Arrays.asList(open).contains(new File("/etc/group")));
    }
}
