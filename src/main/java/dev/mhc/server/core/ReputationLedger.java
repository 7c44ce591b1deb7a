/*
 * Keeps each player's hero reputation and villain notoriety, each as a lifetime total and a season
 * score, plus a bounded audit trail of numbered events. Public methods are synchronized and never
 * edit a Profile in place. Each change builds a new immutable Profile and puts it in the map.
 * Every change method except touch also records an Event through append. append assigns the next
 * id and drops the oldest events, with their keys, once auditLimit is passed. NPC awards are
 * deduplicated by event key only while that key's event is still retained. Rankings are built from
 * season scores per board.
 */
package dev.mhc.server.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ReputationLedger {
    /**
     * parse trims and upper-cases with the root locale, so " Hero " gives HERO. A null value
     * throws NullPointerException. Any other unknown text is rethrown with a fixed message listing
     * the three choices. id gives the lower-case name used in messages.
     */
    public enum Faction { NEUTRAL, HERO, VILLAIN;
        public static Faction parse(String value){Objects.requireNonNull(value,"value");try{return Faction.valueOf(value.trim().toUpperCase(Locale.ROOT));}catch(IllegalArgumentException invalid){throw new IllegalArgumentException("Faction must be neutral, hero, or villain.");}}
        public String id(){return name().toLowerCase(Locale.ROOT);}
    }
    /**
     * Each board maps to the only faction whose members ranking lists on it. scoreName is the
     * human label for that board's score.
     */
    public enum Board { HERO, VILLAIN;
        public static Board parse(String value){Objects.requireNonNull(value,"value");try{return Board.valueOf(value.trim().toUpperCase(Locale.ROOT));}catch(IllegalArgumentException invalid){throw new IllegalArgumentException("Board must be hero or villain.");}}
        public Faction faction(){return this==HERO?Faction.HERO:Faction.VILLAIN;}
        public String scoreName(){return this==HERO?"hero reputation":"villain notoriety";}
    }
    /**
     * The constructor enforces that every counter is non-negative and that a season score never
     * exceeds the lifetime score of the same board. That is why score changes always move both
     * values together and newSeason can only zero the season side. windowStartedAt and
     * windowAwarded hold the rolling award window. revision rises by one on each replacement.
     */
    public record Profile(String name,Faction faction,long heroReputation,long villainNotoriety,long seasonHeroReputation,long seasonVillainNotoriety,int heroActivity,int villainActivity,boolean eligible,long revision,long windowStartedAt,long windowAwarded){public Profile{Objects.requireNonNull(name,"name");Objects.requireNonNull(faction,"faction");if(name.isBlank())throw new IllegalArgumentException("Reputation profile name cannot be blank");if(heroReputation<0||villainNotoriety<0||seasonHeroReputation<0||seasonVillainNotoriety<0||heroActivity<0||villainActivity<0||revision<0||windowStartedAt<0||windowAwarded<0)throw new IllegalArgumentException("Reputation profile contains a negative counter");if(seasonHeroReputation>heroReputation||seasonVillainNotoriety>villainNotoriety)throw new IllegalArgumentException("Season score cannot exceed lifetime score");}
        public long lifetime(Board board){return board==Board.HERO?heroReputation:villainNotoriety;}public long seasonScore(Board board){return board==Board.HERO?seasonHeroReputation:seasonVillainNotoriety;}public int activity(Board board){return board==Board.HERO?heroActivity:villainActivity;}
    }
    /**
     * Only the lifetime delta is checked against the before and after values. The season side may
     * move differently. For example, setScore to 30 from lifetime 50 and season 20 records delta
     * -20 while season goes from 20 to 30.
     */
    public record Change(UUID player,String name,Faction faction,Board board,long delta,long lifetimeBefore,long lifetimeAfter,long seasonBefore,long seasonAfter){public Change{Objects.requireNonNull(player,"player");Objects.requireNonNull(name,"name");Objects.requireNonNull(faction,"faction");Objects.requireNonNull(board,"board");if(name.isBlank()||lifetimeBefore<0||lifetimeAfter<0||seasonBefore<0||seasonAfter<0||delta!=lifetimeAfter-lifetimeBefore)throw new IllegalArgumentException("Invalid reputation audit change");}}
    /**
     * Ids start at 1, and the change list is copied. The constructor rejects two changes for one
     * player, so an event changes each player at most once.
     */
    public record Event(long id,long timestamp,UUID eventKey,String actor,String reason,List<Change> changes){public Event{Objects.requireNonNull(eventKey,"eventKey");Objects.requireNonNull(actor,"actor");Objects.requireNonNull(reason,"reason");Objects.requireNonNull(changes,"changes");if(id<1||timestamp<0||actor.isBlank()||reason.isBlank())throw new IllegalArgumentException("Invalid reputation audit event");changes=List.copyOf(changes);Set<UUID>participants=new HashSet<>();for(Change change:changes)if(!participants.add(change.player()))throw new IllegalArgumentException("Duplicate reputation participant");}}
    public record Award(UUID player,String name,Board board,long requestedPoints){public Award{Objects.requireNonNull(player,"player");Objects.requireNonNull(name,"name");Objects.requireNonNull(board,"board");if(name.isBlank()||requestedPoints<1)throw new IllegalArgumentException("Invalid reputation award");}}
    /**
     * processed is false with eventId 0 and an empty map when the key was already retained. The
     * granted map keeps insertion order, which is ascending player UUID from applyNpcEvent.
     */
    public record AwardResult(boolean processed,long eventId,Map<UUID,Long> granted){public AwardResult{granted=Collections.unmodifiableMap(new LinkedHashMap<>(granted));}}
    public record RankedProfile(int rank,UUID player,String name,long seasonScore,long lifetimeScore,int activity){}
    /**
     * retainedEventKeys mirrors exactly the keys of the events list, kept in step by append and
     * restore. Events are held oldest first. nextEventId is the id the next appended event
     * receives.
     */
    private final LinkedHashMap<UUID,Profile>profiles=new LinkedHashMap<>();private final ArrayList<Event>events=new ArrayList<>();private final HashSet<UUID>retainedEventKeys=new HashSet<>();private int season=1;private long nextEventId=1;
    public synchronized int season(){return season;}
    /**
     * Uses a fresh random key and no changes, but still counts toward auditLimit, so it can push
     * out old events and free their keys for reuse.
     */
    public synchronized Event note(String actor,String reason,long now,int auditLimit){return append(now,UUID.randomUUID(),actor,reason,List.of(),auditLimit);}
    /**
     * Saved next to events so restore can continue the id sequence without reusing an id.
     */
    public synchronized long nextEventId(){return nextEventId;}
    /**
     * profiles and events return snapshots, so later changes to the ledger are not seen through
     * them.
     */
    public synchronized Map<UUID,Profile>profiles(){return Collections.unmodifiableMap(new LinkedHashMap<>(profiles));}public synchronized List<Event>events(){return List.copyOf(events);}public synchronized Optional<Profile>find(UUID player){return Optional.ofNullable(profiles.get(Objects.requireNonNull(player,"player")));}
    /**
     * Creates a neutral, eligible profile with zero scores and its award window starting at
     * timestamp, or renames an existing profile and bumps its revision. Returns false only when
     * the name is unchanged. It never records an event.
     */
    public synchronized boolean touch(UUID player,String name,long timestamp){Objects.requireNonNull(player,"player");requireName(name);if(timestamp<0)throw new IllegalArgumentException("timestamp cannot be negative");Profile old=profiles.get(player);if(old==null){profiles.put(player,new Profile(name,Faction.NEUTRAL,0,0,0,0,0,0,true,0,timestamp,0));return true;}if(old.name().equals(name))return false;profiles.put(player,copy(old,name,old.faction(),old.heroReputation(),old.villainNotoriety(),old.seasonHeroReputation(),old.seasonVillainNotoriety(),old.heroActivity(),old.villainActivity(),old.eligible(),old.revision()+1,old.windowStartedAt(),old.windowAwarded()));return true;}
    /**
     * requireProfile runs first, so a player not seen before gets a neutral profile even when the
     * call then throws because neutral was requested. Scores are untouched. The reason string
     * carries the faction and the player UUID.
     */
    public synchronized Event setFaction(UUID player,String name,Faction faction,long timestamp,String actor,int auditLimit){Profile old=requireProfile(player,name,timestamp);Objects.requireNonNull(faction,"faction");if(old.faction()==faction)throw new IllegalStateException(name+" is already "+faction.id()+'.');profiles.put(player,copy(old,name,faction,old.heroReputation(),old.villainNotoriety(),old.seasonHeroReputation(),old.seasonVillainNotoriety(),old.heroActivity(),old.villainActivity(),old.eligible(),old.revision()+1,old.windowStartedAt(),old.windowAwarded()));return append(timestamp,UUID.randomUUID(),actor,"ADMIN_FACTION_"+faction.name()+':'+player,List.of(),auditLimit);}
    /**
     * Eligibility only affects ranking. Scores keep accumulating while a player is ineligible.
     */
    public synchronized Event setEligibility(UUID player,String name,boolean eligible,long timestamp,String actor,int auditLimit){Profile old=requireProfile(player,name,timestamp);if(old.eligible()==eligible)throw new IllegalStateException("Leaderboard eligibility is already "+eligible+'.');profiles.put(player,copy(old,name,old.faction(),old.heroReputation(),old.villainNotoriety(),old.seasonHeroReputation(),old.seasonVillainNotoriety(),old.heroActivity(),old.villainActivity(),eligible,old.revision()+1,old.windowStartedAt(),old.windowAwarded()));return append(timestamp,UUID.randomUUID(),actor,(eligible?"ADMIN_ELIGIBLE:":"ADMIN_INELIGIBLE:")+player,List.of(),auditLimit);}
    /**
     * The value is checked before any profile is touched. Both lifetime and season score become
     * the value.
     */
    public synchronized Event setScore(UUID player,String name,Board board,long value,long timestamp,String actor,String reason,int auditLimit){if(value<0)throw new IllegalArgumentException("Score cannot be negative.");Profile old=requireProfile(player,name,timestamp);return replaceScore(player,old,board,value,value,timestamp,actor,reason,auditLimit);}
    /**
     * The delta is applied to lifetime and season alike. Overflow becomes
     * IllegalArgumentException. With lifetime 50, season 20 and delta -30, the season result is
     * -10, so the call is rejected even though lifetime would stay 20.
     */
    public synchronized Event adjustScore(UUID player,String name,Board board,long delta,long timestamp,String actor,String reason,int auditLimit){Profile old=requireProfile(player,name,timestamp);long lifetime;long seasonal;try{lifetime=Math.addExact(old.lifetime(board),delta);seasonal=Math.addExact(old.seasonScore(board),delta);}catch(ArithmeticException overflow){throw new IllegalArgumentException("Score adjustment is outside the supported range.");}if(lifetime<0||seasonal<0)throw new IllegalArgumentException("Score adjustment would make a score negative.");return replaceScore(player,old,board,lifetime,seasonal,timestamp,actor,reason,auditLimit);}
    // Points are capped per kill and per rolling window; an event key still in the retained audit trail is ignored.
    public synchronized AwardResult applyNpcEvent(UUID eventKey,long timestamp,String reason,List<Award>awards,long maxPerKill,long windowMillis,long maxPerWindow,int auditLimit){Objects.requireNonNull(eventKey,"eventKey");Objects.requireNonNull(reason,"reason");Objects.requireNonNull(awards,"awards");if(timestamp<0||maxPerKill<1||windowMillis<1||maxPerWindow<1)throw new IllegalArgumentException("Invalid reputation award limits");if(retainedEventKeys.contains(eventKey))return new AwardResult(false,0,Map.of());LinkedHashMap<UUID,Long>granted=new LinkedHashMap<>();ArrayList<Change>changes=new ArrayList<>();Set<UUID>participants=new HashSet<>();for(Award award:awards.stream().sorted(Comparator.comparing(Award::player)).toList()){if(!participants.add(award.player()))continue;Profile old=requireProfile(award.player(),award.name(),timestamp);long windowStart=old.windowStartedAt();long windowAwarded=old.windowAwarded();if(timestamp<windowStart||timestamp-windowStart>=windowMillis){windowStart=timestamp;windowAwarded=0;}long allowance=Math.max(0,maxPerWindow-Math.min(maxPerWindow,windowAwarded));long points=Math.min(Math.min(award.requestedPoints(),maxPerKill),allowance);if(points<1)continue;long lifetime=saturatedAdd(old.lifetime(award.board()),points);long seasonal=saturatedAdd(old.seasonScore(award.board()),points);long actual=Math.min(lifetime-old.lifetime(award.board()),seasonal-old.seasonScore(award.board()));if(actual<1)continue;Profile updated=withAward(old,award.name(),award.board(),actual,windowStart,saturatedAdd(windowAwarded,actual));profiles.put(award.player(),updated);changes.add(new Change(award.player(),award.name(),old.faction(),award.board(),actual,old.lifetime(award.board()),updated.lifetime(award.board()),old.seasonScore(award.board()),updated.seasonScore(award.board())));granted.put(award.player(),actual);}Event event=append(timestamp,eventKey,"server",reason,changes,auditLimit);return new AwardResult(true,event.id(),granted);}
    /**
     * Throws before any change once the counter is at its maximum. The season is incremented
     * before the event so its reason carries the new number. Season scores and activity are
     * zeroed, and every award window restarts at timestamp. Lifetime scores, faction and
     * eligibility are kept.
     */
    public synchronized Event newSeason(long timestamp,String actor,int auditLimit){if(season==Integer.MAX_VALUE)throw new IllegalStateException("Season counter is exhausted.");season++;profiles.replaceAll((uuid,old)->copy(old,old.name(),old.faction(),old.heroReputation(),old.villainNotoriety(),0,0,0,0,old.eligible(),old.revision()+1,timestamp,0));return append(timestamp,UUID.randomUUID(),actor,"ADMIN_NEW_SEASON_"+season,List.of(),auditLimit);}
    /**
     * A profile is listed only if it is eligible, has the board's faction, has activity above zero
     * and has at least minimumScore this season. Order is season score descending, then UUID
     * ascending. Ranks run 1, 2, 3 with no shared ranks for ties.
     */
    public synchronized List<RankedProfile>ranking(Board board,long minimumScore){Objects.requireNonNull(board,"board");if(minimumScore<0)throw new IllegalArgumentException("minimumScore cannot be negative");List<Map.Entry<UUID,Profile>>eligible=profiles.entrySet().stream().filter(entry->entry.getValue().eligible()&&entry.getValue().faction()==board.faction()&&entry.getValue().activity(board)>0&&entry.getValue().seasonScore(board)>=minimumScore).sorted(Comparator.<Map.Entry<UUID,Profile>>comparingLong(entry->entry.getValue().seasonScore(board)).reversed().thenComparing(Map.Entry::getKey)).toList();ArrayList<RankedProfile>ranked=new ArrayList<>(eligible.size());for(int index=0;index<eligible.size();index++){Map.Entry<UUID,Profile>entry=eligible.get(index);ranked.add(new RankedProfile(index+1,entry.getKey(),entry.getValue().name(),entry.getValue().seasonScore(board),entry.getValue().lifetime(board),entry.getValue().activity(board)));}return List.copyOf(ranked);}
    /**
     * Builds the whole ranking on each call. Empty when the player is filtered out.
     */
    public synchronized Optional<RankedProfile>rank(UUID player,Board board,long minimumScore){return ranking(board,minimumScore).stream().filter(entry->entry.player().equals(player)).findFirst();}
    /**
     * Builds a fresh ledger without locking. Profiles keep list order. Duplicate UUIDs are
     * rejected, and so are event ids that are not strictly increasing, repeated event keys and a
     * nextEventId not above the last id. The event count is not checked here; the next append
     * trims to its limit.
     */
    public static ReputationLedger restore(int season,List<Map.Entry<UUID,Profile>>profiles,List<Event>events,long nextEventId){if(season<1||nextEventId<1)throw new IllegalArgumentException("Invalid reputation save metadata");ReputationLedger ledger=new ReputationLedger();ledger.season=season;for(Map.Entry<UUID,Profile>entry:profiles)if(ledger.profiles.putIfAbsent(Objects.requireNonNull(entry.getKey()),Objects.requireNonNull(entry.getValue()))!=null)throw new IllegalArgumentException("Duplicate reputation UUID");long previous=0;for(Event event:events){if(event.id()<=previous||!ledger.retainedEventKeys.add(event.eventKey()))throw new IllegalArgumentException("Invalid reputation audit sequence");ledger.events.add(event);previous=event.id();}if(nextEventId<=previous)throw new IllegalArgumentException("Invalid next reputation event ID");ledger.nextEventId=nextEventId;return ledger;}
    /**
     * Because touch runs first, every admin or award call also stores the name passed in, and the
     * lookup never returns null.
     */
    private Profile requireProfile(UUID player,String name,long timestamp){touch(player,name,timestamp);return profiles.get(player);}
    /**
     * Shared by setScore and adjustScore. Activity becomes 0 when the season score reaches 0;
     * otherwise it is the old count but at least 1, so an admin-set score can make a player
     * rankable. The award window is left alone. The event gets a random key.
     */
    private Event replaceScore(UUID player,Profile old,Board board,long lifetime,long seasonal,long timestamp,String actor,String reason,int auditLimit){Objects.requireNonNull(board,"board");int activity=valueActivity(old,board,seasonal);Profile updated=board==Board.HERO?copy(old,old.name(),old.faction(),lifetime,old.villainNotoriety(),seasonal,old.seasonVillainNotoriety(),activity,old.villainActivity(),old.eligible(),old.revision()+1,old.windowStartedAt(),old.windowAwarded()):copy(old,old.name(),old.faction(),old.heroReputation(),lifetime,old.seasonHeroReputation(),seasonal,old.heroActivity(),activity,old.eligible(),old.revision()+1,old.windowStartedAt(),old.windowAwarded());profiles.put(player,updated);Change change=new Change(player,old.name(),old.faction(),board,lifetime-old.lifetime(board),old.lifetime(board),lifetime,old.seasonScore(board),seasonal);return append(timestamp,UUID.randomUUID(),actor,reason,List.of(change),auditLimit);}
    /**
     * applyNpcEvent handles awards in UUID order and skips any repeat of a player. Its window
     * restarts when timestamp is before the start or at least windowMillis later. It grants the
     * smallest of the request, maxPerKill and the window's remaining allowance. With maxPerKill
     * 10, maxPerWindow 25, 20 already awarded and 15 requested, 5 is granted and windowAwarded
     * becomes 25. This helper adds those points with saturation and increments one activity
     * counter, which stops at Integer.MAX_VALUE.
     */
    private Profile withAward(Profile old,String name,Board board,long points,long windowStart,long windowAwarded){if(board==Board.HERO)return copy(old,name,old.faction(),saturatedAdd(old.heroReputation(),points),old.villainNotoriety(),saturatedAdd(old.seasonHeroReputation(),points),old.seasonVillainNotoriety(),old.heroActivity()+(old.heroActivity()==Integer.MAX_VALUE?0:1),old.villainActivity(),old.eligible(),old.revision()+1,windowStart,windowAwarded);return copy(old,name,old.faction(),old.heroReputation(),saturatedAdd(old.villainNotoriety(),points),old.seasonHeroReputation(),saturatedAdd(old.seasonVillainNotoriety(),points),old.heroActivity(),old.villainActivity()+(old.villainActivity()==Integer.MAX_VALUE?0:1),old.eligible(),old.revision()+1,windowStart,windowAwarded);}
    // Events beyond auditLimit are dropped oldest first, together with their keys.
    private Event append(long timestamp,UUID eventKey,String actor,String reason,List<Change>changes,int auditLimit){if(auditLimit<1)throw new IllegalArgumentException("auditLimit must be positive");if(nextEventId==Long.MAX_VALUE)throw new IllegalStateException("Reputation event sequence is exhausted");Event event=new Event(nextEventId++,timestamp,eventKey,actor,reason,changes);events.add(event);retainedEventKeys.add(eventKey);while(events.size()>auditLimit){Event removed=events.remove(0);retainedEventKeys.remove(removed.eventKey());}return event;}
    /**
     * copy ignores its first argument and builds a new Profile from the rest. saturatedAdd clamps
     * at Long.MAX_VALUE for a positive right operand. Awards near the top therefore shrink, and
     * applyNpcEvent skips a grant of 0. valueActivity and requireName back replaceScore and touch.
     */
    private static Profile copy(Profile ignored,String name,Faction faction,long hero,long villain,long seasonHero,long seasonVillain,int heroActivity,int villainActivity,boolean eligible,long revision,long windowStartedAt,long windowAwarded){return new Profile(name,faction,hero,villain,seasonHero,seasonVillain,heroActivity,villainActivity,eligible,revision,windowStartedAt,windowAwarded);}private static long saturatedAdd(long left,long right){return right>0&&left>Long.MAX_VALUE-right?Long.MAX_VALUE:left+right;}private static int valueActivity(Profile old,Board board,long seasonal){if(seasonal==0)return 0;return Math.max(1,old.activity(board));}private static void requireName(String name){Objects.requireNonNull(name,"name");if(name.isBlank())throw new IllegalArgumentException("Player name cannot be blank");}
}
