/*
 * Represents a jump to a page, optionally inside a named note, and converts between that location
 * and a URI. Both the fields and the URI passed to the superclass come from the same values,
 * either built by createURLWithLocation or parsed from an incoming URI. performJump looks the page
 * up by id and stores a back link to the current page on the note. It then runs the jump command
 * with the page index, zoom and offset, and reports success unless the command context comes back
 * with a cancel value.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.net.Uri;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class NtPageLinkJump extends NtLinkJump
{
    /**
     * Null when the link targets a page of the current note rather than a named note.
     */
    String m_documentID;
    String m_pageID;
    /**
     * Zoom factor, 1.0 when the URI carries no scale parameter.
     */
    float m_scale;
    PointF m_offset;

    private NtPageLinkJump(String pageID, float scale, PointF offset ) {
        this(null, pageID, scale, offset);
    }

    /**
     * The URI is built from the arguments, so the superclass URL always matches the fields set
     * below; the caller's PointF is stored as is.
     */
    private NtPageLinkJump(String documentID, String pageID, float scale, PointF offset) {
        super(createURLWithLocation(documentID, pageID, scale, offset.x, offset.y));
        m_documentID = documentID;
        m_pageID = pageID;
        m_scale = scale;
        m_offset = offset;
    }

    /**
     * Captures the page's current id, zoom and viewport offset with no document id, which is how
     * the jump-back link is made.
     */
    public NtPageLinkJump(NtPageController page) {
        this(page.getPageId(), page.getZoom(), page.getViewportOffset());
    }

    /**
     * Accepts paths pages/<id> or notes/<doc>/pages/<id>, each segment URL-decoded as UTF-8; any
     * other shape, or a decoding error, leaves the page id null and the constructor throws
     * IllegalArgumentException.
     */
    public NtPageLinkJump(Uri url)
    {
        super(url);
        List<String> pathComponents = url.getPathSegments();
        try {
            if(pathComponents.size() >= 2) {
                if("pages".equals(pathComponents.get(0))) {
                    m_documentID = null;
                    m_pageID = URLDecoder.decode(pathComponents.get(1), "UTF-8");
                }
                else if("notes".equals(pathComponents.get(0))) {
                    m_documentID = URLDecoder.decode(pathComponents.get(1), "UTF-8");
                    // A notes path with no following pages segment sets only the document id,
                    // which then fails the null check below.
                    if(pathComponents.size() >= 4 && "pages".equals(pathComponents.get(2))) {
                        m_pageID = URLDecoder.decode(pathComponents.get(3), "UTF-8");
                    }
                }
            }
        }
        catch (Exception e) {
            CmLog.error(e);
            m_pageID = null;
        }
        if(m_pageID == null) {
            throw new IllegalArgumentException();
        }

        // These defaults mirror what createURLWithLocation leaves out, so a URI without a query
        // means scale 1 and offset (0,0).
        m_scale = 1.0f;
        m_offset = new PointF();
        Map<String, String> param = CmUtils.parseURLQuery(url.getQuery());
        String scaleString = param.get("scale");
        if(scaleString != null) {
            Double value = CmUtils.extractDoubleFromString(scaleString);
            if(value != null) {
                m_scale = value.floatValue();
            }
        }
        String offsetString = param.get("offset");
        if(offsetString != null) {
            // The offset must be exactly two comma-separated numbers, and it is taken only if both
            // parse, so one bad coordinate leaves it at (0,0).
            String[] comps = offsetString.split(",");
            if(comps != null && comps.length == 2) {
                Double valueX = CmUtils.extractDoubleFromString(comps[0]);
                if(valueX != null) {
                    Double valueY = CmUtils.extractDoubleFromString(comps[1]);
                    if(valueY != null) {
                        m_offset.x = valueX.floatValue();
                        m_offset.y = valueY.floatValue();
                    }
                }
            }
        }
    }

    /**
     * Example: document null, page p, scale 2 and offset (0,0) give the scheme, then :///pages/
     * and the encoded p, then ?scale= and the encoded "2.0". Scale 1 with offset (3,-4) gives
     * ?offset=3.0,-4.0 instead. With both defaults no query is added.
     */
    static Uri createURLWithLocation(String documentID, String pageID, float scale, float offsetX, float offsetY)
    {
        StringBuilder urlString = new StringBuilder();
        urlString.append("noteanytime");
        urlString.append(":///");
        if(documentID != null) {
            urlString.append("notes/");
            urlString.append(CmUtils.safeURLEncode(documentID));
            urlString.append("/");
        }
        urlString.append("pages/");
        urlString.append(CmUtils.safeURLEncode(pageID));

        StringBuilder paramString = new StringBuilder();
        String separator = "";
        // The comparisons are exact: any scale other than exactly 1.0 is written, and the offset
        // is written when either coordinate is nonzero.
        if(1.0f != scale) {
            paramString.append(separator);
            paramString.append("scale");
            paramString.append("=");
            paramString.append(CmUtils.safeURLEncode(Float.toString(scale)));
            separator = "&";
        }
        if(offsetX != 0.0f || offsetY != 0.0f) {
            paramString.append(separator);
            paramString.append("offset");
            paramString.append("=");
            paramString.append(Float.toString(offsetX));
            paramString.append(",");
            paramString.append(Float.toString(offsetY));
        }
        if(paramString.length() > 0) {
            urlString.append("?");
            urlString.append(paramString.toString());
        }

        return Uri.parse(urlString.toString());
    }


    @Override
    public Type getLinkJumpType()
    {
        return Type.Page;
    }

    @Override
    public boolean hasMemoryLocation(NtNoteController note)
    {
        // True only when the id matches a page currently present in the note.
        return m_pageID != null && getPageIndexByPageId(m_pageID, note) >= 0;
    }

    /**
     * The offset is copied into a new PointF so the two links do not share it, and the thumbnail
     * is carried over.
     */
    NtPageLinkJump pageLinkJumpByReplacingDocument(String documentID)
    {
        NtPageLinkJump result = new NtPageLinkJump(documentID, m_pageID, m_scale, new PointF(m_offset.x, m_offset.y));
        result.setThumbnail(getThumbnail());
        return result;
    }

    @Override
    public boolean performJump(NtNoteController note, NtCommandManager mng)
    {
        boolean jumped = false;

        NtPageController page;

        // Returns false with no side effects when there is no page id or no current page.
        if ((m_pageID != null)
                && (null != (page = note.getCurrentPage()))) {

            int pageIndex = getPageIndexByPageId(m_pageID, note);
            if(-1 == pageIndex) {
                showJumpErrorDialog();

            } else {
                // The back link records the current position and is stored before the jump command
                // changes the current page.
                NtPageLinkJump jumpBackLink = new NtPageLinkJump(page);
                String jumpBackLinkString = jumpBackLink.toURLString();

                note.setJumpBackLink(jumpBackLinkString);

                CmContext forPageJumpContext = new CmContext();
                forPageJumpContext.setExtData("pageIndex", pageIndex);
                forPageJumpContext.setExtData("zoom",       m_scale);
                forPageJumpContext.setExtData("offset",     m_offset);
                // The command may write a cancel entry into the context; any non-null value there
                // makes the result false even though the back link is already stored.
                mng.execCommand(NtCommand.CMD_JUMP_JUMP, forPageJumpContext);

                Object obj;
                if(null == (obj = forPageJumpContext.getExtData("cancel"))) {
                    jumped = true;
                }

            }
        }

        return jumped;
    }


    /**
     * Scans the note's pages in order and skips null entries. It returns the first match's own
     * getPageIndex rather than the loop position, or -1 when nothing matches.
     */
    int getPageIndexByPageId(String pageID, NtNoteController note)
    {
        int pageIndex = - 1;

        int sz = note.getNumberOfPages();
        for(int i = 0; i < sz; i++ ) {
            NtPageController page;
            if(null != (page = note.getPage(i)) && page.getPageId().equals(pageID)) {
                pageIndex = page.getPageIndex();
                break;
            }
        }

        return(pageIndex);
    }
    
}
