/*
 * Keeps the drawing elements of one manager in two structures that must agree: a map from id to
 * element for lookup, and a list whose index is each element's order. Every add, remove and
 * reorder also repeats the change on the children of the backing model and on the sprites of the
 * context's canvas, so all three stay in the same order. The constructor rebuilds the elements
 * from the model's children, gives ids to those without one and activates them. The id generator's
 * count is written to the model, so a restored manager keeps counting from it. After destroy, the
 * instance methods log an error and return an empty or default result.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.DrModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrElementManager {

	/**
	 * Type tag given to the model created by newEmptyElementManagerModelWithFamily.
	 */
	public static final String MODEL_TYPE = "EM";

	/**
	 * Name of the model property that holds the id generator's count, stored as a string.
	 */
	private static final String MODEL_PROPERTY_ID_COUNT = "C";

	/**
	 * Set only by destroy and never reset, so a destroyed manager cannot be reused.
	 */
	private boolean m_closed;

	// key objects
	private DrModuleContext m_context;

	// attributes
	private DrUtIdGenerator m_idGenerator; // strong
	/**
	 * Holds the registered elements, keyed by their uid; it must contain the same elements as
	 * m_orderedElements.
	 */
	private HashMap<DrUtId , DrElement> m_elementMap; // strong
	/**
	 * An element's index in this list is its order; the mutation methods keep the model children
	 * and canvas sprites in this same order.
	 */
	private ArrayList<DrElement> m_orderedElements; // strong

	// model objects
	private IModel m_model; // strong

	public DrElementManager( IModel elemMgrModel, DrModuleContext context ) {
		// Uses id prefix 0.
		this( elemMgrModel, context, 0 );
	}

	/**
	 * Ids from another generator are only used to raise this generator's count when their prefix
	 * equals idGeneratePrefix.
	 */
	public DrElementManager( IModel elemMgrModel, DrModuleContext context, long idGeneratePrefix ) {
		super();
		m_model = elemMgrModel;
		m_context = context;

		m_idGenerator = new DrUtIdGenerator();
		m_idGenerator.setPrefix( idGeneratePrefix );
		m_elementMap = new HashMap<DrUtId, DrElement>();
		m_orderedElements = new ArrayList<DrElement>();

		// Restore Model
		if ( m_model != null ) {
			// ID Generatorの初期設定
			{
				// 現在のカウントを設定
				String countStr = DrAcModel.stringPropertyForName( MODEL_PROPERTY_ID_COUNT, m_model );
				// When the property is absent, the generator keeps its starting count.
				if ( countStr != null )
					m_idGenerator.setCount( DrUtIdGenerator.numberFromString( countStr ) );
			}

			// 各Elementの復元
			IModel	elemModel = DrAcModel.firstChild( m_model );
			// Children are walked in sibling order, so the list ends up in the same order as the
			// model.
			while ( elemModel != null ){
				DrElement	element = DrElement.restoreElementFromModel( elemModel, m_context, null );
				if ( element != null ) {
					// Gives an id to an element that has none. For an element that already has
					// one, it raises the count when the prefix matches. Its return value is not
					// checked here; the null-uid and duplicate checks below catch failures.
					setIdToElement( element );
					if ( element.uid() != null ) {
						// An element whose id is already taken is not put in the map, not given a
						// sprite on the canvas and not activated.
						if ( m_elementMap.get( element.uid() ) == null ) {
							m_elementMap.put( element.uid(), element );
							m_orderedElements.add( element );

							// Sprites are appended in model order, so canvas order follows list
							// order.
							if ( m_context.canvas() != null && element.sprite() != null ) {
								DrAcSprite.addChild( element.sprite(), m_context.canvas() );
							}

							element.activate();
						} else {
							// 'DrElementManager' object has same element ID already.
							DrUtLogger.error( 0, DrUtIdGenerator.stringFromId( element.uid() ) );
						}
					} else {
						// Failed to assign element ID.
						DrUtLogger.error( 1, null );
					}
				}else {
					DrUtLogger.error( 2, null );
				}

				elemModel = DrAcModel.nextSibling( elemModel );
				// When initialization is cancelled the loop stops at once; the elements restored
				// so far stay registered and active.
				if ( m_context.cancelInitialization() ) return;
			}
		}
	}

	/**
	 * Runs destroy at garbage collection when the caller never called it.
	 */
	@Override
	protected void finalize( ) throws Throwable {
		try {
			if ( !m_closed ) {
				destroy();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Returns null after destroy even though m_model itself is not cleared.
	 */
	public IModel model() {
		IModel result = null;
		if ( m_closed )
			DrUtLogger.error( 0, null );
		else
			result = m_model;
		return result;
	}

	public int elementCount() {
		int result = 0;
		if ( m_closed )
			DrUtLogger.error( 0, null );
		else
			result = m_orderedElements.size();
		return result;
	}

	/**
	 * Returns -1 both after destroy and when the manager is empty, since the size is then 0.
	 */
	public int lastElementOrder(){
		int	result;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			result = -1;
		}
		else {
			result = m_orderedElements.size()-1;
		}
		return result;
	}

	public void addElement( final DrElement element ) {
		addElement( element, -1 );
	}

	/**
	 * A negative order, or one at or past the count, appends. Any other order inserts before the
	 * element now at that position. The element must be inactive, and it is activated only after
	 * registration succeeds.
	 */
	public void addElement(final DrElement element, int order ) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}

		if ( element == null ) {
			// 'element' may be valid 'DrElement' object.
			DrUtLogger.error( 1, null );
			return;
		}

		if ( element.isActive() ) {
			// 'element' may be inactive 'DrElement' object.
			DrUtLogger.error( 2, null );
			return;
		}

		synchronized( this ) {
			// Refuses an element that is active or whose uid is already registered.
			if ( !checkAddableElement( element ) ) {
				// 'element' may be addable 'DrElement' object.
				DrUtLogger.error( 3, null );
				return;
			}

			if ( !registerElement( element, order ) ) {
				// Failed to register element.
				DrUtLogger.error( 4, null );
				return;
			}
			element.activate();
		}

	}

	/**
	 * The element is deactivated before it is taken out of the map, the list, the model and the
	 * canvas.
	 */
	public void removeElement( final DrElement element ) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}

		if ( element == null ) {
			// 'element' may be valid 'DrElement' object.
			DrUtLogger.error( 1, null );
			return;
		}

		if ( !element.isActive() ) {
			// 'element' may be active 'DrElement' object.
			DrUtLogger.error( 2, null );
			return;
		}

		if ( element.uid() == null ) {
			// ID must not be nil.
			DrUtLogger.error( 3, null );
			return;
		}

		synchronized ( this ) {
			if ( m_elementMap.get( element.uid() ) == null ) {
				// 'element' may be registered in 'DrElementManager' object.
				DrUtLogger.error( 4, null );
				return;
			}

			element.deactivate();
			unregisterElement( element );
		}
	}

	/**
	 * The call to removeElement takes the same monitor again, which Java's reentrant locks allow.
	 * The result is true once an element was found at the order; removeElement reports its own
	 * failures only through the logger.
	 */
	public boolean removeElementAtOrder( int order ) {
		boolean result = false;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		synchronized ( this ) {
			if ( order >= m_orderedElements.size() ) {
				DrUtLogger.error( 1, null );
				return result;
			}

			final DrElement element = m_orderedElements.get( order );
			removeElement( element );

			result = true;
		}
		return result;
	}

	/**
	 * Elements are deactivated but not destroyed. Every child of the model and of the canvas is
	 * removed, not only the children that belong to these elements.
	 */
	public void removeAllElements( ) {
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return;
		}
		synchronized ( this ) {
			for ( DrElement element : m_orderedElements ) {
				element.deactivate();
			}

			if ( m_model != null ) {
				DrAcModel.removeChildren( m_model );
			}

			if ( m_context.canvas() != null ) {
				DrAcSprite.removeChildren( m_context.canvas() );
			}

			m_elementMap.clear();
			m_orderedElements.clear();
		}
	}

	/**
	 * Returns null after destroy, for a null id, or when no element has that id.
	 */
	public DrElement getElementById( final DrUtId elementId ) {
		DrElement result = null;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( elementId == null ) {
			// 'elementId' may not be 'nil'.
			DrUtLogger.error( 1, null );
			return result;
		}

		synchronized ( this ) {
			result = m_elementMap.get( elementId );
		}
		return result;
	}

	public DrElement getElementByOrder( int order ) {
		DrElement result = null;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		synchronized ( this ) {
			if ( order >= m_orderedElements.size() ) {
				DrUtLogger.error( 1, null );
				return result;
			}

			result = m_orderedElements.get( order );
		}
		return result;
	}

	/**
	 * True only when the element is active, has a uid, and that uid is registered. The uid is
	 * looked up, so another element with the same uid also passes.
	 */
	public boolean checkElement( final DrElement element ) {
		boolean result = false;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( element == null ) {
			// 'element' may be valid 'DrElement' object.
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( !element.isActive() ) {
			return result;
		}

		if ( element.uid() == null ) {
			return result;
		}

		synchronized ( this ) {
			if ( m_elementMap.get( element.uid() ) != null ) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * An inactive element is addable when it has no uid yet, or when its uid is not registered.
	 */
	public boolean checkAddableElement( final DrElement element ) {
		boolean result = false;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}
		if ( element == null ) {
			// 'element' may be valid 'DrElement' object.
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( element.isActive() ) {
			return result;
		}

		if ( element.uid() != null ) {
			if ( m_elementMap.get( element.uid() ) != null ) {
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Returns -1 for an inactive element or one not in the list.
	 */
	public int getOrderOfElement( final DrElement element ) {
		int result = -1;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( element == null ) {
			// 'element' may not be 'nil'.
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( !element.isActive() ) {
			return result;
		}

		synchronized( this ) {
			result = m_orderedElements.indexOf( element );
		}

		return result;
	}

	/**
	 * Searches only orders min through max. Example: min 2, max 4, element at order 3 gives
	 * subList orders 2 to 4, local index 1, plus min = 3.
	 */
	public int getOrderOfElement( final DrElement element, int min, int max ) {
		int result = -1;
		if ( m_closed ) {
			// Object is not valid.
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( element == null ) {
			// 'element' may not be 'nil'.
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( !element.isActive() ) {
			return result;
		}

		// min and max are both included, and the returned order counts from the first element.
		if ( max < min ) {
			DrUtLogger.error( 2, null );
			return result;
		}

		synchronized( this ) {
			// max must name an existing order.
			if ( max >= m_orderedElements.size() ) {
				DrUtLogger.error( 3, null );
				return result;
			} else {
				try {
					// The end index passed is max + 1 so that max itself is included. A negative
					// min throws here, is logged at the catch, and returns -1.
					List<DrElement> subList = m_orderedElements.subList( min, max + 1 );
					result = subList.indexOf( element );
					if ( result >= 0 ) {
						result += min;
					}
				} catch ( Exception e ) {
					DrUtLogger.error( 4, null, e );
				}
			}
		}

		return result;
	}

	/**
	 * Maps each found id to its order. Ids with no registered element are left out, and the scan
	 * stops once every id is found.
	 */
	public Map<DrUtId, Integer> getOrderMapOfElementIdSet( final Set<DrUtId> elementIdSet ) {
		HashMap<DrUtId,Integer> result = new HashMap<DrUtId, Integer>();
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( elementIdSet == null ) {
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( elementIdSet.size() == 0 ) {
			return result;
		}

		synchronized ( this ) {
			int targetCount = elementIdSet.size();
			int findCount = 0;
			final int count = m_orderedElements.size();
			for ( int i = 0; i < count; i++ ) {
				DrElement element = m_orderedElements.get( i );
				if ( elementIdSet.contains( element.uid() ) ) {
					result.put( element.uid(), i );
					if ( ++findCount == targetCount ) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Moves an active element to order and returns false when it is already there. Example:
	 * [A,B,C,D], move A to 2 gives [B,C,A,D] with A placed before D. Move D to 1 gives [A,D,B,C]
	 * with D placed before B. Move A to 3 appends and gives [B,C,D,A].
	 */
	public boolean changeOrderOfElement( final DrElement element, int order ) {
		boolean result = false;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( element == null ) {
			DrUtLogger.error( 1, null );
			return result;
		}

		if ( !element.isActive() ) {
			DrUtLogger.error( 2, null );
			return result;
		}

		synchronized ( this ) {
			if ( order >= m_orderedElements.size() ) {
				DrUtLogger.error( 3, null );
				return result;
			}

			DrElement elementAtOrder = m_orderedElements.get( order );
			if ( elementAtOrder == element ) {
				return result;
			}

			// Removing shifts later elements down, so the element now at order has to be read
			// again.
			m_orderedElements.remove( element );

			boolean isSameElement = false;
			// This is true when the moved element was after order, so the reference element did
			// not shift.
			if ( order < m_orderedElements.size() && m_orderedElements.get( order ) == elementAtOrder ) {
				isSameElement = true;
			}

			boolean lastOrder = false;
			if ( !isSameElement ) {
				lastOrder = order == m_orderedElements.size();
				if ( !lastOrder ) {
					elementAtOrder = m_orderedElements.get( order );
				}
			}

			if ( lastOrder ) {
				m_orderedElements.add( element );
			} else {
				m_orderedElements.add( order, element );
			}

			if ( m_model != null && element.model() != null ) {
				DrAcModel.removeChild( element.model() );
				if ( lastOrder ) {
					DrAcModel.addChild( element.model(), m_model );
				} else {
					// The model is placed using the model of the element that now follows the
					// moved element in the list.
					DrAcModel.insertChild( element.model(), elementAtOrder.model() );
				}
			}

			if ( m_context.canvas() != null && element.sprite() != null ) {
				DrAcSprite.removeChild( element.sprite() );
				if ( lastOrder ) {
					DrAcSprite.addChild( element.sprite(), m_context.canvas()  );
				} else {
					// The sprite index is the list index, which holds while the canvas children
					// mirror the list.
					DrAcSprite.addChildAtIndex( order, element.sprite(), m_context.canvas() );
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * All elements are taken out first and then put back as one block in the given order. Inactive
	 * ones are logged and skipped. Example: [A,B,C,D,E], move [D,E] to 1 gives [A,D,E,B,C]. Move
	 * [A,B] to 3 leaves [C,D,E], where 3 is at the end, so the result is [C,D,E,A,B].
	 */
	public boolean changeOrderOfElements( final List<DrElement> elements, int order ) {
		boolean result = false;
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return result;
		}

		if ( (elements == null) || (elements.size() == 0) ) {
			DrUtLogger.error( 1, null );
			return result;
		}

		synchronized ( this ) {
			if ( order >= m_orderedElements.size() ) {
				DrUtLogger.error( 2, null );
				return result;
			}

			DrElement referenceElement = m_orderedElements.get( order );

			for ( final DrElement element : elements ) {
				if ( element.isActive() ) {
					m_orderedElements.remove( element );
				} else {
					DrUtLogger.error( 3, null );
					continue;
				}
			}

			boolean isSameElement = false;
			if ( order < m_orderedElements.size() && m_orderedElements.get( order ) == referenceElement ) {
				isSameElement = true;
			}

			boolean lastOrder = false;
			if ( !isSameElement ) {
				// After several removals order can be well past the end, hence >= here.
				lastOrder = order >= m_orderedElements.size();
				if ( !lastOrder ) {
					referenceElement = m_orderedElements.get( order );
				}
			}

			if ( lastOrder ) {
				for ( final DrElement element : elements ) {
					if ( element.isActive() ) {
						m_orderedElements.add( element );
					}
				}
			} else {
				// Inserting in reverse at the same index keeps the given order: C, then B, then A
				// at index k gives A,B,C.
				for ( final DrElement element : IOSUtil.reversedList( elements ) ) {
					if ( element.isActive() ) {
						m_orderedElements.add( order, element );
					}
				}
			}

			if ( m_model != null ) {
				if ( lastOrder ) {
					for ( final DrElement element : elements ) {
						if ( element.isActive() && element.model() != null ) {
							DrAcModel.removeChild( element.model() );
							DrAcModel.addChild( element.model(), m_model );
						}
					}
				} else {
					// Each model is inserted using the one inserted before it as the reference,
					// starting from the reference element. This builds the same block order in the
					// model as in the list.
					DrElement referenceAfterElement = referenceElement;
					for ( final DrElement element : IOSUtil.reversedList( elements ) ) {
						if ( element.isActive() && element.model() != null ) {
							DrAcModel.removeChild( element.model() );
							DrAcModel.insertChild( element.model(), referenceAfterElement.model() );
							referenceAfterElement = element;
						}
					}
				}
			}

			if ( m_context.canvas() != null ) {
				if ( lastOrder ) {
					for ( final DrElement element : elements ) {
						if ( element.isActive() && element.sprite() != null ) {
							DrAcSprite.removeChild( element.sprite() );
							DrAcSprite.addChild( element.sprite(), m_context.canvas() );
						}
					}
				} else {
					for ( final DrElement element : IOSUtil.reversedList( elements ) ) {
						if ( element.isActive() && element.sprite() != null ) {
							DrAcSprite.removeChild( element.sprite() );
							// The same reverse insertion at one index gives the canvas the list's
							// block order.
							DrAcSprite.addChildAtIndex( order, element.sprite(), m_context.canvas() );
						}
					}
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Returns the elements with the given ids in list order, or reversed when ascending is false,
	 * and stops once every id is found.
	 */
	public List<DrElement> getSortedElementsByAscending( boolean ascending, final Set<DrUtId> elementIdSet ) {
		ArrayList<DrElement> array = new ArrayList<DrElement>();
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return array;
		}

		if ( elementIdSet == null ) {
			DrUtLogger.error( 1, null );
			return array;
		}

		if ( elementIdSet.size() == 0 ) {
			return array;
		}

		synchronized ( this ) {
			int targetCount = elementIdSet.size();
			int elementCount = 0;
			array.ensureCapacity( targetCount );

			if ( ascending ) {
				for ( final DrElement element : m_orderedElements ) {
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( element );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			} else {
				for ( final DrElement element : IOSUtil.reversedList( m_orderedElements ) ) {
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( element );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			}
		}

		return array;
	}

	/**
	 * Works like getSortedElementsByAscending but returns the uids.
	 */
	public List<DrUtId> getSortedElementIdsByAscending( boolean ascending, final Set<DrUtId> elementIdSet ) {
		ArrayList<DrUtId> array = new ArrayList<DrUtId>();
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return array;
		}

		if ( elementIdSet == null ) {
			DrUtLogger.error( 1, null );
			return array;
		}

		if ( elementIdSet.size() == 0 ) {
			return array;
		}

		synchronized ( this ) {
			int targetCount = elementIdSet.size();
			int elementCount = 0;
			array.ensureCapacity( targetCount );

			if ( ascending ) {
				for ( final DrElement element : m_orderedElements ) {
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( element.uid() );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			} else {
				for ( final DrElement element : IOSUtil.reversedList( m_orderedElements ) ) {
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( element.uid() );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			}
		}

		return array;
	}

	/**
	 * Returns orders rather than elements. Example: list [A,B,C], ids {A,C}, descending gives
	 * [2,0].
	 */
	public List<Integer> getSortedElementOrdersByAscending( boolean ascending, final Set<DrUtId> elementIdSet ) {
		ArrayList<Integer> array = new ArrayList<Integer>();
		if ( m_closed ) {
			DrUtLogger.error( 0, null );
			return array;
		}

		if ( elementIdSet == null ) {
			DrUtLogger.error( 1, null );
			return array;
		}

		if ( elementIdSet.size() == 0 ) {
			return array;
		}

		synchronized ( this ) {
			int targetCount = elementIdSet.size();
			int elementCount = 0;
			array.ensureCapacity( targetCount );

			if ( ascending ) {
				for ( int i = 0; i < m_orderedElements.size(); ++i ) {
					DrElement element = m_orderedElements.get( i );
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( i );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			} else {
				for ( int i = m_orderedElements.size() - 1; i >= 0; --i ) {
					DrElement element = m_orderedElements.get( i );
					if ( elementIdSet.contains( element.uid() ) ) {
						array.add( i );
						++elementCount;
						if ( elementCount == targetCount ) {
							break;
						}
					}
				}
			}
		}

		return array;
	}

	// ------------------------
	// Life Cycle 関連
	// ------------------------
	public void destroy() {
		// m_closed is set before the lock is taken. Each element is destroyed, and the fields are
		// set to null, except m_model.
		if ( !m_closed ) {
			m_closed = true;

			synchronized ( this ) {
				m_elementMap.clear();
				for ( final DrElement element : m_orderedElements ) {
					element.destroy();
				}
				m_orderedElements.clear();

				m_context = null;
				m_idGenerator = null;
				m_elementMap = null;
				m_orderedElements = null;
			}
		}
	}

	// 空のModelを生成する
	public static IModel newEmptyElementManagerModelWithFamily( IModel family ) {
		// Creates a model with the MODEL_TYPE tag under family, and logs when creation fails.
		IModel result = DrAcModel.newModelWithType( MODEL_TYPE, family );
		if ( result == null ) {
			// Failed to create empty model.
			DrUtLogger.error( 0, null );
		}
		return result;
	}

	public static IModel newElementManagerModelWithElementModels( final List<IModel> elementModels, IModel family ) {
		// Builds a model the constructor can restore from. Invalid element models are logged and
		// skipped, and a null or empty list gives an empty model.
		IModel result = newEmptyElementManagerModelWithFamily( family );
		if ( result == null ) {
			// Failed to create empty model.
			DrUtLogger.error( 0, null );
			return null;
		}

		if ( elementModels == null || elementModels.size() <= 0 ) {
			return result;
		}

		for ( final IModel elemModel : elementModels ) {
			if ( DrAcModel.checkModel( elemModel ) ) {
				DrAcModel.addChild( elemModel, result );
			} else {
				// Element model must be valid.
				DrUtLogger.error( 1, null );
			}

		}

		return result;
	}

	/**
	 * Gives the element an id, then puts it in the map, the model, the canvas and the list. It
	 * returns false only when no id could be assigned.
	 */
	private boolean registerElement( final DrElement element, int order ) {
		if ( !setIdToElement( element ) ) {
			// Failed to assign element ID.
			DrUtLogger.error( 0, null );
			return false;
		}

		// Negative or out-of-range orders mean append, so addElement(element) appends.
		boolean lastOrder = order < 0 || order >= m_orderedElements.size();
		m_elementMap.put( element.uid(), element );

		if ( m_model != null && element.model() != null ) {
			if ( lastOrder ) {
				DrAcModel.addChild( element.model(), m_model );
			} else {
				DrElement referenceElement = m_orderedElements.get( order );
				DrAcModel.insertChild( element.model(), referenceElement.model() );
			}
		}

		if ( m_context.canvas() != null && element.sprite() != null ) {
			if ( lastOrder ) {
				DrAcSprite.addChild( element.sprite(), m_context.canvas() );
			} else {
				DrAcSprite.addChildAtIndex( order, element.sprite(), m_context.canvas() );
			}
		}

		// The list is updated last, so that m_orderedElements.get(order) above still returned the
		// element the new one goes before.
		if ( lastOrder ) {
			m_orderedElements.add( element );
		} else {
			m_orderedElements.add( order, element );
		}

		return true;
	}

	private void unregisterElement( final DrElement element ) {
		// The list removal uses equals, while the map removal uses the uid.
		m_elementMap.remove( element.uid() );
		m_orderedElements.remove( element );

		if ( m_model != null && element.model() != null ) {
			DrAcModel.removeChild( element.model() );
		}

		if ( m_context.canvas() != null && element.sprite() != null ) {
			DrAcSprite.removeChild( element.sprite() );
		}
	}

	/**
	 * Returns false when the generator gives no id, or an id already registered. Example:
	 * generator prefix 0, count 5; an element with prefix 0 and count 9 sets the count to 9 and
	 * writes it to the model, while prefix 1 changes nothing.
	 */
	private boolean setIdToElement( final DrElement element ) {
		boolean result = false;
		boolean updateModel = false;
		if ( element.uid() == null ) {
			element.setUid( m_idGenerator.generateId() );
			if ( element.uid() == null ) {
				DrUtLogger.error( 0, null );
				return result;
			}
			if ( m_elementMap.get( element.uid() ) != null ) {
				DrUtLogger.error( 1, null );
				return result;
			}
			updateModel = true;
		} else {
			// 指定されたIDのカウントが大きい場合は更新
			if ( element.uid().prefix() == m_idGenerator.prefix() && element.uid().count() > m_idGenerator.count() ) {
				m_idGenerator.setCount( element.uid().count() );
				updateModel = true;
			}
		}

		if ( updateModel && m_model != null ) {
			// Written in the format that the constructor reads back with numberFromString.
			String countStr = DrUtIdGenerator.stringFromNumber( m_idGenerator.count() );
			DrAcModel.setStringPropertyForName( MODEL_PROPERTY_ID_COUNT, countStr, m_model );
		}
		result = true;

		return result;
	}

}
