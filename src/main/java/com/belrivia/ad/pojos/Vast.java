/*
 * Holds a raw XML string plus sixteen lists of URL-carrying nodes, each filled one entry at a time
 * by an add or set method, and moves the whole structure between Android components as a
 * Parcelable. Every node type is a non-static inner class wrapping one string, except
 * TrackingEventNode, which wraps an event type and a URL. writeToParcel emits the xml string and
 * then, for each list in a fixed order, a presence byte, a count and the node strings. The Parcel
 * constructor reads that same sequence back, so the two methods must change together.
 */
package com.belrivia.ad.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Vast implements Parcelable {

    /**
     * Starts null and stays null until setXml is called; writeString and readString carry a null
     * through a parcel round trip.
     */
    private String xml = null;
    /**
     * Every list starts empty rather than null, so the add and set methods can append without a
     * null check. Only the Parcel constructor can leave a list null, and it does so when the
     * writing side held null.
     */
    private List<ImpressionNode> impressionNodes = new ArrayList<>();
    private List<TrackingEventNode> trackingEventNodes = new ArrayList<>();
    private List<ClickTrackingNode> clickTrackingNodes = new ArrayList<>();
    private List<ClickThroughNode> clickThroughNodes = new ArrayList<>();
    private List<CustomClickNode> CustomClickNodes = new ArrayList<>();

    /**
     * From here down the lists are filled by methods named set...Nodes or setViewableImpression,
     * which append one node per call rather than replace the list.
     */
    private List<IconClickThrough> IconClickThroughNodes = new ArrayList<>();
    private List<IconClickTracking> IconClickTrackingNodes = new ArrayList<>();
    private List<IconViewTracking> IconViewTrackingNodes = new ArrayList<>();
    private List<CompanionClickThrough> CompanionClickThroughNodes = new ArrayList<>();
    private List<CompanionClickTracking> CompanionClickTrackingNodes = new ArrayList<>();
    private List<Viewable> ViewableNodes = new ArrayList<>();
    private List<NotViewable> NotViewableNodes = new ArrayList<>();
    private List<ViewUndetermined> ViewUndeterminedNodes = new ArrayList<>();
    private List<JavaScriptResource> JavaScriptResourceNodes = new ArrayList<>();
    private List<FlashResource> FlashResourceNodes = new ArrayList<>();
    /**
     * The field shares its name with the inner class ViewableImpression. Java reads the name as
     * the field in expression context and as the class in type context, so both uses below
     * compile.
     */
    private List<ViewableImpression> ViewableImpression = new ArrayList<>();


    /**
     * Creates an empty Vast: null xml and sixteen empty lists.
     */
    public Vast() {
    }

    /**
     * Mirrors writeToParcel step for step: xml first, then for each list in the same order a
     * presence byte, where 0x01 means a list follows and anything else means the list was null.
     * Reading a list out of order would shift every later string onto the wrong field.
     */
    protected Vast(Parcel in) {
        xml = in.readString();
        // A flag of 0x01 is followed by a count and that many strings; for a count of 2 the loop
        // runs with i equal to 2 and then 1, reading two URLs. A count of zero gives an empty
        // list, not null, so an empty list and a null list survive the round trip as different
        // values.
        if (in.readByte() == 0x01) {
            impressionNodes = new ArrayList<ImpressionNode>();
            // Each node is rebuilt from the url strings written by writeToParcel.
            for (int i = in.readInt(); i > 0; i--) impressionNodes.add(new ImpressionNode(in.readString()));
        } else {
            // Null here means the writing side held null; a later addImpression call on this
            // instance would then throw a NullPointerException.
            impressionNodes = null;
        }
        if (in.readByte() == 0x01) {
            trackingEventNodes = new ArrayList<TrackingEventNode>();
            // Java evaluates constructor arguments left to right, so the first string read becomes
            // the event type and the second the URL, matching the type-then-URL order used by
            // writeToParcel.
            for (int i = in.readInt(); i > 0; i--) trackingEventNodes.add(new TrackingEventNode(in.readString(), in.readString()));
        } else {
            trackingEventNodes = null;
        }
        if (in.readByte() == 0x01) {
            clickTrackingNodes = new ArrayList<ClickTrackingNode>();
            for (int i = in.readInt(); i > 0; i--) clickTrackingNodes.add(new ClickTrackingNode(in.readString()));
        } else {
            clickTrackingNodes = null;
        }
        if (in.readByte() == 0x01) {
            clickThroughNodes = new ArrayList<ClickThroughNode>();
            for (int i = in.readInt(); i > 0; i--) clickThroughNodes.add(new ClickThroughNode(in.readString()));
        } else {
            clickThroughNodes = null;
        }
        if (in.readByte() == 0x01) {
            CustomClickNodes = new ArrayList<CustomClickNode>();
            for (int i = in.readInt(); i > 0; i--) CustomClickNodes.add(new CustomClickNode(in.readString()));
        } else {
            CustomClickNodes = null;
        }

        // From here the reader handles the icon, companion, viewability and resource lists in the
        // same order writeToParcel wrote them.
        if (in.readByte() == 0x01) {
            IconClickThroughNodes = new ArrayList<IconClickThrough>();
            for (int i = in.readInt(); i > 0; i--) IconClickThroughNodes.add(new IconClickThrough(in.readString()));
        } else {
            IconClickThroughNodes = null;
        }
        if (in.readByte() == 0x01) {
            IconClickTrackingNodes = new ArrayList<IconClickTracking>();
            for (int i = in.readInt(); i > 0; i--) IconClickTrackingNodes.add(new IconClickTracking(in.readString()));
        } else {
            IconClickTrackingNodes = null;
        }
        if (in.readByte() == 0x01) {
            IconViewTrackingNodes = new ArrayList<IconViewTracking>();
            for (int i = in.readInt(); i > 0; i--) IconViewTrackingNodes.add(new IconViewTracking(in.readString()));
        } else {
            IconViewTrackingNodes = null;
        }
        if (in.readByte() == 0x01) {
            CompanionClickThroughNodes = new ArrayList<CompanionClickThrough>();
            for (int i = in.readInt(); i > 0; i--) CompanionClickThroughNodes.add(new CompanionClickThrough(in.readString()));
        } else {
            CompanionClickThroughNodes = null;
        }
        if (in.readByte() == 0x01) {
            CompanionClickTrackingNodes = new ArrayList<CompanionClickTracking>();
            for (int i = in.readInt(); i > 0; i--) CompanionClickTrackingNodes.add(new CompanionClickTracking(in.readString()));
        } else {
            CompanionClickTrackingNodes = null;
        }
        if (in.readByte() == 0x01) {
            ViewableNodes = new ArrayList<Viewable>();
            for (int i = in.readInt(); i > 0; i--) ViewableNodes.add(new Viewable(in.readString()));
        } else {
            ViewableNodes = null;
        }
        if (in.readByte() == 0x01) {
            NotViewableNodes = new ArrayList<NotViewable>();
            for (int i = in.readInt(); i > 0; i--) NotViewableNodes.add(new NotViewable(in.readString()));
        } else {
            NotViewableNodes = null;
        }
        if (in.readByte() == 0x01) {
            ViewUndeterminedNodes = new ArrayList<ViewUndetermined>();
            for (int i = in.readInt(); i > 0; i--) ViewUndeterminedNodes.add(new ViewUndetermined(in.readString()));
        } else {
            ViewUndeterminedNodes = null;
        }
        if (in.readByte() == 0x01) {
            JavaScriptResourceNodes = new ArrayList<JavaScriptResource>();
            for (int i = in.readInt(); i > 0; i--) JavaScriptResourceNodes.add(new JavaScriptResource(in.readString()));
        } else {
            JavaScriptResourceNodes = null;
        }
        if (in.readByte() == 0x01) {
            FlashResourceNodes = new ArrayList<FlashResource>();
            for (int i = in.readInt(); i > 0; i--) FlashResourceNodes.add(new FlashResource(in.readString()));
        } else {
            FlashResourceNodes = null;
        }
        if (in.readByte() == 0x01) {
            // On the left ViewableImpression is the field; inside the angle brackets and after new
            // it is the inner class.
            ViewableImpression = new ArrayList<ViewableImpression>();
            for (int i = in.readInt(); i > 0; i--) ViewableImpression.add(new ViewableImpression(in.readString()));
        } else {
            ViewableImpression = null;
        }

    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR field to rebuild Vast
     * instances; newArray supports allocating typed arrays.
     */
    public static final Creator<Vast> CREATOR = new Creator<Vast>() {
        @Override
        public Vast createFromParcel(Parcel in) {
            return new Vast(in);
        }

        @Override
        public Vast[] newArray(int size) {
            return new Vast[size];
        }
    };

    /**
     * Stores the string as given, with no parsing or validation; getXml returns it unchanged.
     */
    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return this.xml;
    }

    /**
     * Wraps the URL in a new ImpressionNode and appends it. Duplicate and null URLs are kept as
     * given, and the list holds them in call order.
     */
    public void addImpression(String url) {
        ImpressionNode node = new ImpressionNode(url);
        impressionNodes.add(node);
    }

    /**
     * Returns the live list, not a copy, so a caller that adds or removes entries changes this
     * Vast and what writeToParcel will emit.
     */
    public List<ImpressionNode> getImpressions() {
        return impressionNodes;
    }

    /**
     * Non-static inner class, so each node keeps a reference to its enclosing Vast; code outside
     * Vast must construct one as vast.new ImpressionNode(url).
     */
    public class ImpressionNode {
        private String impressionUrl;

        public ImpressionNode(String impressionUrl) {
            this.impressionUrl = impressionUrl;
        }

        public String getUrl() {
            return impressionUrl;
        }

        /**
         * Changing a node already in the list changes what writeToParcel writes for it.
         */
        public void setUrl(String imp_url) {
            this.impressionUrl = imp_url;
        }
    }

    /**
     * Appends one event; type and URL are stored separately and are written to the parcel type
     * first.
     */
    public void addTrackingEvent(String type, String url) {
        TrackingEventNode ev_node = new TrackingEventNode(type, url);
        trackingEventNodes.add(ev_node);
    }

    public List<TrackingEventNode> getTrackingEvents() {
        return trackingEventNodes;
    }

    /**
     * The only node type holding two strings, which is why its parcel form takes two writeString
     * calls per entry instead of one.
     */
    public class TrackingEventNode {
        private String eventType;
        private String eventUrl;

        public TrackingEventNode(String evType, String evUrl) {
            this.eventType = evType;
            this.eventUrl = evUrl;
        }

        public String getEventType() {
            return eventType;
        }

        public void setEventType(String event_type) {
            this.eventType = event_type;
        }

        public String getEventUrl() {
            return eventUrl;
        }

        public void setEventUrl(String eventUrl) {
            this.eventUrl = eventUrl;
        }
    }


    /**
     * Like the other getters, hands out the backing list itself.
     */
    public List<ClickTrackingNode> getClickTracking() {
        return clickTrackingNodes;
    }

    public void addClickTracking(String tURL) {
        ClickTrackingNode cT = new ClickTrackingNode(tURL);
        clickTrackingNodes.add(cT);
    }

    /**
     * Same single-string shape as ImpressionNode; constructing one outside Vast also needs an
     * enclosing instance.
     */
    public class ClickTrackingNode {
        private String clickUrl;

        public ClickTrackingNode(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<ClickThroughNode> getClickThrough() {
        return clickThroughNodes;
    }

    /**
     * Appends one ClickThroughNode per call; several click-through URLs are all kept, in call
     * order.
     */
    public void addClickThrough(String tURL) {
        ClickThroughNode cTh = new ClickThroughNode(tURL);
        clickThroughNodes.add(cTh);
    }

    public class ClickThroughNode {
        private String clickUrl;

        public ClickThroughNode(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<CustomClickNode> getCustomClick() {
        return CustomClickNodes;
    }

    /**
     * Appends to CustomClickNodes, which is written to the parcel fifth, right after the
     * click-through list.
     */
    public void addCustomClick(String tURL) {
        CustomClickNode cC = new CustomClickNode(tURL);
        CustomClickNodes.add(cC);
    }

    public class CustomClickNode {
        private String clickUrl;

        public CustomClickNode(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<IconClickThrough> getIconClickThroughNodes() {
        return IconClickThroughNodes;
    }

    /**
     * Appends rather than replaces: calling it twice leaves two IconClickThrough nodes in the
     * list.
     */
    public void setIconClickThroughNodes(String tURL) {
        IconClickThrough icon = new IconClickThrough(tURL);
        IconClickThroughNodes.add(icon);
    }

    public class IconClickThrough {
        private String clickUrl;

        public IconClickThrough(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<IconClickTracking> getIconClickTrackingNodes() {
        return IconClickTrackingNodes;
    }

    /**
     * Appends one IconClickTracking node per call, like the other set...Nodes methods.
     */
    public void setIconClickTrackingNodes(String tURL) {
        IconClickTracking iconT = new IconClickTracking(tURL);
        IconClickTrackingNodes.add(iconT);
    }

    public class IconClickTracking {
        private String clickUrl;

        public IconClickTracking(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<IconViewTracking> getIconViewTrackingNodes() {
        return IconViewTrackingNodes;
    }

    /**
     * Appends one IconViewTracking node holding the given string unchanged.
     */
    public void setIconViewTrackingNodes(String tURL) {
        IconViewTracking iconV = new IconViewTracking(tURL);
        IconViewTrackingNodes.add(iconV);
    }

    public class IconViewTracking {
        private String clickUrl;

        public IconViewTracking(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<CompanionClickThrough> getCompanionClickThroughNodes() {
        return CompanionClickThroughNodes;
    }

    /**
     * Appends one CompanionClickThrough node; the list is written eighth, after the icon lists.
     */
    public void setCompanionClickThroughNodes(String tURL) {
        CompanionClickThrough compCT = new CompanionClickThrough(tURL);
        CompanionClickThroughNodes.add(compCT);
    }

    public class CompanionClickThrough {
        private String clickUrl;

        public CompanionClickThrough(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<CompanionClickTracking> getCompanionClickTrackingNodes() {
        return CompanionClickTrackingNodes;
    }

    /**
     * Appends one CompanionClickTracking node per call; existing entries are kept.
     */
    public void setCompanionClickTrackingNodes(String tURL) {
        CompanionClickTracking compCTr = new CompanionClickTracking(tURL);
        CompanionClickTrackingNodes.add(compCTr);
    }

    public class CompanionClickTracking {
        private String clickUrl;

        public CompanionClickTracking(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<Viewable> getViewableNodes() {
        return ViewableNodes;
    }

    /**
     * Appends one Viewable node; repeated calls accumulate in call order.
     */
    public void setViewableNodes(String tURL) {
        Viewable viewable = new Viewable(tURL);
        ViewableNodes.add(viewable);
    }

    public class Viewable {
        private String clickUrl;

        public Viewable(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<NotViewable> getNotViewableNodes() {
        return NotViewableNodes;
    }

    /**
     * Appends one NotViewable node per call.
     */
    public void setNotViewableNodes(String tURL) {
        NotViewable Notviewable = new NotViewable(tURL);
        NotViewableNodes.add(Notviewable);
    }

    public class NotViewable {
        private String clickUrl;

        public NotViewable(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }

        public void setUrl(String c_tURL) {
            this.clickUrl = c_tURL;
        }
    }

    public List<ViewUndetermined> getViewUndeterminedNodes() {
        return ViewUndeterminedNodes;
    }

    /**
     * Appends one ViewUndetermined node; that class has no setUrl, so its URL cannot change after
     * this call.
     */
    public void setViewUndeterminedNodes(String tURL) {
        ViewUndetermined viewUndetermined = new ViewUndetermined(tURL);
        ViewUndeterminedNodes.add(viewUndetermined);
    }

    /**
     * Unlike the earlier node classes, it offers only a getter, so the URL is fixed at
     * construction.
     */
    public class ViewUndetermined {
        private String clickUrl;

        public ViewUndetermined(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }
    }

    public List<JavaScriptResource> getJavaScriptResourceNodes() {
        return JavaScriptResourceNodes;
    }

    /**
     * Appends one JavaScriptResource node holding the given string unchanged.
     */
    public void setJavaScriptResourceNodes(String tURL) {
        JavaScriptResource javaScriptResource = new JavaScriptResource(tURL);
        JavaScriptResourceNodes.add(javaScriptResource);
    }

    /**
     * Read-only after construction, like ViewUndetermined and FlashResource.
     */
    public class JavaScriptResource {
        private String clickUrl;

        public JavaScriptResource(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }
    }


    public List<FlashResource> getFlashResourceNodes() {
        return FlashResourceNodes;
    }

    /**
     * Appends one FlashResource node; the list is written fifteenth, just before
     * ViewableImpression.
     */
    public void setFlashResourceNodes(String tURL) {
        FlashResource flashResource = new FlashResource(tURL);
        FlashResourceNodes.add(flashResource);
    }

    public class FlashResource {
        private String clickUrl;

        public FlashResource(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }
    }

    public List<ViewableImpression> getViewableImpression() {
        return ViewableImpression;
    }

    /**
     * Inside this method the local variable ViewableImpression hides the field, so the field must
     * be reached as this.ViewableImpression; after new, the name still refers to the inner class.
     */
    public void setViewableImpression(String tURL) {
        ViewableImpression ViewableImpression = new ViewableImpression(tURL);
        this.ViewableImpression.add(ViewableImpression);
    }

    public class ViewableImpression {
        private String clickUrl;

        public ViewableImpression(String tURL) {
            this.clickUrl = tURL;
        }

        public String getUrl() {
            return clickUrl;
        }
    }


    /**
     * Zero means the parcel holds no file descriptors; only strings, bytes and ints are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes xml, then the sixteen lists in declaration order from impressionNodes to
     * ViewableImpression. Each list becomes 0x00 if null, or else 0x01, its size and one string
     * per node. For example, two impression URLs produce 0x01, 2, url1, url2, and an empty list
     * produces 0x01, 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(xml);

        if (impressionNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(impressionNodes.size());
            // Each node writes only its URL; its link to this Vast is not part of the parcel and
            // comes back through the enclosing instance the constructor uses when reading.
            for (ImpressionNode node : impressionNodes) dest.writeString(node.getUrl());
        }
        if (trackingEventNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(trackingEventNodes.size());
            // Two strings per entry, type then URL; the reader relies on this pairing, so a count
            // of 3 means six strings follow.
            for (TrackingEventNode node : trackingEventNodes) {
                dest.writeString(node.getEventType());
                dest.writeString(node.getEventUrl());
            }
        }
        if (clickTrackingNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(clickTrackingNodes.size());
            for (ClickTrackingNode node : clickTrackingNodes) dest.writeString(node.getUrl());
        }
        if (clickThroughNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(clickThroughNodes.size());
            for (ClickThroughNode node : clickThroughNodes) dest.writeString(node.getUrl());
        }
        if (CustomClickNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(CustomClickNodes.size());
            for (CustomClickNode node : CustomClickNodes) dest.writeString(node.getUrl());
        }
        if (IconClickThroughNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(IconClickThroughNodes.size());
            for (IconClickThrough node : IconClickThroughNodes) dest.writeString(node.getUrl());
        }
        if (IconClickTrackingNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(IconClickTrackingNodes.size());
            for (IconClickTracking node : IconClickTrackingNodes) dest.writeString(node.getUrl());
        }
        if (IconViewTrackingNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(IconViewTrackingNodes.size());
            for (IconViewTracking node : IconViewTrackingNodes) dest.writeString(node.getUrl());
        }
        if (CompanionClickThroughNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(CompanionClickThroughNodes.size());
            for (CompanionClickThrough node : CompanionClickThroughNodes) dest.writeString(node.getUrl());
        }
        if (CompanionClickTrackingNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(CompanionClickTrackingNodes.size());
            for (CompanionClickTracking node : CompanionClickTrackingNodes) dest.writeString(node.getUrl());
        }
        if (ViewableNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ViewableNodes.size());
            for (Viewable node : ViewableNodes) dest.writeString(node.getUrl());
        }
        if (NotViewableNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(NotViewableNodes.size());
            for (NotViewable node : NotViewableNodes) dest.writeString(node.getUrl());
        }
        if (ViewUndeterminedNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ViewUndeterminedNodes.size());
            for (ViewUndetermined node : ViewUndeterminedNodes) dest.writeString(node.getUrl());
        }
        if (JavaScriptResourceNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(JavaScriptResourceNodes.size());
            for (JavaScriptResource node : JavaScriptResourceNodes) dest.writeString(node.getUrl());
        }
        if (FlashResourceNodes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(FlashResourceNodes.size());
            for (FlashResource node : FlashResourceNodes) dest.writeString(node.getUrl());
        }
        // Last section written and last read by the constructor, so the two methods end at the
        // same point in the parcel.
        if (ViewableImpression == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ViewableImpression.size());
            for (ViewableImpression node : ViewableImpression) dest.writeString(node.getUrl());
        }

    }
}
