package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirectionType;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

//---------------------------------------------------------------------
/**
 * Executes commands, registers them to the undo manager when requested,
 * and sends their directions for collaboration.
 */
public class DrCommandManager {

	//=====================================================================
	// [member variables]

	// The module context to which this object is connected
	private DrModuleContext m_context;
	// eventListener
	DrCommandEventListener m_eventListener;
	// ID generator to be used in this manager
	private DrUtIdGenerator m_idGenerator;
	// Whether commands are destroyed after execution
	private boolean m_autoDestroyCommand;

	// The closed state of this object
	private boolean m_closed;

	// Latest collaboration IDs for each target
	private EnumMap<DrDirectionType,HashMap<DrUtId,DrUtId> > m_collaborationIdMaps;
	// The command currently executing
	private DrCommand m_currentCommand;
	// The direction currently executing
	private DrDirection m_currentDirection;
	// If true, collaboration is necessary for this time
	private boolean m_willSendCollaborationData;
	// If true, indirect collaboration is necessary for this time
	private boolean m_willSendCollaborationDataIndirectly;
	// If true, extra data can be handled for the current direction
	private boolean m_extraDataAcceptability;
	// Names of extra data properties to be removed after sending
	private HashSet<String> m_sendOnlyExtraDataNames;
	private HashSet<String> m_sendOnlyReverseExtraDataNames;

	
	//=====================================================================
	// [life cycle]

	// Initialize
	public DrCommandManager( DrModuleContext context ) {
		m_context = context;
		m_idGenerator = new DrUtIdGenerator();
		// Every ID generated here carries this prefix, and checkCurrentCollaborationId relies on
		// it to recognise IDs this manager issued.
		m_idGenerator.setPrefix( m_context.startCount() );
		// Commands are destroyed after execution by default.
		setAutoDestroyCommand( true );
	}
	
	// When the GC occurs
	@Override
	protected void finalize() throws Throwable {
		// As a fallback, a manager that was never destroyed is disposed when it is collected. The
		// superclass is always finalized.
		try {
			// Dispose if it is not released
			if ( !m_closed ) destroy();
		} finally {
			super.finalize();
		}
	}


	//=====================================================================
	// [public] get/set for properties

	// Get eventListener
	public DrCommandEventListener eventListener() { return m_eventListener; }

	// Set eventListener
	public void setEventListener( DrCommandEventListener value ) { m_eventListener = value; }
	
	public boolean autoDestroyCommand() { return m_autoDestroyCommand; }

	public void setAutoDestroyCommand( boolean value ) { m_autoDestroyCommand = value; }
	
	//=====================================================================
	// [public] command execution

	// Execute one command
	public void executeCommand( DrCommand command,  // <ARG>-IN-OPT function will not be continued if nil is specified
									   final DrCommandExecutionType type ) { // <ARG>-IN-REQ see the argument of executeCommands
		if ( m_closed ) { // <ASSERTION> do nothing if already closed
			DrUtLogger.error( 0, null );
			return;
		}

		if ( command==null ) { // <ASSERTION> do nothing if null
			DrUtLogger.error( 1, null );
			return;
		}
		
		executeCommands(
			IOSUtil.listWithObjects(new DrCommand[]{command}),
			type );
	}
	
