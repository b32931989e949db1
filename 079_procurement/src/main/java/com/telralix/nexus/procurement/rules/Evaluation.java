/*
 * Records a request's final resolution together with each rule's vote, in the order the votes were
 * added. toString and formatRule render these as a multi-line report.
 */
package com.telralix.nexus.procurement.rules;

import com.telralix.nexus.procurement.Resolution;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluation Result represents a results of a request being approved or disapproved by rules.
 */
public class Evaluation
{

    /**
     * The resolution.
     */
    private Resolution resolution;

    /**
     * The participating rule list. This list lists all rules that voted on a request, together with their votes.
     */
    private final List<ProcurementRuleVote> voters = new ArrayList<ProcurementRuleVote>();

    /**
     * Constructor.
     */
    public Evaluation()
    {
        super();
    }
    
    public Resolution getResolution()
    {
        return resolution;
    }

    public void setResolution( Resolution resolution )
    {
        this.resolution = resolution;
    }

    /**
     * Votes are appended, never replaced, so a rule added twice is listed twice.
     */
    public void addParticipatingRule( ProcurementRule rule, Resolution vote )
    {
        voters.add( new ProcurementRuleVote( rule, vote ) );
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // super.toString() is Object's identity form, which tells evaluations apart in the header.
        // Each vote then gets its own " * ... voted ..." line.
        sb.append( "Evaluation (" + super.toString() + ") with resolution [" + getResolution()
            + "] has participated rules:\n" );
        for ( ProcurementRuleVote vote : this.voters )
        {
            sb.append( " * " + formatRule( vote.getRule() ) + " voted " + vote.getVote() + "\n" );
        }

        return sb.toString();
    }

    /**
     * Example: a rule with id "r1", type name "N" and type string "t" formats as [Rule ID="r1",
     * type="N" (t), coordinates=(...)], with the coordinate's toString inside the parentheses.
     */
    public static String formatRule( ProcurementRule rule )
    {
        return "[Rule ID=\"" + rule.getId() + "\", type=\"" + rule.getRuleType().getName() + "\" ("
            + rule.getRuleType().getType() + "), coordinates=(" + rule.getArtifactCoordinate().toString() + ")]";
    }

    /**
     * Pair of a rule and its vote with final fields, used only inside Evaluation.
     */
    private static class ProcurementRuleVote
    {
        private final ProcurementRule rule;

        private final Resolution vote;

        public ProcurementRuleVote( ProcurementRule rule, Resolution vote )
        {
            this.rule = rule;
            this.vote = vote;
        }

        /**
         * @return the rule
         */
        public ProcurementRule getRule()
        {
            return rule;
        }

        /**
         * @return the vote
         */
        public Resolution getVote()
        {
            return vote;
        }
    }

}
