/*
 * Keeps cooldown expiry ticks per validated key (move, hashed recipe, or server-control), plus one
 * global expiry and one safety expiry that callers may include. requireReady is meant to run
 * before an action and start after it, and together they hold the map to LIMIT entries by purging
 * expired ones first. A book built with the default constructor starts with the legacy-import flag
 * set, and importLegacy applies its safety cooldown once.
 */
package dev.mhc.server.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AfoCooldownBook {
    public static final int LIMIT=2048; private final LinkedHashMap<String,Long> expiries=new LinkedHashMap<>(); private long globalExpiry; private long legacyExpiry; private boolean needsLegacyImport;
    public AfoCooldownBook(){this(Map.of(),0,0,true);}
    /**
     * Rejects the whole save if there are more than LIMIT entries, negative clocks, a bad key, or
     * a null or nonpositive expiry.
     */
    public AfoCooldownBook(Map<String,Long> source,long global,long legacy,boolean needsImport){if(source.size()>LIMIT||global<0||legacy<0)throw new IllegalArgumentException("Invalid cooldown save limits.");source.forEach((key,value)->{requireKey(key);if(value==null||value<=0)throw new IllegalArgumentException("Invalid cooldown expiry.");expiries.put(key,value);});globalExpiry=global;legacyExpiry=legacy;needsLegacyImport=needsImport;}
    public Map<String,Long> expiries(){return Map.copyOf(expiries);} public long globalExpiry(){return globalExpiry;} public long legacyExpiry(){return legacyExpiry;} public boolean needsLegacyImport(){return needsLegacyImport;}
    /**
     * Takes the latest of the key's expiry and, when requested, the global and safety expiries,
     * then clamps the wait into 0..Integer.MAX_VALUE. With a key expiry of 150, a global expiry of
     * 200 and now at 120 with global on, the result is 80.
     */
    public int remaining(String key,long now,boolean global,boolean safety){requireKey(key);if(now<0)throw new IllegalArgumentException("Invalid cooldown clock.");long until=expiries.getOrDefault(key,0L);if(global)until=Math.max(until,globalExpiry);if(safety)until=Math.max(until,legacyExpiry);return (int)Math.min(Integer.MAX_VALUE,Math.max(0,until-now));}
    /**
     * A new key is refused only when the map is full and no entry has expired, because start can
     * free only expired entries.
     */
    public void requireReady(String key,long now,boolean safety){int remaining=remaining(key,now,true,safety);if(remaining>0)throw new IllegalStateException("Cooldown: "+remaining+" ticks remain.");if(!expiries.containsKey(key)&&expiries.size()>=LIMIT&&expiries.values().stream().noneMatch(value->value<=now))throw new IllegalStateException("Too many active AFO cooldown records; wait for a cooldown to expire.");}
    /**
     * Both expiries are computed, and so validated, before anything changes. Expired entries are
     * purged, and a zero-tick key is not stored. merge with max means a shorter cooldown never
     * cuts an existing one short, and the global expiry likewise only grows.
     */
    public void start(String key,long now,int ticks,int global){requireKey(key);long expiry=expiry(now,ticks),globalAt=expiry(now,global);expiries.entrySet().removeIf(entry->entry.getValue()<=now);if(ticks>0){if(!expiries.containsKey(key)&&expiries.size()>=LIMIT)throw new IllegalStateException("Too many active AFO cooldown records.");expiries.merge(key,expiry,Math::max);}globalExpiry=Math.max(globalExpiry,globalAt);}
    public void global(long now,int ticks){globalExpiry=Math.max(globalExpiry,expiry(now,ticks));} public void safety(long now,int ticks){legacyExpiry=Math.max(legacyExpiry,expiry(now,ticks));} public void requireLegacyImport(){needsLegacyImport=true;} public void importLegacy(long now,int ticks){if(needsLegacyImport){safety(now,ticks);needsLegacyImport=false;}}
    public static String move(String dispatch){if(dispatch==null||!dispatch.matches("[a-z0-9_]{1,64}_[0-9]{1,2}"))throw new IllegalArgumentException("Invalid native move: "+dispatch);return "move:"+dispatch;}
    /**
     * Deduplicating and sorting make the key independent of ingredient order, so ["b","a","a"]
     * hashes as "a+b". The 64-character SHA-256 hex matches requireKey's recipe pattern, and the
     * 32-item limit applies before deduplication.
     */
    public static String recipe(List<String> ingredients){if(ingredients.isEmpty()||ingredients.size()>32)throw new IllegalArgumentException("Invalid cooldown recipe.");String joined=String.join("+",ingredients.stream().distinct().sorted().toList());try{return "recipe:"+HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(joined.getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException impossible){throw new IllegalStateException(impossible);}}
    /**
     * The sum saturates at Long.MAX_VALUE rather than wrapping.
     */
    private static long expiry(long now,int ticks){if(now<0||ticks<0)throw new IllegalArgumentException("Cooldown clock and duration must be nonnegative.");return now>Long.MAX_VALUE-ticks?Long.MAX_VALUE:now+ticks;} public static void requireKey(String key){if(key==null||!(key.matches("move:[a-z0-9_]{1,64}_[0-9]{1,2}")||key.matches("recipe:[0-9a-f]{64}")||key.matches("mhc_server_control:[a-z0-9_/-]{1,96}")))throw new IllegalArgumentException("Invalid AFO cooldown key.");}
}
