package com.zenvitec.un.text.hotspot;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableBoolean;

public class HotSpotChecker
{
    private static final String SCHEMA_HTTP   = "http://";
    private static final String SCHEMA_HTTPS = "https://";
    private static final int SCHEMA_HTTP_LENGTH    = 7;
    private static final int SCHEMA_HTTPS_LENGTH   = 8;
    private static final String SCHEMA_MAILTO   = "mailto:";
    private static final int SCHEMA_MAILTO_LENGTH   = 7;
    
    private boolean bEnableIDN;
    private CharSequence target;
    /**
     * Scan cursor kept between getNext calls so that repeated calls walk through the text; get_url
     * and get_mailto move it to the end of what they found.
     */
    private int currentPointer;
    /**
     * No new match starts at or after this index, but a URL or mailto span that starts before it
     * can run past it, since their scans stop only at the end of the text.
     */
    private int pLast;

    static {
    	String mailChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#'*-=^_`{|}~.@";
    	CharacterSet mailCharSet = new CharacterSet(mailChar);
        // CodeTypeUtil.isMailAddr reads this shared set.
        CodeTypeUtil.setMailCharSet(mailCharSet);
    }
      
    public HotSpotChecker( boolean enableIDN, CharSequence target, int pLast ) 
    {
        this.bEnableIDN = enableIDN;
        this.target = target;
        this.currentPointer = 0;
        this.pLast = pLast;
    }

    private static int is_url_schema(CharSequence url, MutableBoolean bAllowIDN)
    {
        // IDNを許可するスキーマか否か
        bAllowIDN.setValue(false);
        
        switch (url.charAt(0)){
        case 'h':
        case 'H':
            bAllowIDN.setValue(true);
          	if (StringUtils.regionMatches(url, true, 0, SCHEMA_HTTP, 0, SCHEMA_HTTP_LENGTH)) {
        			return SCHEMA_HTTP_LENGTH;
        	} else if (StringUtils.regionMatches(url, true, 0, SCHEMA_HTTPS, 0, SCHEMA_HTTPS_LENGTH)) {
        			return SCHEMA_HTTPS_LENGTH;
        	} 
                  	
            break;
        default:
            break;
        }
        return 0;
    }
    
    /**
     * Maps an opening bracket or quote just before a URL to its closing character; '{' and
     * unlisted characters give '\0', meaning unquoted.
     */
    private static char get_counter_quote(char ch) 
    {
        char cc = '\0';
        
        switch(ch) {
        case '(': cc = ')'; break;
        case  '<': cc = '>'; break;
        case '[': cc = ']'; break;
        case '{': break;
        case '"': cc = '"'; break;
        case '（': cc = '）'; break;
        case '＜': cc = '＞'; break;
        }

        return cc;
    }

    /**
     * Always returns true. 0 means none for pDelimiter and pTailCand, which never clashes with a
     * real index because the scan starts after the schema.
     */
    private boolean get_url( int nSchemaLen, char quote, boolean bAllowIDN, Mutable<Range> lvHotspotR, Mutable<Range> lvQuoteR)
    {
        lvHotspotR.getValue().location = currentPointer;
        currentPointer += nSchemaLen;

        int ix = currentPointer;
        int pDelimiter = 0;
        int pTailCand = 0;
        for (; target.length() > ix; ix++) {
            char c = target.charAt(ix);
            if (c == quote) {
                pTailCand = 0;
                lvQuoteR.getValue().length = ix + 1 - lvQuoteR.getValue().location;
                break;
            } else if (c < 0x80) {
                if (CodeTypeUtil.isMailAddr(c) || CodeTypeUtil.isURL(c)) {
                    pDelimiter = 0;
                } else if (CodeTypeUtil.isDelimiterOrURL(c)) {
                    pDelimiter = ix;
                } else if( quote == '\0' || c == '\t' ){
                    //引用なしでこの文字が出てきたらエラー
                    if( pDelimiter != 0 ) {
                        ix = pDelimiter;
                    }
                    break;
                } else {
                    // Inside quotes an otherwise illegal character, such as a space, only marks
                    // where the URL ends in case no closing quote turns up.
                    if (pTailCand == 0) {
                        if (pDelimiter != 0) {
                            pTailCand = pDelimiter;
                        } else {
                            pTailCand = ix;
                        }
                    }
                }
            } else if(bAllowIDN && bEnableIDN && !CodeTypeUtil.isSpaceZ(c)) {
                // IDNを含むドメインとして受理する
                pDelimiter = 0;
            } else if(quote != '\0' && bEnableIDN)  {
                if (pTailCand == 0) {
                    if (pDelimiter != 0) {
                        pTailCand = pDelimiter;
                    } else {
                        pTailCand = ix;
                    }
                }
                pDelimiter = 0;
            } else {
                // ここにきたらアウト。区切りの文字がすぐ前にある場合はそこまで戻す
                if( pDelimiter != 0 )
                {
                    ix = pDelimiter;
                }
                break;
            }
        }                

        if ( pTailCand != 0 ) {
            // 後ろの候補を使う
            ix = pTailCand;
        }
    
        // URL fixed. 終端処理
        currentPointer = ix;    // 次回スキャン開始点
        
        // Trailing half-width and full-width spaces are cut from the span only, because
        // currentPointer already points past them.
        if (quote != '\0') {
            // 引用符があるなら後ろのスペースを取る
            while (ix - 1 > lvHotspotR.getValue().location &&
                    (CodeTypeUtil.isSpace(target.charAt(ix-1)) || CodeTypeUtil.isSpaceZ(target.charAt(ix-1)))) {
                ix--;
            }
            
        }

        lvHotspotR.getValue().length= ix - lvHotspotR.getValue().location;
        
        return true;
    }

