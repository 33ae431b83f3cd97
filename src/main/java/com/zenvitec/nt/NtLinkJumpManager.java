/*
 * Keeps the ordered list of jump locations for a note and converts it to and from two shapes. One
 * is a persisted model property: a list of maps keyed by url and thumbnail model. The other is a
 * set of page dictionaries whose parts arrays carry each link under jump_linkobj. Mutators edit
 * m_links, mostly notify listeners of size changes, and mark the manager modified. The first such
 * mark asks the editor's current document to save on end. loadFromModel replaces the list and
 * clears the flag, so the flag reflects edits made after the last load.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.lb.LbConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class NtLinkJumpManager {
	
	/**
	 * Keys of the persisted form: the model property holding the list, and the per-item map keys
	 * for URL, blob thumbnail and thumbnail model.
	 */
	public static final String MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS			= "linkjumps";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_URL			= "url";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBNAIL		= "thumb";
	public static final String MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL	= "thumbM";
	public static final String MMJNT_MODELPROP_LINKJUMPS_THUMBMODEL_VALUE	= "v";

	/**
	 * May hold null entries, because loadFromModel adds an entry even when no link could be built
	 * from an item.
	 */
	private List<NtJumpLocation> m_links;
	private boolean m_modified;
	private ArrayList<NtLinkJumpManagerChangeListener> m_listeners;

	/**
	 * Only the first transition from unmodified to modified touches the editor document, so
	 * repeated edits request save-on-end once.
	 */
	private void setModified() {
		if (!m_modified) {
			NtEditorWindowController
			.getInstance()
			.getDocument()
			.setSaveOnEnd(true);
		}
		m_modified = true;
	}

    public NtLinkJumpManager(NtNoteController note) {
    	m_links = new ArrayList<NtJumpLocation>();
    	m_modified = false;
    	m_listeners = new ArrayList<NtLinkJumpManagerChangeListener>();
    }
    
    public boolean hasLink(){
    	return (m_links.size() > 0);
    }
    
    public List<NtJumpLocation> getLinks() {
    	return m_links;
    }
    
    public boolean isModified() {
    	return m_modified;
    }
    public void setModified(boolean modified) {
    	m_modified = modified;
    }
    
	public void addListener(NtLinkJumpManagerChangeListener l) {
		m_listeners.add(l);
	}
	
	public void removeListener(NtLinkJumpManagerChangeListener l) {
		m_listeners.remove(l);
	}

	private void notifySizeChanged() {
		if (m_listeners != null) {
    	   for (NtLinkJumpManagerChangeListener l : m_listeners) {
    		   l.sizeChanged();
    	   }
       }
	}
	
    public interface NtLinkJumpManagerChangeListener {
    	void sizeChanged();
    }
    
    public void addLink(NtJumpLocation link) {
    	m_links.add(link);
		notifySizeChanged();
    	setModified();
    }
    
    /**
     * An index at or past the current size is ignored without any notification or modified mark.
     */
    public void replaceLink(NtJumpLocation link, int index) {
    	int count = m_links.size();
    	if (index < count) {
    		m_links.remove(index);
    		m_links.add(index, link);
    		notifySizeChanged();
    		setModified();
    	}
    }

    /**
     * Unlike addLink, listeners are not told of the size change; only the modified mark is set.
     */
    public void insertBackLink(NtJumpLocation link, int index) {
    	m_links.add(index, link);
    	setModified();
    }
    
    public void removeLink(NtLinkJump link) {
    	m_links.remove(link);
    	notifySizeChanged();
    	setModified();
    }
    
    /**
     * Elements are collected first and removed afterwards, so earlier removals cannot shift later
     * indices. For links [A,B,C] and indices [0,2], A and C are gathered and the result is [B].
     * Indices at or past the size are skipped. removeAll matches by equals, so every element equal
     * to a gathered one is removed.
     */
    public void removeLinks(List<Integer> links) {
    	List<NtLinkJump> linkJumps = new ArrayList<NtLinkJump>(links.size());

    	int count = m_links.size();
    	for (int i : links) {
    		if (count > i) {
    			linkJumps.add(m_links.get(i));
    		}
    	}
    	m_links.removeAll(linkJumps);
    	notifySizeChanged();
    	setModified();
    }
    
    /**
     * Both locations are matched by identity, and nothing happens unless both are present. The
     * moved item ends up after `to` when moving forward and before it when moving backward. No
     * size notification is sent.
     */
    public void moveTo(NtJumpLocation to, NtJumpLocation from) {
    	if (to == from) return;
    	
    	int fromIndex = -1;
    	int toIndex = -1;
    	
    	int index = 0;
    	for (NtLinkJump jump : m_links) {
    		if (jump == to)
    			toIndex = index;
    		if (jump == from)
    			fromIndex = index;
    		if ((toIndex != -1) && (fromIndex != -1)) 
    			break;
    		index++;
    	}
    	
    	if ((fromIndex == -1) || (toIndex == -1)) {
    		return;
    	}
    	
    	// Backward move: removing first leaves toIndex valid. For [A,B,C,D] with from=D(3) and
    	// to=B(1), this gives [A,B,C] and then [A,D,B,C].
    	if (toIndex < fromIndex) {
    		m_links.remove(fromIndex);
			m_links.add(toIndex, from); 
    	} else {
    		// Forward move: inserting first keeps fromIndex valid because it lies before the
    		// insertion point. For [A,B,C,D] with from=B(1) and to=D(3), this gives [A,B,C,D,B]
    		// and then [A,C,D,B].
    		m_links.add(toIndex + 1, from);
    		m_links.remove(fromIndex);
    	}
		setModified();
    }

    /**
     * Returns true whenever `to` is non-null and the list is non-empty, even if moveTo found no
     * match and moved nothing.
     */
    private boolean moveLastTo(NtJumpLocation to) {
    	boolean moved = false;

    	if (to == null) return moved;

    	if (m_links.size() == 0) return moved;
    	NtJumpLocation from = m_links.get(m_links.size() - 1);
    	moveTo(to, from);
    	moved = true;
    	
    	return moved;
    }
    
    /**
     * Replaces the whole list from the model. Each item's URL becomes a link. A thumbnail model
     * takes priority over a blob thumbnail, which is read only when no model is present.
     */
    public void loadFromModel(IModel linkjumpsModel) {
    	m_links.clear();

    	List<?> linkjumps = linkjumpsModel.getPropertyAsList(MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS);
    	if (linkjumps != null) {
    		for (Object obj : linkjumps) {
    			@SuppressWarnings("rawtypes")
				Map item = (Map) obj;
    			NtJumpLocation linkJump = null;
    			Object value = null;
    			value = item.get(MMJNT_MODELPROP_LINKJUMPS_KEY_URL);
    			if (value != null) {
    				linkJump = NtLinkJump.linkJumpWithURLString(value.toString());
    			}
    			if (linkJump != null) {
    				IModel thumbModel = null;
        			value = item.get(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL);
        			if (value != null && value instanceof IModel) {
        				thumbModel = (IModel) value;
        			}
        			if (thumbModel != null) {
        				linkJump.setThumbModel(thumbModel);
        			} else {
        				value = item.get(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBNAIL);
        				if(value != null && value instanceof Blob) {
        					linkJump.setThumbnail((Blob) value);
        				}
        			}
    			}
    			m_links.add(linkJump);
    		}
    	}
		notifySizeChanged();
    	// Set directly rather than through setModified, so loading neither counts as an edit nor
    	// requests save-on-end.
    	m_modified = false;
    }
    
    /**
     * Written as format version 2. Only NtLinkJump instances are kept, and only url and thumbM
     * keys are written, so a blob thumbnail is saved only through the model the link prepares. A
     * link with no URL string still adds an item.
     */
    public void saveToModel(IModel linkjumpsModel) {
    	linkjumpsModel.setVersion(2);
    	List<Object> linkjumps = new ArrayList<Object>(m_links.size());
		for (Object obj : m_links) {
			if (obj instanceof NtLinkJump) {
				NtLinkJump link = (NtLinkJump)obj;
				Map<String, Object> item = new HashMap<String, Object>();
				String url = link.toURLString();
				if (url != null) {
					item.put(MMJNT_MODELPROP_LINKJUMPS_KEY_URL, url);
				}
				IModel thumbModel = link.readyThumbModelWithModelManager(linkjumpsModel.getModelManager());
				if (thumbModel != null) {
					item.put(MMJNT_MODELPROP_LINKJUMPS_KEY_THUMBMODEL, thumbModel);
				}
				linkjumps.add(item);
			}
		}
		linkjumpsModel.setProperty(MMJNT_MODELPROP_LINKJUMPS_LINKJUMPS, linkjumps);
    }
    
    /**
     * Purges the container model, then each link's thumbnail model. Null entries left by
     * loadFromModel are skipped.
     */
    public void purgeModel(IModel linkJumpsModel) {
    	linkJumpsModel.purgeMemory(false);
    	for (NtLinkJump link : m_links) {
    		if (link == null) continue;
    		IModel thumbModel = link.getThumbModel();
    		if (thumbModel != null) {
    			thumbModel.purgeMemory(false);
    		}
    	}
    }

	/**
	 * Always returns exactly one page dictionary, the LOCATION page built from the current links.
	 */
	private List<Object> loadPageDataArray() {
		List<Object> array = new ArrayList<Object>();
		
		Map<String, Object> dic = loadPageDataArrayByType(LinkJumpType.LOCATION, null);
		if (dic != null) {
			array.add(dic);
		}
		
		return array;
	}
	
    /**
     * Scans LOCATION pages for parts carrying jump_linkobj. The current list is cleared only when
     * the first such link is found, so with no links found the old list survives unless andClear
     * is true. The modified mark is set in every case.
     */
    private void savePageDataArray(List<Object> pageDataArray /* Array<Dictionary> */, boolean andClear)
    {
        boolean isSaved = false;
        if (1 <= pageDataArray.size()) {
        	for (Object o : pageDataArray) {
        		Map<String, Object> page_dic = (Map<String, Object>) o;
                if (page_dic != null) {
                    Object obj = page_dic.get("linkjump_type");
                    if (obj != null) {
                    	LinkJumpType type = LinkJumpType.valueOf(CmUtils.toInt(obj).intValue()); 
                        if (type == LinkJumpType.LOCATION) {
                            obj = page_dic.get("partsArray");
                            if (obj != null) {
                                List<Map<String, Object>> part_array = (List<Map<String, Object>>) obj; 
                                for (Object o2 : part_array) {
                                	Map<String, Object> part_dic = (Map<String, Object>) o2;
                                    if (part_dic != null && part_dic.size() != 0) {
                                        obj = part_dic.get("jump_linkobj");
                                        if (obj != null) {
                                        	NtJumpLocation link = (NtJumpLocation) obj;
                                            if (isSaved == false) {
                            					m_links.clear();
                                            }
                        					m_links.add(link);
                                            isSaved = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        	}
        }
        if ((isSaved == false) && andClear) {
			m_links.clear();
        }
		setModified();
    }

    /**
     * Adopts the caller's list object itself as m_links and sends no size notification.
     */
    public void saveLinks (List<NtJumpLocation> links) {
		m_links = links; 
		setModified();
    }
    
	/**
	 * Builds three pages in order: LOCATION, URL and NONE. A non-Generic urlLink joins the
	 * location parts only when none of them holds an NtLinkJump. A Generic one goes into the URL
	 * page instead.
	 */
	private List<Object> loadPageDataArrayWithUrlData(NtLinkJump urlLink) {
		// add location jumps
		List<Object> array = loadPageDataArray();

		if (urlLink != null && urlLink.getLinkJumpType() != NtLinkJump.Type.Generic ) {
			if (array.size() > 0) {
				@SuppressWarnings("unchecked")
				Map<String, Object> pageDic = (Map<String, Object>) array.get(0);
				if (pageDic != null) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> partArray = (List<Map<String, Object>>) pageDic.get("partsArray");
					if (partArray != null) {
						Map<String, Object> targetPartDic = null;
						for (Map<String, Object>partDic : partArray) {
							Object link = partDic.get("jump_linkobj");
							if (link != null && link instanceof NtLinkJump) {
								targetPartDic = partDic;
								break;
							}
						}

						// Location jumps が一つもない場合は URL jump を Location jumps の一つとみなして、一つ jump_linkobj 付きのパートディクショナリを作成して入れてみる. 
						if (targetPartDic == null) {
 							// Clears the thumbnail on the passed link itself, so the caller's
 							// object is changed. Its part gets entity id "0", ahead of the
 							// location parts numbered from 1.
 							urlLink.setThumbnail(null);
							Map<String, Object> partDic = translateToPartData(urlLink, 0);
							partArray.add(0, partDic);
						}
					}
				}
			}
		}

		// add jump url
		NtLinkJump jump = null;
		if (urlLink != null  && urlLink.getLinkJumpType() == NtLinkJump.Type.Generic) {
			jump = urlLink;
		}
		Map<String, Object> urlDic = loadPageDataArrayByType(LinkJumpType.URL, jump);
		array.add(urlDic);
		
		// add none
		Map<String, Object> noneDic = loadPageDataArrayByType(LinkJumpType.NONE, null);
		array.add(noneDic);
	
		return array;
	}
	
	List<Object> loadPageDataArrayWithUrlString(String urlString) {
		NtLinkJump link = null;
		if (urlString != null) {
			link = NtLinkJump.linkJumpWithURLString(urlString);
		}
		return loadPageDataArrayWithUrlData(link);
	}

    /**
     * Returns just the parts list of a page of the given type, built with no URL link.
     */
    List<Object> loadPageDataArrayByType(LinkJumpType type)
    {
    	Object o = loadPageDataArrayByType(type, null).get("partsArray");
    	if (o == null) {
    		return null;
    	} else {
    		return (List<Object>)o;
    	}
    }
     
// type 毎に   { url, linkpage, none } のどれかだけが戻る

	Map<String, Object> loadPageDataArrayByType(LinkJumpType linkJumpType, NtLinkJump urlLink) 
	{
		List<Object> parts = new ArrayList<Object>();
	
		switch (linkJumpType) {
		case LOCATION: {
			// Numbering starts at 1, so entity ids run "1", "2" and so on, leaving "0" to URL and
			// none parts.
			int index = 1;
			for (NtLinkJump link : m_links) {
				parts.add(translateToPartData(link, index));
				++index;
			}
		}
		break;
		
		case URL: {
			parts.add(translateToURLData(urlLink));
		}
		break;

		case NONE: {
		}
		break;

		case ERROR: {
		}
		break;
		}

		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		dic.put("partsArray", parts);
		dic.put("linkjump_type", linkJumpType.intValue());
	
		return dic;
	}
    
    static Map<String, Object> translateToPartData(NtLinkJump link, int index)
	{
		Map<String, Object> dic = new HashMap<String, Object>();
		String id = Integer.toString(index);
		dic.put("entityId", id);
		dic.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		dic.put("jump_linkobj", link);
	
		return dic;
	}
	
	/**
	 * The part is still created when link is null; it then has no jump_linkobj, so
	 * savePageDataArray skips it.
	 */
	static Map<String, Object> translateToURLData(NtLinkJump link) {
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("entityId", "0");
		dic.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());
		if (link != null) {
			dic.put("jump_linkobj", link);
		}

		return dic;
	}
    
	static Map<String, Object> translateToNone() {
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("entityId", "0");
		dic.put("type", LbConstants.LbPageType.LbPageType_USER.intValue());

		return dic;
	}

	/**
	 * Integer codes are stored under linkjump_type in page dictionaries and read back through
	 * valueOf(int).
	 */
	private enum LinkJumpType {
		URL(1),
		LOCATION(2),
		NONE(3),
		ERROR(-1);

		final int _intValue;

		private LinkJumpType(int value) {
			_intValue = value;
		}

		public int intValue() {
			return _intValue;
		}
		
		/**
		 * Overloads the built-in name lookup by code; any unknown code maps to ERROR. For example,
		 * 5 yields ERROR.
		 */
		public static LinkJumpType valueOf(int intValue) {
			for (LinkJumpType type : LinkJumpType.values()) {
				if (type.intValue() == intValue) return type;
			}
			return ERROR;
		}
	}
}
// vim: tabstop=4:noexpandtab:softtabstop=0:shiftwidth=4:
