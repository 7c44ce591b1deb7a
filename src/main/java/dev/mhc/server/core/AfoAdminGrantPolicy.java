/*
 * Validates an admin grant of extra copies of one quirk to an All For One holder. It returns a
 * Plan that pairs the untouched before state with a new after state, and it builds the normalised
 * audit text for the grant.
 */
package dev.mhc.server.core;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

public final class AfoAdminGrantPolicy {
    public static final int MAX_GRANT_AMOUNT=64,MAX_TOTAL_STOCK=4096,MAX_AUDIT_REASON_LENGTH=160;
    public record Plan(String quirk,int amount,AfoHistory.State before,AfoHistory.State after){public Plan{Objects.requireNonNull(quirk,"quirk");Objects.requireNonNull(before,"before");Objects.requireNonNull(after,"after");}}
    private AfoAdminGrantPolicy(){}
    /**
     * The checks run in this order: the primary must be allforone, then the id, then membership of
     * the recognised set after canonicalising both sides, then the amount range of 1..64. The new
     * count is computed as a long to catch int overflow. The running total starts at amount and
     * fails as soon as it passes 4096; a grant of 64 onto 4050 existing copies throws. The stock
     * is copied into a new map, so before keeps its own map, and recipes carry over.
     */
    public static Plan plan(String requested,int amount,Set<String> recognized,AfoHistory.State before){Objects.requireNonNull(recognized,"recognized quirks");Objects.requireNonNull(before,"before state");if(!before.primary().equals("allforone"))throw new IllegalStateException("The target must have All For One as their primary quirk.");String id=AfoStockPolicy.canonical(requested);if(id.isEmpty()||id.equals("allforone"))throw new IllegalArgumentException("Choose a recognized non-All-For-One quirk.");if(recognized.stream().map(AfoStockPolicy::canonical).noneMatch(id::equals))throw new IllegalArgumentException("Unknown quirk ID. Use /quirk list.");if(amount<1||amount>MAX_GRANT_AMOUNT)throw new IllegalArgumentException("Amount must be between 1 and "+MAX_GRANT_AMOUNT+".");long current=before.stock().getOrDefault(id,0);long next=current+amount;if(next>Integer.MAX_VALUE)throw new IllegalStateException("That stored quirk count would overflow.");long total=amount;for(int value:before.stock().values()){total+=value;if(total>MAX_TOTAL_STOCK)throw new IllegalStateException("AFO total stock cannot exceed "+MAX_TOTAL_STOCK+" copies.");}var stock=new LinkedHashMap<String,Integer>(before.stock());stock.put(id,(int)next);return new Plan(id,amount,before,new AfoHistory.State(before.primary(),stock,before.recipes()));}
    /**
     * Null becomes empty, control-character runs and whitespace runs collapse to single spaces,
     * and blank input takes the default. The 160-character limit applies before the prefix is
     * added, so "  spawn\n\nfix " becomes "spawn fix".
     */
    public static String auditReason(String raw){String reason=(raw==null?"":raw).trim().replaceAll("\\p{Cntrl}+"," ").replaceAll("\\s+"," ");if(reason.isEmpty())reason="administrative grant";if(reason.length()>MAX_AUDIT_REASON_LENGTH)throw new IllegalArgumentException("Audit reason must be at most "+MAX_AUDIT_REASON_LENGTH+" characters.");return "ADMIN_AFO_STOCK_GRANT: "+reason;}
}
