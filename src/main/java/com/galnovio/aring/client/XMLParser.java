/*
 * Turns server XML responses into model objects with an XmlPullParser reading the whole string.
 * Both public parsers expect a root <result> element and walk its direct children. They read one
 * known child element and hand any other to skipUnknownTag. After each child, require checks that
 * the parser is back on that child's end tag. Empty input returns null, and a layout that fails a
 * require check throws.
 */
package com.galnovio.aring.client;

import android.text.TextUtils;

import com.galnovio.aring.Constant;
import com.galnovio.aring.model.Product;
import com.galnovio.aring.model.Products;
import com.galnovio.aring.model.Ring;
import com.galnovio.aring.util.Utilities;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser{
    /**
     * Called while the parser is on a start tag. It reads events until the next end tag with the
     * same name and stops there, so the caller's require(END_TAG, ...) for that name holds.
     */
    private static void skipUnknownTag(XmlPullParser paser)throws Exception{
        String name = null;
        
        name = paser.getName();
        while(paser.next()>0){
            if(paser.getEventType() ==XmlPullParser.END_TAG){
                if(paser.getName().equals(name)){
                    break;
                }
            }
        }
        
    }
    private static String getAttributeValue(XmlPullParser paser,String name){
        String value;
        // Reads with the empty namespace. A missing attribute becomes "", so Utilities.getInt and
        // split always get a non-null string, and surrounding spaces are trimmed.
        value = paser.getAttributeValue("",name);
        return value == null?"":value.trim();
    }
    
    public static Products parseProducts(String source)throws Exception{
        // Empty or null input returns null before any parser is created.
        if(TextUtils.isEmpty(source)){
            return null;
        }
        
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(source));
        
        String pTagName=null,cTagName=null;
        Products products = null;
        Product product = null;
        
        // Moves to the root start tag, which require then checks is <result>; any other root
        // throws.
        parser.nextTag();
        
        parser.require(XmlPullParser.START_TAG, "", "result");
        // nextTag returns START_TAG for each child of <result> and END_TAG at </result>, which
        // ends the loop.
        while(parser.nextTag()==XmlPullParser.START_TAG){
            pTagName = parser.getName();
            parser.require(XmlPullParser.START_TAG,"",pTagName);
            if("products".equals(pTagName)){
                // Each <products> element starts a new object, so with several only the last is
                // returned, and with none the method returns null.
                products = new Products();
                products.remote_version = Utilities.getInt(getAttributeValue(parser, "remote_version"));
                products.end_position = Utilities.getInt(getAttributeValue(parser, "end_position"));
                products.total_size = Utilities.getInt(getAttributeValue(parser, "total_size"));
                
                while(parser.nextTag() == XmlPullParser.START_TAG){
                    cTagName = parser.getName();
                    parser.require(XmlPullParser.START_TAG,"",cTagName);
                    if("product".equals(cTagName)){
                        
                        //category值形如ringtone#...，取#前的部分
                        String category = getAttributeValue(parser, "category").split("#")[0];
                        // Only the part before the first '#' is compared with Constant.RINGTONE,
                        // ignoring case; for "abc#12" that is "abc". A match makes a Ring with its
                        // audio fields, anything else a plain Product.
                        if(category.equalsIgnoreCase(Constant.RINGTONE)){
                            product = new Ring();
                            ((Ring)product).format = getAttributeValue(parser, "format");
                            ((Ring)product).duration = Utilities.getInt(getAttributeValue(parser, "duration"));
                            ((Ring)product).artist = getAttributeValue(parser, "artist");
                            ((Ring)product).album = getAttributeValue(parser, "album");
                            ((Ring)product).year = getAttributeValue(parser, "year");
                            ((Ring)product).file_path = getAttributeValue(parser, "filepath");
                            ((Ring)product).icon_url = getAttributeValue(parser, "icon_url");
                        }else{
                            // TODO 当前仅处理铃音，其他的暂不处理
                            product = new Product();
                        }
                        
                        // Shared fields are set after the subtype is chosen, and category keeps
                        // the full value including the '#' part.
                        product.id                  = Utilities.getInt(getAttributeValue(parser, "id"));
                        product.name                = getAttributeValue(parser, "name");
                        product.download            = Utilities.getInt(getAttributeValue(parser, "download"));
                        product.category            = getAttributeValue(parser, "category");
                        product.category_id         = getAttributeValue(parser, "categroy_id");
                        product.price               = Utilities.getInt(getAttributeValue(parser, "price"));
                        product.pay_category        = Utilities.getInt(getAttributeValue(parser, "pay_category"));
                        product.recommend_id        = Utilities.getInt(getAttributeValue(parser, "recommend_id"));
                        
                        products.products.add(product);
                        // Steps to the product's end tag, so a <product> with child elements fails
                        // the require below.
                        parser.nextTag();
                    }else{
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG,"",cTagName);
                }
            }else{
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG,"", pTagName);
        }
        parser.require(XmlPullParser.END_TAG,"","result");
        
        return products;
    }
    
    public static String parseDownloadUrl(String source)throws Exception{
        if(TextUtils.isEmpty(source)){
            return null;
        }
        
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(source));
        
        String pTagName=null;
        String url = null;
        
        parser.nextTag();
        
        parser.require(XmlPullParser.START_TAG, "", "result");
        while( (parser.nextTag())==XmlPullParser.START_TAG){
            pTagName = parser.getName();
            parser.require(XmlPullParser.START_TAG,"",pTagName);
            if("download_info".equals(pTagName)){
                
                // With several <download_info> elements the last url wins. None leaves url null,
                // and one without a url attribute gives "".
                url = getAttributeValue(parser, "url");
                
                // Moves to </download_info>, so the element must be empty for the require below to
                // pass.
                parser.nextTag();
            }else{
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG,"", pTagName);
        }
        parser.require(XmlPullParser.END_TAG,"","result");
        
        return url;
    }
}
