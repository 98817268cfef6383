/*
 * Caches the user and group lists read by UserGroupInfo and indexes them by numeric id and by
 * name, reloading everything when the cache is empty or older than maxCahceTime milliseconds. Each
 * public lookup first calls checkCache, which may call refresh. refresh reloads both lists, clears
 * the per-user and per-group membership memos and rebuilds the four index maps from the new lists.
 * Several entries may share an id or a name, so each index maps a key to an array of all matching
 * entries in enumeration order, and the single-result lookups return the first. The index lookups
 * and the rebuilds synchronize on the instance.
 */
package xyz.belretra.unix.libc;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserGroupData {
    private static void logFine(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object... args){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex){
        Logger.getLogger(UserGroupData.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    /**
     * Snapshot from the last refresh; null until the first lookup triggers one.
     */
    private UserInfo[] usersInfo = null;
    private GroupInfo[] groupsInfo = null;
    /**
     * Time of the last refresh; null means the cache was never filled.
     */
    private Date refreshDate = null;
    
    /**
     * Cache lifetime in milliseconds, 15 minutes by default (1000 * 60 * 15 = 900000); 0 reloads
     * on every lookup, and a negative value never reloads after the first load.
     */
    private long maxCahceTime = 1000 * 60 * 15;

    public long getMaxCahceTime() {
        return maxCahceTime;
    }

    public void setMaxCahceTime(long maxCahceTime) {
        this.maxCahceTime = maxCahceTime;
    }
    
    /**
     * Rebuilt wholesale by refresh from the current lists and never updated entry by entry.
     */
    private Map<Integer,UserInfo[]> userByID = new HashMap<Integer,UserInfo[]>();
    private Map<Integer,GroupInfo[]> groupByID = new HashMap<Integer,GroupInfo[]>();
    
    private Map<String,UserInfo[]> userByName = new HashMap<String, UserInfo[]>();
    private Map<String,GroupInfo[]> groupByName = new HashMap<String, GroupInfo[]>();
    
    /**
     * Appends each entry by copying its name's array into one a slot longer, so a stored array
     * never changes after it is put in the map. Example: two entries named root give an array of
     * length 1 after the first and a new array of length 2 after the second.
     */
    private synchronized void rebuild_userByName(){
        userByName.clear();
        for( UserInfo ui : usersInfo ){
            String name = ui.getName();
            
            UserInfo ua[] = userByName.containsKey(name) ? userByName.get(name) : null;
            if( ua==null )ua = new UserInfo[0];
            
            UserInfo nua[] = Arrays.copyOf(ua, ua.length+1);
            nua[nua.length-1] = ui;
            
            userByName.put(name,nua);            
        }
    }
    
    private synchronized void rebuild_groupByName(){
        groupByName.clear();
        for( GroupInfo gi : groupsInfo ){
            String name = gi.getName();
            
            GroupInfo ga[] = groupByName.containsKey(name) ? groupByName.get(name) : null;
            if( ga==null )ga = new GroupInfo[0];
            
            GroupInfo nga[] = Arrays.copyOf(ga, ga.length+1);
            nga[nga.length-1] = gi;
            
            groupByName.put(name,nga);            
        }        
    }
    
    /**
     * Same scheme keyed by uid; duplicate uids, such as several accounts sharing 0, all land in
     * one array.
     */
    private synchronized void rebuild_userByID(){
        userByID.clear();
        for( UserInfo ui : usersInfo ){
            int uid = ui.getUID();
            
            UserInfo ua[] = userByID.containsKey(uid) ? userByID.get(uid) : null;
            if( ua==null )ua = new UserInfo[0];
            
            UserInfo nua[] = Arrays.copyOf(ua, ua.length+1);
            nua[nua.length-1] = ui;
            
            userByID.put(uid,nua);            
        }
    }
    
    private synchronized void rebuild_groupByID(){
        groupByID.clear();
        for( GroupInfo gi : groupsInfo ){
            int gid = gi.getGID();
            
            GroupInfo ga[] = groupByID.containsKey(gid) ? groupByID.get(gid) : null;
            if( ga==null )ga = new GroupInfo[0];
            
            GroupInfo nga[] = Arrays.copyOf(ga, ga.length+1);
            nga[nga.length-1] = gi;
            
            groupByID.put(gid,nga);            
        }        
    }
    
    /**
     * refreshDate is set before loading, so the cache age counts from the start of the reload. The
     * memo maps must be emptied because their keys are the previous info objects and their values
     * were computed from the old lists.
     */
    public synchronized void refresh(){
        refreshDate = new Date();
        
        usersInfo = UserGroupInfo.getUsers();        
        groupsInfo = UserGroupInfo.getGroups();
        
        groupByUser.clear();
        userByGroup.clear();
        
        rebuild_userByID();
        rebuild_groupByID();
        rebuild_userByName();
        rebuild_groupByName();
    }
    
    /**
     * A negative lifetime only triggers the first load. If the clock reads earlier than
     * refreshDate, delta is zero or negative and no reload happens. Example: with the default
     * 900000 and a refresh 900001 ms ago, delta exceeds the limit and refresh runs; at exactly
     * 900000 it does not.
     */
    private synchronized void checkCache(){
        if( refreshDate==null ){
            refresh();
            return;
        }
        if( maxCahceTime==0 ){
            refresh();
            return;
        }
        if( maxCahceTime>0 ){
            Date now = new Date();
            long delta = now.getTime()-refreshDate.getTime();
            if( delta>0 ){
                if( delta>maxCahceTime ){
                    refresh();
                    return;
                }
            }
        }
    }
    
    /**
     * Returns the cached array itself, not a copy, so changes made by the caller alter the cached
     * list until the next refresh.
     */
    public UserInfo[] getUserInfos(){
        checkCache();
        return usersInfo;
    }
    
    public GroupInfo[] getGroupInfos(){
        checkCache();
        return groupsInfo;
    }
    
    /**
     * Returns the first entry with this uid in enumeration order, or null when there is none;
     * getUsersInfoByID returns all of them.
     */
    public synchronized UserInfo getUserInfoByID(int uid){
        checkCache();
        if( userByID.containsKey(uid) ){
            UserInfo ua[] = userByID.get(uid);
            if( ua!=null && ua.length>0 ){
                return ua[0];
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    public synchronized UserInfo getUserInfoByName(String name){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        checkCache();
        if( userByName.containsKey(name) ){
            UserInfo ua[] = userByName.get(name);
            if( ua!=null && ua.length>0 ){
                return ua[0];
            }
        }
        return null;
    }
    
    /**
     * Returns the stored index array itself, which callers must not modify; an unknown uid gives a
     * new empty array rather than null.
     */
    public synchronized UserInfo[] getUsersInfoByID(int uid){
        checkCache();
        if( userByID.containsKey(uid) ){
            return userByID.get(uid);
        }else{
            return new UserInfo[0];
        }
    }

    public synchronized UserInfo[] getUsersInfoByName(String name){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        checkCache();
        if( userByName.containsKey(name) ){
            return userByName.get(name);
        }else{
            return new UserInfo[0];
        }
    }
    
    public synchronized GroupInfo getGroupInfoByID(int gid){
        checkCache();
        if( groupByID.containsKey(gid) ){
            GroupInfo ga[] = groupByID.get(gid);
            if( ga!=null && ga.length>0 ){
                return ga[0];
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    public synchronized GroupInfo[] getGroupsInfoByID(int gid){
        checkCache();
        if( groupByID.containsKey(gid) ){
            return groupByID.get(gid);
        }else{
            return new GroupInfo[0];
        }
    }
    
    /**
     * null is rejected before the cache check; an unknown name returns null rather than throwing.
     */
    public synchronized GroupInfo getGroupInfoByName(String name){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        checkCache();
        if( groupByName.containsKey(name) ){
            GroupInfo ga[] = groupByName.get(name);
            if( ga!=null && ga.length>0 ){
                return ga[0];
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    public synchronized GroupInfo[] getGroupsInfoByName(String name){
        if( name==null )throw new IllegalArgumentException( "name==null" );
        checkCache();
        if( groupByName.containsKey(name) ){
            return groupByName.get(name);
        }else{
            return new GroupInfo[0];
        }
    }    
    
    /**
     * Memo from a user object to its computed groups; lookups rely on UserInfo equality, and
     * refresh empties it.
     */
    private Map<UserInfo, GroupInfo[]> groupByUser = new HashMap<UserInfo, GroupInfo[]>();
    
    /**
     * Возвращает группы пользователя
     * @param ui Пользователь
     * @return массив GroupInfo
     */
    public synchronized GroupInfo[] getUserGroups(UserInfo ui){
        // Memoized per user object until refresh clears the map.
        if( ui==null )throw new IllegalArgumentException( "ui==null" );
        checkCache();
        if( groupByUser.containsKey(ui) ){
            return groupByUser.get(ui);
        }else{
            GroupInfo[] gia = getUserGroups_0(ui);
            groupByUser.put(ui, gia);
            return gia;
        }
    }
    
    /**
     * A group counts when it is the user's primary gid or lists the user's name as a member, and
     * the set keeps a group matched both ways only once. Example: alice with gid 100, group users
     * (100, no members) and group wheel (10, members [alice]) gives both groups. Result order
     * follows the HashSet, not the group list.
     */
    private GroupInfo[] getUserGroups_0(UserInfo ui){
        if( ui==null )throw new IllegalArgumentException( "ui==null" );
        Set<GroupInfo> res = new HashSet<GroupInfo>();
        for( GroupInfo gi : groupsInfo ){
            if( ui.getGID()==gi.getGID() ){
                res.add(gi);
            }
            String userName = ui.getName();
            for( String gu : gi.getUsers() ){
                if( userName.equals(gu) ){
                    res.add(gi);
                }
            }
        }
        return res.toArray(new GroupInfo[0]);
    }
    
    /**
     * Memo from a group object to its member users, emptied by refresh.
     */
    private Map<GroupInfo, UserInfo[]> userByGroup = new HashMap<GroupInfo, UserInfo[]>();

    /**
     * Возвращает всех пользователей принадлежащих группе
     * @param gi Группа
     * @return массив UserInfo
     */
    public synchronized UserInfo[] getGroupUsers(GroupInfo gi){
        if( gi==null )throw new IllegalArgumentException( "gi==null" );
        checkCache();
        if( userByGroup.containsKey(gi) ){
            return userByGroup.get(gi);
        }else{
            UserInfo[] uia = getGroupUsers_0(gi);
            userByGroup.put(gi,uia);
            return uia;
        }
    }
    
    /**
     * Only users named in the group's member list are returned, so users whose primary gid is this
     * group but who are not listed do not appear, unlike in getUserGroups_0. A name may map to
     * several users, and all of them are added.
     */
    private UserInfo[] getGroupUsers_0(GroupInfo gi){
        if( gi==null )throw new IllegalArgumentException( "gi==null" );
        Set<UserInfo> res = new HashSet<UserInfo>();
        for( String gu : gi.getUsers() ){
            if( userByName.containsKey(gu) ){
                UserInfo[] ua = getUsersInfoByName(gu);
                for( UserInfo ui : ua ){
                    res.add(ui);
                }
            }
        }
        return res.toArray(new UserInfo[0]);
    }
}
