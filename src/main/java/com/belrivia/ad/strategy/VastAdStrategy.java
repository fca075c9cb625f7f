/*
 * Resolves a VAST XML response into an Ad whose HTML is a downloaded template filled with the
 * resolved VAST. downloadAd calls processVAST, which parses the given XML (or, on recursion,
 * fetches it from a wrapper's redirect URI) and collects each wrapper's tracking, click and
 * verification URLs into one Vast. When it reaches an inline document, it appends those URLs into
 * it and calls parseVAST. parseVAST stores the first mp4 media file in the mediafile field and the
 * serialised document on the Vast, and fetchTemplate reads both, so it must run after processVAST.
 * Any exception makes downloadAd return null.
 */
package com.belrivia.ad.strategy;

import com.belrivia.ad.pojos.Ad;
import com.belrivia.ad.pojos.Vast;
import com.belrivia.manifest.pojos.Manifest;
import com.belrivia.networking.HttpInvoker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastAdStrategy implements AdStrategy {

    	private Manifest manifest;
        /**
         * Set by parseVAST and read by fetchTemplate, so it carries state between the two calls
         * made by downloadAd.
         */
        private String mediafile;
        private int duration;
        /**
         * Counts the documents visited across the recursive processVAST calls. Trace: it starts at
         * 1 and each followed wrapper adds one, so five wrappers raise it to 6. The sixth call
         * then sees 6 > 5 and returns null.
         */
        int wrapperCounter = 1;
        final int wrapperMax = 5;
        
        
        @Override
        public Ad downloadAd(String adResponse, String url) {
        	
        	Ad ad = null;
        	 
			try {
				// Starts from the inline response string, with no accumulator and no URI. A null
				// Vast, from hitting the depth limit, makes fetchTemplate throw on vast.getXml(),
				// so downloadAd returns null.
				Vast vast = processVAST(adResponse, null, null);
				
				ad = new Ad();
				
				String html = fetchTemplate(url, vast);
				ad.setHtml(html);
				// The creative tag is a fixed URL, not one taken from the response.
				ad.setCreative_tag("http://templates.example/bridge/test-programmatic-loader.html");
				ad.setVast(vast);
				
			} catch (Exception e) {
				// failures return no ad
				ad = null;
			}
        	 
        	return ad;
        	
        }
       
    
	public VastAdStrategy() {
		
	}

	/**
	 * Returns the Vast accumulated so far, or null if the wrapper depth limit is hit at any level,
	 * since each recursive result replaces the local vast. A non-null VAST argument is reused so
	 * that URLs from every wrapper end up in one object.
	 */
	private Vast processVAST(String xml, Vast VAST, String uri) throws Exception {
		// stop following wrapper redirects after the maximum depth
		if (wrapperCounter > wrapperMax) {
			return null;				
		}

		Vast vast;
		if (VAST != null) {
			vast = VAST;
		} else {
			vast = new Vast();
		}

		// External general and parameter entities are turned off when the parser supports those
		// features. Otherwise the parser's defaults apply and parsing continues.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();

		InputStream stream;

		if(xml != null) {

			// A given string is parsed directly, encoded with the platform default charset. Only
			// recursive calls pass null xml and a URI to download.
			stream = new ByteArrayInputStream(xml.getBytes());

		} else {

			HttpInvoker httpInvoker = new HttpInvoker();
			stream = httpInvoker.getVastStream(uri, new HashMap<String,String>());
		}

		// Normalising merges adjacent text nodes, so getCharDataFromElement sees each run of text
		// as one node.
		Document xml_doc = db.parse(new InputSource(stream));
		xml_doc.getDocumentElement().normalize();

		String rurl;
		NodeList redirect;

		// VASTAdTagURL is tried first, then VASTAdTagURI. Any match marks this document as a
		// wrapper.
		redirect = xml_doc.getElementsByTagName("VASTAdTagURL");
		if (redirect.getLength() == 0) {
			redirect = xml_doc.getElementsByTagName("VASTAdTagURI");
		} 
		
		if(redirect.getLength() > 0) {
			
			// this is wrapper
			rurl = redirect.item(0).getTextContent();	
			if(rurl == null) return null;

			// impression URLs
			ArrayList<String> impressionNodes = getURLS("Impression", xml_doc);
			// URLs from this wrapper are added to the shared Vast before the redirect is followed,
			// so the inline document can later receive them.
			for(String ImpressionUrl: impressionNodes)
				vast.addImpression(ImpressionUrl);

			// tracking urls
			NodeList trackingList = xml_doc.getElementsByTagName("Tracking");
			for (int i=0; i<trackingList.getLength(); i++){
				Element tracking = (Element)trackingList.item(i);
				String trackingUrl = getCharDataFromElement(tracking);
				String trackingEvent = tracking.getAttribute("event");
				if(trackingUrl != ""){
					vast.addTrackingEvent(trackingEvent, trackingUrl);
				}
			}

			// Wrapper NODES
			
			// Click tracking nodes
			ArrayList<String> ClickTrackingNodes = getURLS("ClickTracking", xml_doc);
			for(String ClickTrackingUrl : ClickTrackingNodes)
				vast.addClickTracking(ClickTrackingUrl);

			// Click Through Nodes
			ArrayList<String> ClickThroughNodes = getURLS("ClickThrough", xml_doc);
			for(String ClickThroughUrl : ClickThroughNodes)
				vast.addClickThrough(ClickThroughUrl);

			// Custom Click Nodes
			ArrayList<String> CustomClickNodes = getURLS("CustomClick", xml_doc);
			for(String CustomClickUrl : CustomClickNodes)
				vast.addCustomClick(CustomClickUrl);

			// IconClickThrough
			ArrayList<String> IconClickThroughNodes = getURLS("IconClickThrough", xml_doc);
			for(String IconClickThroughUrl : IconClickThroughNodes)
				vast.setIconClickThroughNodes(IconClickThroughUrl);

			// IconClickTracking
			ArrayList<String> IconClickTrackingNodes = getURLS("IconClickTracking", xml_doc);
			for(String IconClickTrackingUrl : IconClickTrackingNodes)
				vast.setIconClickTrackingNodes(IconClickTrackingUrl);
			
			// IconViewTracking
			ArrayList<String> IconViewTrackingNodes = getURLS("IconViewTracking", xml_doc);
			for(String IconViewTrackingUrl : IconViewTrackingNodes)
				vast.setIconViewTrackingNodes(IconViewTrackingUrl);
			
			//CompanionClickThrough
			ArrayList<String> CompanionClickThroughNodes = getURLS("CompanionClickThrough", xml_doc);
			for(String CompanionClickThroughUrl : CompanionClickThroughNodes)
				vast.setCompanionClickThroughNodes(CompanionClickThroughUrl);
			
			//CompanionClickTracking
			ArrayList<String> CompanionClickTrackingNodes  = getURLS("CompanionClickTracking", xml_doc);
			for(String CompanionClickUrl : CompanionClickTrackingNodes)
				vast.setCompanionClickTrackingNodes(CompanionClickUrl);
			
			//Viewable
			ArrayList<String> ViewableNodes = getURLS("Viewable", xml_doc);
			for(String ViewableUrl : ViewableNodes)
				vast.setViewableNodes(ViewableUrl);
			
			//NotViewable
			ArrayList<String> NotViewableNodes = getURLS("NotViewable", xml_doc);
			for(String NotViewableUrl : NotViewableNodes)
				vast.setNotViewableNodes(NotViewableUrl);
			
			//ViewUndetermined
			ArrayList<String> ViewUndeterminedNodes = getURLS("ViewUndetermined", xml_doc);
			for(String ViewUndeterminedUrl : ViewUndeterminedNodes)
				vast.setViewUndeterminedNodes(ViewUndeterminedUrl);
			
			//JavaScriptResource
			ArrayList<String> JavaScriptResourceNodes  = getURLS("JavaScriptResource", xml_doc);
			for(String JavaScriptResourceUrl : JavaScriptResourceNodes)
				vast.setJavaScriptResourceNodes(JavaScriptResourceUrl);

			//FlashResource
			ArrayList<String> FlashResourceNodes  = getURLS("FlashResource", xml_doc);
			for(String FlashResourceURL : FlashResourceNodes)
				vast.setFlashResourceNodes(FlashResourceURL);
			
			//ViewableImpression
			ArrayList<String> ViewableImpressionNodes  = getURLS("ViewableImpression", xml_doc);
			for(String ViewableImpressionURL : ViewableImpressionNodes)
				vast.setViewableImpression(ViewableImpressionURL);
			
			// The counter is raised before recursing so that the depth check at the start of the
			// next call sees it. The result replaces vast, so a null from any deeper level
			// propagates up.
			wrapperCounter += 1;
			vast = processVAST(null, vast, rurl);

		} else {
			// no wrapper found

			// append impression nodes
			for (Vast.ImpressionNode node: vast.getImpressions()) {
				// The collected URLs are appended into the inline document. appendNode attaches
				// each one under the first matching parent element only, and drops it if no such
				// element exists.
				appendNode(xml_doc, "InLine", "Impression", node.getUrl());
				
			}

			// append tracking event nodes
			for(Vast.TrackingEventNode node : vast.getTrackingEvents()) {
				Element trackingEventElement = xml_doc.createElement("Tracking");
			    trackingEventElement.setAttribute("event", node.getEventType());
			    // Add CDATA to the node.
			    org.w3c.dom.CDATASection trackingEvent = xml_doc.createCDATASection(node.getEventUrl());
			    trackingEventElement.appendChild(trackingEvent);
			    
				// Tracking elements go under the first TrackingEvents element only. If the
				// document has none, they are discarded.
				NodeList trackingEventList = xml_doc.getElementsByTagName("TrackingEvents");
				if (trackingEventList.getLength() > 0) {
					trackingEventList.item(0).appendChild(trackingEventElement);
				}
			}

			// append click tracking nodes
			for (Vast.ClickTrackingNode node: vast.getClickTracking()) {
				appendNode(xml_doc, "VideoClicks", "ClickTracking", node.getUrl());	
			}

			// append click Through nodes
			for (Vast.ClickThroughNode node: vast.getClickThrough()) {
				appendNode(xml_doc, "VideoClicks", "ClickThrough", node.getUrl());	
			}
			

			// append Custom Click nodes
			for (Vast.CustomClickNode node: vast.getCustomClick()) {
				appendNode(xml_doc, "VideoClicks", "CustomClick", node.getUrl());	
			}

			// append Icon Click Through Nodes
			for (Vast.IconClickThrough node: vast.getIconClickThroughNodes()) {
				appendNode(xml_doc, "IconClicks", "IconClickThrough", node.getUrl());	
			}
			
			// append Icon Click Tracking Nodes
			for (Vast.IconClickTracking node: vast.getIconClickTrackingNodes()) {
				appendNode(xml_doc, "IconClicks", "IconClickTracking", node.getUrl());	
			}
			
			// append Icon View Tracking Nodes
			for (Vast.IconViewTracking node: vast.getIconViewTrackingNodes()) {
				appendNode(xml_doc, "InLine", "IconViewTracking", node.getUrl());	
			}
			
			//append CompanionClickThrough Nodes
			for (Vast.CompanionClickThrough node: vast.getCompanionClickThroughNodes()) {
				appendNode(xml_doc, "Companion", "CompanionClickThrough", node.getUrl());	
			}
			
			//append CompanionClickTracking Nodes
			for (Vast.CompanionClickTracking node: vast.getCompanionClickTrackingNodes()) {
				appendNode(xml_doc, "Companion", "CompanionClickTracking", node.getUrl());	
			}
			
			//append Viewable Nodes
			for (Vast.Viewable node: vast.getViewableNodes()) {
				appendNode(xml_doc, "ViewableImpression", "Viewable", node.getUrl());	
			}
			
			//Append NotViewable Nodes
			for (Vast.NotViewable node: vast.getNotViewableNodes()) {
				appendNode(xml_doc, "ViewableImpression", "NotViewable", node.getUrl());	
			}
			
			//Append ViewUndetermined Nodes
			for (Vast.ViewUndetermined node: vast.getViewUndeterminedNodes()) {
				appendNode(xml_doc, "ViewableImpression", "ViewUndetermined", node.getUrl());	
			}
			
			//Append JavaScriptResource Nodes
			for (Vast.JavaScriptResource node: vast.getJavaScriptResourceNodes()) {
				appendNode(xml_doc, "Verification", "JavaScriptResource", node.getUrl());	
			}
			
			//Append FlashResource Nodes
			for (Vast.FlashResource node: vast.getFlashResourceNodes()) {
				appendNode(xml_doc, "Verification", "FlashResource", node.getUrl());	
			}
			
			//Append ViewableImpression Nodes
			for (Vast.ViewableImpression node: vast.getViewableImpression()) {
				appendNode(xml_doc, "Verification", "ViewableImpression", node.getUrl());	
			}

			// Runs after the appends so the XML stored on the Vast includes the URLs merged from
			// the wrappers.
			parseVAST(xml_doc, vast);
			
		}
		

		return vast;
	}

	/**
	 * Returns the text of every element with this tag, in document order. getCharDataFromElement
	 * returns the empty literal when an element has no non-blank text, and the reference
	 * comparison against that same literal skips such elements.
	 */
	private ArrayList<String> getURLS(String nodeName, Document xml_doc) {
		
		ArrayList<String> urls = new ArrayList<String>();
		NodeList NodeList1 = xml_doc.getElementsByTagName(nodeName);
		for (int i=0; i<NodeList1.getLength(); i++) {
			Element nodeElement = (Element)NodeList1.item(i);
			String nodeUrl = getCharDataFromElement(nodeElement);
			if(nodeUrl != "") {
				urls.add(nodeUrl);
			}
		}
		
		return urls;
		
	}
	
	/**
	 * Wraps the URL in a CDATA section inside a new element and appends it to the first element
	 * named parentNode, so the URL is kept as written.
	 */
	private void appendNode(Document xml_doc, String parentNode, String node, String URL) {
		
		Element element = xml_doc.createElement(node);
		// Add CDATA to the node.
		org.w3c.dom.CDATASection elementTracking = xml_doc.createCDATASection(URL);
		element.appendChild(elementTracking);
		NodeList nodeList = xml_doc.getElementsByTagName(parentNode);
		if (nodeList.getLength() > 0) {
			nodeList.item(0).appendChild(element);
		}
		
	}
	 
	
	// Helper function, grabs text information from a node element. 
	public static String getCharDataFromElement(Element e) {
	    // Looks only at direct children implementing CharacterData (text, CDATA and comment
	    // nodes). It returns the first one whose data is not blank, untrimmed, and searches no
	    // nested elements.
	    NodeList list = e.getChildNodes();
	    for (int index = 0; index < list.getLength(); index++)
	    	if(list.item(index) instanceof CharacterData) {
	    		CharacterData child2 = (CharacterData)list.item(index);
	    		String data = child2.getData();
	    		if(!(data == null || data.trim().length() == 0))
	    			return child2.getData();
	    	}
	    return "";
	}

	
	/**
	 * Requires a Duration element and at least one mp4 MediaFile, throwing otherwise. It stores
	 * the first mp4 URL in mediafile and a single-line serialisation of the document via
	 * vast.setXml.
	 */
	public void parseVAST(Document xml_doc, Vast vast) throws Exception {

		NodeList videoList = xml_doc.getElementsByTagName("MediaFile");
		NodeList durationList = xml_doc.getElementsByTagName("Duration");

		if (durationList.item(0) == null) {
			throw new RuntimeException("no video duration!");
		}

		Element duration = (Element) durationList.item(0);
		String videoDuration = duration.getTextContent().toString();

		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		// A duration that does not begin with the HH:mm:ss pattern makes parse throw a
		// ParseException, which fails the whole ad.
		Date time = format.parse(videoDuration);
		int i = (int) (time.getTime()/1000) % 60;

		// we are going to assume that only a MP4 will be included or we will drop the Ad campaign
		ArrayList<String> mediaFiles = new ArrayList<String>();

		for (int i1 = 0; i1 < videoList.getLength(); i1++) {

			Element current_video = (Element) videoList.item(i1);

			// dropping support for all media types except mp4
			if(current_video.getAttribute("type").contains("mp4")) {
				String currentVideoContent = current_video.getTextContent().toString();
				currentVideoContent = currentVideoContent.replaceAll("\\p{Cntrl}",""); //replace control characters
				// Without the UNICODE_CHARACTER_CLASS flag, \p{Print} covers only printable ASCII,
				// so any non-ASCII character in the URL is removed as well.
				currentVideoContent = currentVideoContent.replaceAll("[^\\p{Print}]",""); //replace invisible characters
				currentVideoContent = currentVideoContent.trim();
				mediaFiles.add(new String(currentVideoContent));
			}

		}

		if (mediaFiles.size()==0) {
			throw new RuntimeException("no video found!");
		}
		if (mediaFiles.get(0)==null) {
			throw new RuntimeException("no video found!");
		}

		// Only the first mp4 in document order is used. Any others are ignored.
		mediafile = mediaFiles.get(0);

        javax.xml.transform.Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.INDENT, "no");
        tf.setOutputProperty(OutputKeys.METHOD, "xml");
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        StringWriter writer = new StringWriter();
        tf.transform(new DOMSource(xml_doc), new StreamResult(writer));
        // The output has no XML declaration or indentation, and the remaining CR and LF characters
        // are stripped, so the stored XML is one line.
        String result = writer.getBuffer().toString().replaceAll("\n|\r", "");
        vast.setXml(result);
  
	}
	
    /**
     * Downloads the template at url and substitutes its placeholders. Matcher.quoteReplacement
     * keeps any $ or \ in the XML or the media URL from being read as group references by
     * replaceAll.
     */
    private String fetchTemplate(String url, Vast vast) throws Exception {
    	
    	HttpInvoker httpInvoker = new HttpInvoker();
		String html = httpInvoker.invoke(url);
		html = html.replaceAll("<!--BRIDGE_SRC-->", "https://templates.example/bridge/android-next.js");
		
        // fill the template placeholders
        html = html.replaceAll("(\\^#xml_doc#\\^)", Matcher.quoteReplacement(vast.getXml()));
        // The caret is escaped because it is a regex anchor. The zone and site placeholders are
        // filled with those literal words.
        html = html.replaceAll("\\^#zone#\\^", "zone");
        html = html.replaceAll("\\^#site#\\^", "site");
        
        // replace optional video placeholders
        html = html.replaceAll("\\^#video#\\^", Matcher.quoteReplacement(mediafile));
               
        return html;
    }
	
    	
}
