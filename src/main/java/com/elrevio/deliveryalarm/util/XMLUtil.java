package com.elrevio.deliveryalarm.util;

import android.content.ContentValues;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XMLUtil {
	//--------------------------------------------------------------------------------
	//
	//
	//  기능별 유틸
	//
	//
	//--------------------------------------------------------------------------------
	/**
	 * Get first tag 
	 * @return	tag name or null
	 */	
	public static String GetFirstTag(XmlPullParser parser) {
		if(parser == null) return null;
		
		try {
			int nEventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != nEventType) {
				if(XmlPullParser.START_TAG == nEventType) {
					return parser.getName();
				}
				// nextToken also reports comments, whitespace and processing instructions. Only
				// START_TAG ends the loop, so these are skipped.
				nEventType = parser.nextToken();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	/**
	 * Get next tag until boundary tag is found.
	 * @param	parser 
	 * @param	sOwnerTag	Owner tag, if current pointer is owner tag, extract next tags.  <br/>
	 * 						If null is indicated, ignore owner tag.
	 * @param	sBoundary
	 * @return	tag name or null, if it's meet with boundary tag or the end of document then return null
	 */	
	public static String GetNextTagUntilBoundary(XmlPullParser parser, String sOwnerTag, String sBoundary) {
		if(parser == null) return null;
		
		try {
			int nEventType = parser.getEventType();
			String sTagName = null;
			
			// Stopping on a boundary END_TAG that is already current lets callers loop on this
			// method without stepping past the boundary first.
			if(XmlPullParser.END_TAG == nEventType) {
				sTagName = parser.getName();
				if(sTagName.equalsIgnoreCase(sBoundary)) {
					return null;
				}
			}
			if(XmlPullParser.START_TAG == nEventType) {
				sTagName = parser.getName();

				// This skips the owner START_TAG so its own name is not returned. A null owner
				// never matches, because equalsIgnoreCase returns false for null.
				if(sTagName.equalsIgnoreCase(sOwnerTag)) {
					nEventType = parser.nextToken();
				}
			}
			
			while(XmlPullParser.END_DOCUMENT != nEventType) {
				if(XmlPullParser.START_TAG == nEventType) {
					return parser.getName();
				} else if(XmlPullParser.END_TAG == nEventType) {
					sTagName = parser.getName();
					if(sTagName.equalsIgnoreCase(sBoundary)) {
						return null;
					}
				}				
				
				nEventType = parser.nextToken();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	/**
	 * Goto input tag(Find Tag), tag의 우선 순위는 dom 순으로 부모 -> 자식으로 표현한다. 
	 * 
	 * @param	parser
	 * @param	sFindTag					Goto tag(find tag) like a /res/response
	 * @param	sStartBoundaryTag			groups of tag's starting tag(/res/response/name)
	 * @param	sEndBoundaryTag				end tag of boundary tag
	 */
	public static boolean GotoTag(XmlPullParser parser, String sFindTag, String sStartBoundaryTag, String sEndBoundaryTag) {
		boolean bRet = false;
		int nEventType = 0;
		String sFindCurrTag = null;		//sFindTag에서 추출한 tag name
		String sFindNextTag = null;		//sFindTag에서 추출한 next tag name
		String sTagName = null;
		
		// The path is split at the first slash, so "res/response" looks for "res" first and then
		// recurses with "response" from inside it.
		int nIndex = sFindTag.indexOf('/');
		if(-1 == nIndex) {
			sFindCurrTag = sFindTag;
		} else {
			sFindCurrTag = sFindTag.substring(0, nIndex);
			sFindNextTag = sFindTag.substring(nIndex + 1);
		}
		
        try {
        	nEventType = parser.getEventType();
            while(XmlPullParser.END_DOCUMENT != nEventType) {
            	if(XmlPullParser.START_TAG == nEventType)	{
            		sTagName = parser.getName();
            		if(sTagName.equalsIgnoreCase(sFindCurrTag)) {
            			if(null == sFindNextTag) {
            				bRet = true;
                			break;
            			}
            			
            			// nextTag moves to the first child tag, skipping whitespace, so the
            			// recursive call starts inside the matched element. It throws if other
            			// content comes first.
            			parser.nextTag();
            			bRet = XMLUtil.GotoTag(parser, sFindNextTag, sStartBoundaryTag, sEndBoundaryTag);
            			break;
            		} else if(sTagName.equalsIgnoreCase(sStartBoundaryTag)) {
            			bRet = false;
            			break;
            		}
            		
            	} else if(XmlPullParser.END_TAG == nEventType) {	
            		sTagName = parser.getName();
            		if(sTagName.equalsIgnoreCase(sEndBoundaryTag)) {
            			bRet = false;
            			break;
            		}
            	}
            	
            	nEventType = parser.nextToken();
            }
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } 		
		return bRet;
	}
	public static boolean GetAttributes(XmlPullParser parser, String[] arName, ContentValues values, boolean bAllExist) {
		String sAttrName = null, sAttrValue = null;
		// values is cleared first, so it holds only the attributes of this tag.
		values.clear();
		
		int nCnt = parser.getAttributeCount();
		for(int i = 0; i < nCnt; i++) {
			sAttrName = parser.getAttributeName(i);
			
			// Attribute names are matched case-sensitively, unlike the tag names in the other
			// helpers.
			for(String sName: arName) {
				if(sAttrName.equals(sName)) {
					sAttrValue = parser.getAttributeValue(i);
					values.put(sName, sAttrValue);
					break;
				}
			}
		}
		
		// bAllExist needs every name in arName to be found, otherwise one is enough. A repeated
		// name in arName keeps values.size() below arName.length.
		if(bAllExist) {
			if(arName.length == values.size()) return true;
		} else {
			if(values.size() > 0) return true;
		}
		return false;
	}	
	/**
	 * Copy tag attribute from parser to outXml
	 * @param	parser
	 * @param 	outXml
	 * @return	true on success
	 */	
	public static boolean CopyAttributes(XmlPullParser parser, XmlSerializer outXml) {
		boolean bRet = false;
		String sAttrName = null, sAttrValue = null;
		
		int nCnt = 0;
		try {
			// With a null parser or serializer the count stays 0, so true is returned and nothing
			// is written.
			if(parser != null && outXml != null) {
				nCnt = parser.getAttributeCount();
			}
			for(int i = 0; i < nCnt; i++) {
				sAttrName = parser.getAttributeName(i);
				sAttrValue = parser.getAttributeValue(i);
				// Attributes are written without a namespace. This must run after startTag and
				// before any text, or the serializer throws IllegalStateException and false is
				// returned.
				outXml.attribute(null, sAttrName, sAttrValue);
			}
			bRet = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}	
	/**
	 * Get first text node data
	 * @return	string or null,. 
	 */
	public static String GetFirstTextNodeData(XmlPullParser parser) {
		int nEventType = 0;
		boolean bFind = false;
		String sRet = null;
		
		try {
			nEventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != nEventType && !bFind) {
				switch(nEventType) {
	            case XmlPullParser.TEXT: 
	            	bFind = true;
	            	sRet = parser.getText();
		            break;
		        default:
		           break;
				}
				
	            // next(), unlike nextToken(), merges text with entity references and skips
	            // comments. The parser ends one event past the text.
	            nEventType = parser.next();
	        }
			
			if(sRet != null) {
				sRet = sRet.trim();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			sRet = null;
		} catch (IOException e) {
			e.printStackTrace();
			sRet = null;
		} 
		
		return sRet;
	}	
	/**
	 * Save tag data to xml 
	 * @return true on success
	 */
	public static boolean saveFirstTextNodeData(XmlSerializer outXml, String sStartTag, String sEndTag, String sText) {
		boolean bRet = false;
		try {
			// A null sStartTag writes only the text and the end tag, closing a tag the caller
			// already opened.
			if(sStartTag != null) {
				outXml.startTag(null, sStartTag);
			}
			outXml.text(sText);
			outXml.endTag(null, sEndTag);
			bRet = true;
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}catch (IllegalStateException e1) {
			e1.printStackTrace();
		}catch (IOException e1) {
			e1.printStackTrace();
		}
		return bRet;
	}	
	/**
	 * Get next node data(multi tag) until boundary tag is found.
	 * @param	parser 
	 * @param	sOwnerTag	Owner tag, if current pointer is owner tag, extract next tags.  <br/>
	 * 						If null is indicated, ignore owner tag.
	 * @param	sBoundary
	 * @return	text data or null
	 */
    public static String GetTextNodeDataUntilBoundary(XmlPullParser parser, String sOwnerTag, String sBoundary) {
		
		int nEventType = 0;
		String sTagName = null;
		String sText = null;
		
		try {
			nEventType = parser.getEventType();
			if(XmlPullParser.END_DOCUMENT == nEventType) {
				return null;
			}
			
			if(XmlPullParser.END_TAG == nEventType) {
				sTagName = parser.getName();
				if(sTagName.equalsIgnoreCase(sBoundary)) {
					return null;
				}
			}
			if(XmlPullParser.START_TAG == nEventType) {
				sTagName = parser.getName();
				if(sTagName.equalsIgnoreCase(sOwnerTag)) {
					nEventType = parser.nextToken();
				}
			}
			
			StringBuilder sb = new StringBuilder();			// buffer of text
			while(XmlPullParser.END_DOCUMENT != nEventType) {
				// Text, CDATA sections and entity references are joined until the first child
				// START_TAG or the boundary END_TAG. Other END_TAGs are passed over, so text after a
				// nested close is also collected. The result is "" when no text is found and null
				// only on a parse error.
				if(XmlPullParser.TEXT     == nEventType ||
				   XmlPullParser.CDSECT == nEventType ||
				   XmlPullParser.ENTITY_REF == nEventType) { 
					sb.append(parser.getText());		
				} else if(XmlPullParser.START_TAG == nEventType) {
					break;
				} else if(XmlPullParser.END_TAG == nEventType) {
					sTagName = parser.getName();
					if(sTagName.equalsIgnoreCase(sBoundary)) {
						break;
					}
				} 
				
				nEventType = parser.nextToken();
			}
			sText = sb.toString().trim();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return sText;
	}	
	/**
	 * Get first text node data with tag boundary
	 * @return	string or null,. 
	 */
    public static String GetTextNodeData(XmlPullParser parser) {
		int nEventType = 0;
        boolean bFind = false;
        String sRet = null;
                
        try {
            nEventType = parser.getEventType();
            
            while(XmlPullParser.END_DOCUMENT != nEventType && !bFind) {
                switch(nEventType) {
	                case XmlPullParser.TEXT: 
	                    bFind = true;
	                    sRet = parser.getText();
	                    break;
	                default:
	                   break;
                }
                
                // An END_TAG before any text means the element is empty, so null is returned.
                // GetFirstTextNodeData would search on past it instead.
                if(XmlPullParser.END_TAG == nEventType) {
                	return null;
        		}
                
                nEventType = parser.next();
            }
            
            if(sRet != null) {
                sRet = sRet.trim();
            }
        }catch(XmlPullParserException e) {
            e.printStackTrace();
            sRet = null;
        }catch(IOException e) {
            e.printStackTrace();
            sRet = null;
        }
        
        return sRet;
	}
}
