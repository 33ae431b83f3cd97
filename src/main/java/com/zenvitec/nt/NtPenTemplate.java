/*
 * Reads a pen template's id, type, version, creation time, availability flags, default style
 * values and allowed ink types from a model once, in the constructor, and keeps no reference to
 * the model afterwards. getAvailableProperty answers flag lookups, and getDefaultStyle builds a
 * fresh NtPenStyle from the stored type, id and defaults.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class NtPenTemplate {
    private String m_id;
    private String m_type;
    private int m_version;
    private Date m_createdDate;
    private Map<String, Object> m_availables;
    private Map<String, Object> m_defaults;
    private List<String> m_availableInkTypes;

    public final class ModelProp {
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String VERSION = "version";
        public static final String CREDATE = "createdDate";
        public static final String AVAILABLE = "available";
        public static final String DEFAULT = "default";
        public static final String AVAILABLEINKTYPES = "availableInkTypes";
    }
    
    public NtPenTemplate(IModel model) {
    	initialize(model);
    }
    protected void initialize(IModel model) {
    	m_id = model.getPropertyAsString(ModelProp.ID);
    	m_type = model.getPropertyAsString(ModelProp.TYPE);
    	// A missing version reads as 1, and a missing creation time as 0.0 before conversion
    	// through TimeUtils.
    	m_version = model.getPropertyAsInt(ModelProp.VERSION, 1);
    	double interval = model.getPropertyAsDouble(ModelProp.CREDATE, 0.0);
    	m_createdDate = TimeUtils.unixtime2datetime(interval);
		m_availables = model.getPropertyAsDictionary(ModelProp.AVAILABLE);
		m_defaults = model.getPropertyAsDictionary(ModelProp.DEFAULT);
		m_availableInkTypes = model.getPropertyAsList(ModelProp.AVAILABLEINKTYPES);
    }
    public String getId() {
        return m_id;
    }
    public String getType() {
        return m_type;
    }
    public int getVersion() {
        return m_version;
    }
    public Date getCreatedDate() {
        return m_createdDate;
    }
    @SuppressWarnings("unchecked")
    public boolean getAvailableProperty(String key) {
        // A missing key and a value that is not a Boolean both give false.
        Object obj = m_availables.get(key);
        if (obj != null && obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        } else {
            return false;
        }
    }
    @SuppressWarnings("unchecked")
    public NtPenStyle getDefaultStyle() {
        NtPenStyle style = new NtPenStyle();
        // The resulting style's pen id is the template id, and the stored defaults map is applied
        // on top through setPropertiesFrom.
        style.setType(this.getType());
        style.setPenId(getId());
        style.setPropertiesFrom(m_defaults);
        return style;
    }
    @SuppressWarnings("unchecked")
	public List<String> getAvailableInkTypes() {
    	// Returns the same list reference read during initialize.
    	return m_availableInkTypes;
    }
    
    @Override
    public String toString() {
        // Builds "id=…,type=…,available=[key=value,…]" with keys in the map's iteration order, or
        // "(null)" after "available=" when there is no flag map.
        StringBuilder sb = new StringBuilder();
        sb.append(ModelProp.ID).append('=').append(this.getId());
        sb.append(',');
        sb.append(ModelProp.TYPE).append('=').append(this.getType());
        sb.append(',');
        sb.append(ModelProp.AVAILABLE).append('=');
        if (m_availables != null) {
            sb.append('[');
            int i = 0;
            for (String key: m_availables.keySet()) {
                if (i > 0) sb.append(',');
                sb.append(key).append('=').append((Boolean)m_availables.get(key));
                ++i;
            }
            sb.append(']');
        }
        else {
            sb.append("(null)");
        }
        return sb.toString();
    }
}