	// Execute array of commands
	// Register in undo mode if necessary
	//
	// command              (IN - REQUIRED)
	//  type
	//    NORMAL        - Normal mode.
	//    REVERSE       - Reverse mode.
	//    REGISTER      - Execute and register to the undo manager.
	//    UNDO          - Undo. Commands are executed in reverse order.
	//    REDO          - Redo.
	public void executeCommands( List<DrCommand> commands,
								 final DrCommandExecutionType type )
	{
		if ( m_closed ) { // <ASSERTION> if already closed, do nothing
			DrUtLogger.error( 0, null );
			return;
		}

		if ( commands==null ) { // <ASSERTION> do nothing if null
			DrUtLogger.error( 1, null );
			return;
		}

		if ( commands.size()==0 ) { // <ASSERTION> do nothing for empty commands
			DrUtLogger.error( 2, null );
			return;
		}
		
		// Do the whole thing on the main thread
		switch (type) {
		case NORMAL:
		case REVERSE:
		case REGISTER:
		case UNDO:
		case REDO: {
			DrUtApplicationUtility.performActionOnMainThread(new Runnable() { public void run() { synchronized( DrCommandManager.this ) {
				if ( m_closed ) { // <ASSERTION> do nothing if closed before this batch started
					DrUtLogger.error( 0, null );
					return;
				}
				// Queueing command
				// (If already queued by other command in this timing, another queueing will not performed)
				boolean queueingBySelf = false;
				// Queueing is switched on only if it is off. The flag is cleared at the end only
				// by the call that set it, so nested executions leave the outer queueing intact.
				if ( !m_context.canvasQueueing() ) {
					m_context.setCanvasQueueing( true );
					queueingBySelf = true;
				}
				
				DrUndoManager undoManager = m_context.undoManager();
				boolean doRegister = type==DrCommandExecutionType.REGISTER;
				boolean doNormal;
				
				// Preparation for registering to the undo
				if (doRegister) {
					undoManager.beginRegistration();
				}
				
				// Enumerate the array in reverse order if in undo mode
				Iterable<DrCommand> enumerator;
				// During undo the commands are walked last to first, so later changes are reverted
				// before the ones they depend on.
				if (type == DrCommandExecutionType.UNDO) {
					enumerator = IOSUtil.reversedList(commands);
				} else {
					enumerator = commands;
				}
				
				for (DrCommand command : enumerator) {
					if (command==null) { // <ASSERTION> do nothing for nil command
						DrUtLogger.error( 4, null );
						continue;
					}
					// The current command is exposed so that callbacks can reach its extra data
					// through this manager.
					m_currentCommand = command; // assign the current command in order to provide to external processes
	
					// Determine the direction to execute
					DrCommandExecutionType executionType = type;
					doNormal = true;
					m_extraDataAcceptability = false;					
					// A reversal command is stored with its directions swapped. NORMAL and REVERSE
					// therefore trade places, UNDO runs as REDO, and REDO runs as UNDO on the
					// reverse direction. A plain command keeps the requested type and only picks
					// the direction slot. REGISTER, UNDO and REDO always allow extra data,
					// whichever branch runs.
					if (command.isReversal()) {
						// If it saved as a pair, determine the direction to execute according to instruction
						switch (type) {
						case NORMAL:
							executionType = DrCommandExecutionType.REVERSE;
							doNormal = false;
							break;
						case REVERSE:
							executionType = DrCommandExecutionType.NORMAL;
							break;
						case REGISTER:
							m_extraDataAcceptability = true;
							break;
						case UNDO:
							executionType = DrCommandExecutionType.REDO;
							m_extraDataAcceptability = true;
							break;
						case REDO:
							executionType = DrCommandExecutionType.UNDO;
							doNormal = false;
							m_extraDataAcceptability = true;
							break;
						}
					}
					else {
						// If it does not save as a pair, determine the direction always according to instruction
						switch (type) {
						case REVERSE:
							doNormal = false;
							break;
						case REGISTER:
							m_extraDataAcceptability = true;
							break;
						case UNDO:
							doNormal = false;
							m_extraDataAcceptability = true;
							break;
						case REDO:
							m_extraDataAcceptability = true;
							break;
						}
					}
					command.setExecutionType(executionType);
					
					// Inherit the direction to execute to the global state
					m_currentDirection = (doNormal ? command.direction() : command.reverseDirection());
					// A command with no direction for the chosen side is skipped, and it is not
					// destroyed even when auto-destroy is on.
					if (m_currentDirection==null) { // <ASSERTION> do nothing for nil direction, the following executions have no meaning
						DrUtLogger.error( 5, null );
						continue;
					}
					
					// Check collaboration
					m_willSendCollaborationData = ( m_context.isCollaborating() &&
													command.collaborationType()!=DrCollaborationType.NONE &&
													command.collaborationTarget()!=DrCollaborationTarget.NONE );
					m_willSendCollaborationDataIndirectly = m_context.isCollaboratingIndirectly();
					// Any collaboration, direct or indirect, needs the extra data to exist, even
					// for NORMAL or REVERSE execution.
					if ( m_willSendCollaborationData || m_willSendCollaborationDataIndirectly ) {
						m_extraDataAcceptability = true;
					}
					
					// If there is no extended data, create a new one
					if (m_extraDataAcceptability) {
						if (command.extraData()==null) {
							// When registering, the extra data belongs to the undo model's family
							// so that it can be saved with the command. Otherwise it belongs to
							// the canvas model's family.
							command.setExtraData(DrCommand.newEmptyExtraDataWithFamily(doRegister ? undoManager.undoModel() : m_context.model()));
						}
						if (command.reverseExtraData()==null) {
							command.setReverseExtraData(DrCommand.newEmptyExtraDataWithFamily(doRegister ? undoManager.undoModel() : m_context.model()));
						}
						// The send-only name sets are reused for each command and emptied before
						// it runs, so names left by a previous command are never stripped from
						// this one.
						if (m_sendOnlyExtraDataNames==null) {
							m_sendOnlyExtraDataNames = new HashSet<String>();
						} else {
							m_sendOnlyExtraDataNames.clear();
						}
						if (m_sendOnlyReverseExtraDataNames==null) {
							m_sendOnlyReverseExtraDataNames = new HashSet<String>();
						} else {
							m_sendOnlyReverseExtraDataNames.clear();
						}
					}
					
					/// ----- Start executing some commands -----
					if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_BEGIN_COMMAND, command, m_currentDirection)) {
						m_eventListener.handleDidBeginCommand(command, m_currentDirection);
					}
					
					IModel directionModel = null;
					
					// If register, perform also register to the command and undo
					if (doRegister) {
						// Abort if the direction has no reverse or cannot be saved
						if (!m_currentDirection.hasReverse() || !m_currentDirection.canSave()) {
							DrUtLogger.error( 6, null );
							if ( m_willSendCollaborationData || m_willSendCollaborationDataIndirectly ) {
								m_willSendCollaborationData = false; // Abort collaboration because there is no corresponding reverse command 
								m_willSendCollaborationDataIndirectly = false;
							}

							// Discard the extra data
							if (m_extraDataAcceptability) {
								command.destroyExtraDataForReverse(false);
								command.destroyExtraDataForReverse(true);
								m_sendOnlyExtraDataNames.clear();
								m_sendOnlyReverseExtraDataNames.clear();
								m_extraDataAcceptability = false;
							}
							
							// Clear the current state
							m_currentCommand = null;
							m_currentDirection = null;
							continue; // skip to the next command
						}
						
						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_EXECUTE_COMMAND, command, m_currentDirection)) {
							m_eventListener.handleWillExecuteCommand(command, m_currentDirection);
						}
						
						// Execute and save the inverse of this direction
						if ( doNormal ) {
							// The reverse produced by execution goes into the slot opposite the
							// one just executed, so that the saved command can be replayed either
							// way.
							command.setReverseDirection( m_currentDirection.executeAndCreateReverseDirection(true) );
						} else {
							command.setDirection( m_currentDirection.executeAndCreateReverseDirection(true) );
						}
						
						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_EXECUTE_COMMAND, command, m_currentDirection)) {
							m_eventListener.handleDidExecuteCommand(command, m_currentDirection);
						}

						// Prepare the model for registration to undo and register to undo
						IModel commandModel = DrCommand.newEmptyCommandModelWithFamily(undoManager.undoModel());
						// The command is saved after execution, so the model includes the reverse
						// direction just created.
						command.saveToModel(commandModel);

						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_REGISTER_UNDO_MODEL, command, m_currentDirection)) {
							m_eventListener.handleWillRegisterUndoModel(commandModel, command, m_currentDirection);
						}
						
						undoManager.registerUndoModel(commandModel);
						
						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_REGISTER_UNDO_MODEL, command, m_currentDirection)) {
							m_eventListener.handleDidRegisterUndoModel(commandModel, command, m_currentDirection);
						}

						// If collaboration is necessary this time, pull the data
						if (m_willSendCollaborationData) {
							if ( doNormal ) {
								directionModel = DrCommand.getDirectionModelFromModel(commandModel);
							} else {
								directionModel = DrCommand.getReverseDirectionModelFromModel(commandModel);
							}
						}
					}
					
					// Otherwise, execute only
					else {
						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_EXECUTE_COMMAND, command, m_currentDirection)) {
							m_eventListener.handleWillExecuteCommand(command, m_currentDirection);
						}
						
						// Execute without creating a reverse direction
						m_currentDirection.executeAndCreateReverseDirection(false);
						
						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_EXECUTE_COMMAND, command, m_currentDirection)) {
							m_eventListener.handleDidExecuteCommand(command, m_currentDirection);
						}
					}
					
					// Destroy extra data that has no properties
					if ( !command.checkExtraDataPropertiesForReverse(false) ) {
						command.destroyExtraDataForReverse(false);
					}
					if ( !command.checkExtraDataPropertiesForReverse(true) ) {
						command.destroyExtraDataForReverse(true);
					}
					
					// If collaboration this time is enabled, fire the transmitting routine
					if (m_willSendCollaborationData) {

						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_SEND_COLLABORATION_DATA, command, m_currentDirection)) {
							m_eventListener.handleWillSendCollaborationData(directionModel, command, m_currentDirection);
						}
						
						// When not registering, directionModel is still null here, and
						// sendDirectionModel builds and disposes its own temporary model.
						sendDirectionModel(directionModel);

						if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.DID_SEND_COLLABORATION_DATA, command, m_currentDirection)) {
							m_eventListener.handleDidSendCollaborationData(directionModel, command, m_currentDirection);
						}
					}
					
					if (m_eventListener!=null && !m_eventListener.ignoreCommandEventType(DrCommandEventType.WILL_END_COMMAND, command, m_currentDirection)) {
						m_eventListener.handleWillEndCommand(command, m_currentDirection);
					}

					// Remove the properties specified for temporary transmission
					if (m_extraDataAcceptability) {
						for ( String name : m_sendOnlyExtraDataNames ) {
							command.removeExtraDataPropertyForName( name, false );
						}
						for ( String name : m_sendOnlyReverseExtraDataNames ) {
							command.removeExtraDataPropertyForName( name, true );
						}
						m_sendOnlyExtraDataNames.clear();
						m_sendOnlyReverseExtraDataNames.clear();
					}

					// Release reference in this loop
					m_willSendCollaborationData = false;
					m_willSendCollaborationDataIndirectly = false;
					m_extraDataAcceptability = false;
					m_currentCommand = null;
					m_currentDirection = null;
					command.setExecutionType(DrCommandExecutionType.NONE);
					
					// When auto-destroy is on, the commands passed in cannot be reused after this
					// call.
					if ( autoDestroyCommand() ) {
						command.destroy();
					}
				}
				
				// End register to undo
				if (doRegister) {
					undoManager.endRegistration();
				}
				
				// Unqueueing command if queued by this execution
				if ( queueingBySelf ) {
					m_context.setCanvasQueueing( false );
				}
			}}});
			
			// Release reference
			m_willSendCollaborationData = false;
			m_willSendCollaborationDataIndirectly = false;
			m_extraDataAcceptability = false;

			m_currentCommand = null;
			m_currentDirection = null;

			if ( m_sendOnlyExtraDataNames != null ) m_sendOnlyExtraDataNames.clear();
			if ( m_sendOnlyReverseExtraDataNames != null ) m_sendOnlyReverseExtraDataNames.clear();
			
			break;
		}
		// Only the five listed types run. Any other type, NONE included, only logs an error.
		default:
			DrUtLogger.error( 3, null );
			break;
		}
	}

	// Whether to command execution now
	public boolean isExecutingCommand() {
		// A command counts as executing only while its direction is set. Skipped commands and the
		// time between commands report false.
		return m_currentDirection!=null;		
	}
	
	// The type of the current execution
	public DrCommandExecutionType currentExecutionType() {
		// Reports the type of the current direction, which may differ from the type that was
		// requested.
		return ((m_currentDirection!=null) ? m_currentDirection.executionType() : DrCommandExecutionType.NONE );
	}
	
	// Whether the current command will performs collaboration
	public boolean willSendCollaborationData() {
		return m_willSendCollaborationData;
	}
	
	// Whether indirect collaboration this time is necessary
	public boolean willSendCollaborationDataIndirectly() {
		return m_willSendCollaborationDataIndirectly;
	}

	// Acceptability of extra data
	public boolean extraDataAcceptability() {
		return m_extraDataAcceptability;
	}

	
	// Set the extra data (must be available only in callback of the command being executed)
	public void setExtraDataPropertyForName( String name, // <ARG>-IN-REQ name, cannot be nil
											 Object value,
											 boolean reverse, // <ARG>-IN-REQ whether the property belongs to the reverse direction
											 boolean sendOnly )
	{
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( name==null ) {
			DrUtLogger.error( 1, null );
			return;
		}
		
		if ( !m_extraDataAcceptability ) { // <ASSERTION> interrupt if not in acceptable state
			DrUtLogger.error( 2, null );
			return;
		}

		if ( m_currentCommand==null ) { // <ASSERTION> interrupt if there is no command
			DrUtLogger.error( 3, null );
			return;
		}
		
		// Extra data is stored relative to the command's own forward direction. While it runs as
		// REVERSE or UNDO, the caller's reverse flag is flipped so that the forward and reverse
		// sides stay consistent.
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break; // do not change whether it is dual
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 4, null );
			return;
		}

		m_currentCommand.setExtraDataPropertyForName( name, value, reverse );
		// Send-only names are recorded on the side after the flip, which is the side the loop
		// strips once the data has been sent. The sets exist only after the loop has allowed extra
		// data; the check above ensures this.
		if ( sendOnly ) {
			if ( reverse ) {
				m_sendOnlyReverseExtraDataNames.add(name);
			} else {
				m_sendOnlyExtraDataNames.add(name);
			}
		}
	}
	
	// Get the extra data (only within the scope of the command)
	public Object getExtraDataPropertyForName( String name,  // <ARG>-IN-REQ name, cannot be nil
			 								   boolean reverse ) // <ARG>-IN-REQ whether the property belongs to the reverse direction
	{
		Object ret = null;
		
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return null;
		}

		if ( name==null ) {
			DrUtLogger.error( 1, null ); // <ASSERTION> nil for name
			return null;
		}

		if ( m_currentCommand==null ) {
			ret = null;
			return ret;
		}
		
		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 2, null );
			return null;
		}

		ret = m_currentCommand.getExtraDataPropertyForName( name, reverse );
		return ret;
	}
	
	// Remove the extra data
	public void removeExtraDataPropertyForName( String name,  // <ARG>-IN-REQ name, cannot be nil
												boolean reverse ) // <ARG>-IN-REQ whether the property belongs to the reverse direction

	{
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( name==null ) {
			DrUtLogger.error( 1, null ); // <ASSERTION> nil for name
			return;
		}

		if ( m_currentCommand==null ) {
			return;
		}
		
		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 2, null );
			return;
		}

		m_currentCommand.removeExtraDataPropertyForName( name, reverse );
	}
	
	// Remove all extra data (only within the scope of the command)
	public void removeAllExtraDataPropertiesForReverse( boolean reverse ) { // <ARG>-IN-REQ whether the properties belong to the reverse direction

		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		
		if ( m_currentCommand==null ) {
			return;
		}
		
		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 1, null );
			return;
		}

		m_currentCommand.removeAllExtraDataPropertiesForReverse( reverse );
	}
	
	// Get it if there is any extra data in the current direction
	public boolean checkExtraDataPropertiesForReverse( boolean reverse ) { // <ARG>-IN-REQ whether the properties belong to the reverse direction

		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return false;
		}
		
		if ( m_currentCommand==null ) {
			return false;
		}
		
		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 1, null );
			return false;
		}

		return m_currentCommand.checkExtraDataPropertiesForReverse( reverse );
	}

	// Get the number of extra data properties in the current direction
	public int getExtraDataPropertyCountForReverse( boolean reverse ) { // <ARG>-IN-REQ whether the properties belong to the reverse direction
		
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return 0;
		}
		
		if ( m_currentCommand==null ) {
			return 0;
		}
		
		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 1, null );
			return 0;
		}

		return m_currentCommand.getExtraDataPropertyCountForReverse( reverse );
	}
	
	// Get all the extra property names of the current direction
	public List<String> allExtraDataPropertyNamesForReverse( boolean reverse ) { // <ARG>-IN-REQ whether the properties belong to the reverse direction

		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return new ArrayList<String>();
		}

		if ( m_currentCommand==null ) {
			return new ArrayList<String>();
		}

		// If direction type is other than expected, interrupt
		switch (m_currentCommand.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case REVERSE:
		case UNDO:
			reverse = !reverse;
			break;
		default:
			DrUtLogger.error( 1, null );
			return new ArrayList<String>();
		}
		
		return m_currentCommand.allExtraDataPropertyNamesForReverse( reverse );
	}
	
	
	//=====================================================================
	// [public] destruction
	public void destroy() {
		if ( !m_closed ) {
			// Closing happens once. After this every public entry point only logs an error and
			// returns.
			synchronized( this ) {
				// Flag for the beginning of disposal, prohibit any new operations from here
				m_closed = true;

				// Release external references and fields
				m_context = null;
				m_eventListener = null;
				m_idGenerator = null;
				if ( m_collaborationIdMaps != null ) {
					m_collaborationIdMaps.clear();
					m_collaborationIdMaps = null;
				}

				// Release references to in-process data
				m_currentCommand = null;
				m_currentDirection = null;
				m_sendOnlyExtraDataNames = null;
				m_sendOnlyReverseExtraDataNames = null;
			}
		}
	}
	
	
	//=====================================================================
	// [public] management of IDs for collaboration
	
	// Set and remove the collaboration ID corresponding to the indicated target
	// If null, behave as remove
	public void setLatestCollaborationIdOfTarget( DrUtId target,  // <ARG>-IN-REQ nil not allowed
												  DrDirectionType targetType,
												  DrUtId collaborationId ) { // <ARG>-IN-OPT Specifying nil means remove
		if ( target==null ) { // <ASSERTION> do nothing for nil target
			DrUtLogger.error( 0, null );
			return;		
		}
		
		// The maps are created lazily on the first set, so the getter has to handle both the outer
		// map and the per-type map being absent.
		if ( m_collaborationIdMaps==null ) {
			m_collaborationIdMaps = new EnumMap<DrDirectionType, HashMap<DrUtId,DrUtId> >( DrDirectionType.class );
		}
		
		HashMap<DrUtId,DrUtId> collaborationIdMap = m_collaborationIdMaps.get( targetType );
		if ( collaborationIdMap==null ) {
			collaborationIdMap = new HashMap<DrUtId,DrUtId>();
			m_collaborationIdMaps.put( targetType, collaborationIdMap );
		}
		
		// A null ID removes the entry instead of storing null, so the getter returns null for both
		// removed and unknown targets.
		if ( collaborationId!=null ) { // If non-nil ID is specified, write
			collaborationIdMap.put( target, collaborationId );
		} else { // Otherwise, behave as deletion procedure
			collaborationIdMap.remove( target );
		}
	}
	
	// Get the latest collaboration Id corresponding to target
	public DrUtId getLatestCollaborationIdOfTarget( DrUtId target, // <ARG>-IN-REQ nil not allowed
													DrDirectionType targetType ) {
		DrUtId ret = null;
		
		if ( target==null ) { // <ASSERTION> do nothing for nil target
			DrUtLogger.error( 0, null );
			return ret;		
		}
		
		if ( m_collaborationIdMaps==null ) {
			ret = null;
			return ret;
		}
		
		HashMap<DrUtId,DrUtId> collaborationIdMap = m_collaborationIdMaps.get( targetType );
		if ( collaborationIdMap==null ) {
			ret = null;
			return ret;
		}
		
		ret = collaborationIdMap.get( target );
		return ret;
	}

	// Get whether the collaboration ID was issued by this manager
	public boolean checkCurrentCollaborationId( // <ARG>-IN-REQ nil not allowed
												  DrUtId collaborationId ) {
		boolean ret = false;
		
		if ( collaborationId==null ) { // <ASSERTION> do nothing for nil collaboration
			DrUtLogger.error( 0, null );
			return ret;
		}
		
		// Check based on the count parameters
		ret = ( collaborationId.prefix()==m_idGenerator.prefix() );

		return ret;
	}

	// Generate target type from direction type and sub-type
	public static int generateDistinctTargetTypeFromDirectionType( // <ARG>-IN-REQ directionType, cannot be nil
																   DrDirectionType directionType,
																   // <ARG>-IN-REQ localTargetType, must be less than 10000
																   int localTargetType ) {
		int ret = 0;
	 
		// If the local type is out of range, return error
		if ( localTargetType >= 10000 ) {
			DrUtLogger.error( 0, null );
			ret = -1;
			return ret;
		}
		
		// Packs the direction type and the local type into one int. The type value is offset by
		// one so even the first direction type yields results of 10000 or more. For example,
		// intValue 2 and local type 37 give (2+1)*10000+37 = 30037.
		ret = ((directionType.intValue() + 1) * 10000) + localTargetType;
		return ret;		
	}

	
	//=====================================================================
	// [private] private methods
	
	// Send the direction model for collaboration
	private void sendDirectionModel( IModel directionModel ) { // <ARG>-IN-OPT create a new one if nil
		boolean destroyModel = false;
		
		// Without a model, one is built from the current direction. If the direction cannot be
		// saved, nothing is sent and no ID is issued.
		if ( directionModel==null ) { // <REMARK> the object is also disposed here
			destroyModel = true;
			
			// If the direction cannot be saved, interrupt
			if ( !m_currentDirection.canSave() ) {
				return;
			}
			
			directionModel = DrDirection.newEmptyDirectionModelWithFamily(m_context.model());
			if ( !m_currentDirection.saveToModel(directionModel) ){ // <ASSERTION> Deletion process if no data was saved
				DrUtLogger.error( 0, null );
				DrAcModel.destroy(directionModel);
				return;
			}
		}
		
		// Issue a unique ID for send
		m_currentDirection.setCollaborationId( m_idGenerator.generateId() );
		DrDirection.saveCollaborationIdToModel( directionModel, m_currentDirection.collaborationId() );
		
		// Append extended information
		switch (m_currentDirection.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			if ( m_currentCommand.extraData()!=null ) {
				DrDirection.saveAdditionalDataToModel( directionModel, m_currentCommand.extraData() );
			}
			break;
		case REVERSE:
		case UNDO:
			if ( m_currentCommand.reverseExtraData()!=null ) {
				DrDirection.saveAdditionalDataToModel( directionModel, m_currentCommand.reverseExtraData() );
			}
			break;
		default:
			DrUtLogger.error( 1, null );
			break;
		}
		
		// Let the direction prepare the model before sending
		m_currentDirection.beforeSendModel( directionModel );

		// Send it for collaboration
		m_context.collaborationManager().sendModel( directionModel,
													m_currentCommand.collaborationType(),
													m_currentCommand.collaborationTarget() );
		
		// Let the direction handle the model after sending
		m_currentDirection.afterSendModel( directionModel );
		
		// Clear the collaboration ID of the current direction
		m_currentDirection.setCollaborationId( null );
		
		// Remove the ID from the model
		DrDirection.saveCollaborationIdToModel(directionModel, null);
		
		// Remove the extended information from the model
		DrDirection.saveAdditionalDataToModel(directionModel, null);
		
		// Dispose the temporary model if any
		if ( destroyModel ) {
			DrAcModel.destroy(directionModel);
		}
	}
}