    private boolean get_mailto( Mutable<Range> lvHotspotR ) 
    {
        lvHotspotR.getValue().location = currentPointer;
        currentPointer += SCHEMA_MAILTO_LENGTH;

        // 次のポイントを決定
        int pt = currentPointer;

        while (target.length() > pt && CodeTypeUtil.isMailAddr(target.charAt(pt))) {
            if (target.charAt(pt) == '@') {
                pt++;
                while (target.length() > pt && '@' != target.charAt(pt) && CodeTypeUtil.isMailAddr(target.charAt(pt))) {
                    pt++;
                }
                break;
            }
            pt++;
        }                

        // mailto 終端処理
        currentPointer = pt;    // 次回スキャン開始点

        lvHotspotR.getValue().length= pt - lvHotspotR.getValue().location;
        
        return true;
    }

    private enum AddrState {
        NONE,
        LOCAL,
        ATMARK,
        DOMAIN,
    }

    /**
     * Each call stores fresh Range objects, so ranges returned by earlier calls are not
     * overwritten; lvQuotedR is filled only for a bracketed URL.
     */
    public boolean getNext( Mutable<Range> lvHotspotR, Mutable<Range> lvQuotedR  )
    {
        // ホットスポット値を空に
        lvHotspotR.setValue(new Range(0,0));
        
        // 引用符位置を空に
        lvQuotedR.setValue(new Range(0,0));
        
        if (target == null || target.length() <= currentPointer || target.charAt(currentPointer) == '\0' || currentPointer >= pLast) {
            return false;
        }
        
        // Bare-address state: a mail character other than '@' starts a local part at pAddrTop, '@'
        // moves to ATMARK, and the next mail character moves to DOMAIN; an '@' straight after '@'
        // starts over.
        AddrState nAddrState = AddrState.NONE;
        int pAddrTop = 0;

        // IDNを許可するスキーマか否か
        MutableBoolean bAllowIDN = new MutableBoolean();

        // 文字列を走査
        while( target.length() > currentPointer ){
            char qc = '\0';

            // URLかチェック
            int nSchemaLen = is_url_schema(target.subSequence(currentPointer, target.length()), bAllowIDN);
            if (nSchemaLen != 0) {
                if (currentPointer > 0) {
                    // 括弧があるか否か
                    qc = get_counter_quote(target.charAt(currentPointer - 1));
                    if (qc != '\0') {
                        lvQuotedR.getValue().location = currentPointer-1;
                    }
                }
                if (get_url(nSchemaLen, qc,bAllowIDN.getValue(),lvHotspotR,lvQuotedR)) {
                    return true;
                }
            } else if (StringUtils.regionMatches(target, true, currentPointer, SCHEMA_MAILTO, 0, SCHEMA_MAILTO_LENGTH)) {

                if (get_mailto(lvHotspotR)) {
                    return true;
                }
            } else if (CodeTypeUtil.isMailAddr(target.charAt(currentPointer))) {
                switch (nAddrState) {
                case NONE:
                    if (target.charAt(currentPointer) != '@') {
                        nAddrState = AddrState.LOCAL;
                        pAddrTop = currentPointer;
                    }
                    break;
                case LOCAL:
                    if (target.charAt(currentPointer) == '@') {
                        nAddrState = AddrState.ATMARK;
                    }
                    break;
                case ATMARK:
                    if (target.charAt(currentPointer) == '@') {
                        nAddrState = AddrState.NONE;
                        pAddrTop = 0;
                    } else {
                        nAddrState = AddrState.DOMAIN;
                    }
                    break;
                case DOMAIN:
                    // This end includes the current character in the hotspot.
                    if (target.charAt(currentPointer) == '@' ||
                            currentPointer >= pLast || target.length()-1 == currentPointer) {
                        lvHotspotR.getValue().location = pAddrTop;
                        lvHotspotR.getValue().length = currentPointer - pAddrTop + 1;
                    	
                        return true;
                    }
                    break;
                }
            } else {
                // Example: in "ab@cd ef" the space at 5 ends the address with location 0 and
                // length 5, and the cursor stays at 5, so the next call resumes there.
                if (nAddrState == AddrState.DOMAIN) {
                    lvHotspotR.getValue().location = pAddrTop;
                    lvHotspotR.getValue().length = currentPointer - pAddrTop;
                    return true;
                } else {
                    nAddrState = AddrState.NONE;
                    pAddrTop = 0;
                    if (currentPointer >= pLast) {
                        return false;
                    }
                }
            }
            currentPointer++;
        }
        return false;
    }
};
