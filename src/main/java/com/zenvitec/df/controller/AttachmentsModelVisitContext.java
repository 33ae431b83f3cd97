/*
 * Carries ticket-visiting state through a model traversal: a VisitorCommand plus either the ticket
 * set to fill or the old-to-new ticket table to apply, alongside the visitor held by
 * ModelVisitContext. AttachmentsManager.collectTicket and replaceTicket build one per call and
 * pass it to ModelTraverser.traverse.
 */
package com.zenvitec.df.controller;

import java.util.Map;
import java.util.Set;

/**
 * Each constructor asserts the command that matches its collection, so the other collection stays
 * null until a setter fills it.
 */
public class AttachmentsModelVisitContext extends ModelVisitContext {
//############################################################################
//##  Constants
//############################################################################
	public enum VisitorCommand {
		CollectTicket,
		ReplaceTicket
	}
//############################################################################
//##  Variables
//############################################################################
    private VisitorCommand command;		// enum VisitorCommand 
    private Set<String> tickets;
    private Map<String,String> replaceTable;
//############################################################################
//##  Constructor
//############################################################################
    public AttachmentsModelVisitContext(final IModelVisitor visitor, final VisitorCommand command, final Set<String> tickets) {
        super(visitor);
        assert(command == VisitorCommand.CollectTicket);
        this.command = command;
        this.tickets = tickets;
    }
    public AttachmentsModelVisitContext(final IModelVisitor visitor, final VisitorCommand command, final Map<String,String> replaceTable) {
        super(visitor);
        assert(command == VisitorCommand.ReplaceTicket);
        this.command = command;
        this.replaceTable = replaceTable;
    }
//############################################################################
//##  use...
//############################################################################
    public VisitorCommand getCommand() {
        return command;
    }
    /**
     * Changing the command does not swap the collections, so the matching setter is needed as
     * well.
     */
    public void setCommand(final VisitorCommand command) {
        this.command = command;
    }
    public Set<String> getTickets() {
        return tickets;
    }
    public void setTickets(final Set<String> tickets) {
        this.tickets = tickets;
    }
    public Map<String,String> getReplaceTable() {
        return replaceTable;
    }
    public void setReplaceTable(final Map<String,String> replaceTable) {
        this.replaceTable = replaceTable;
    }
}
